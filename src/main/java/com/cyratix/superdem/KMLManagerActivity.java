/*
 * Imports custom map files named by the launching intent into app.mapStore, then hands off to
 * MapsActivity. onCreate starts a background HandlerThread and calls handleIntent, which asks the
 * user to confirm before posting the import to that thread. The import thread fills a KmlLoader
 * and posts showLoadResult back to the main looper. showLoadResult then either reports a failure
 * or calls confirmImport, which stores the maps through importItems, starts MapsActivity and
 * broadcasts KML_IMPORT.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

/**
 * Imports custom map files passed by intent into app.mapStore, then opens MapsActivity and
 * broadcasts KML_IMPORT.
 */
public class KMLManagerActivity extends androidx.appcompat.app.AppCompatActivity {
	/**
	 * Created and started in onCreate before handleIntent runs, so importHandler exists by the
	 * time the start dialog can post work to it; quit in onDestroy.
	 */
	private HandlerThread importThread;
	private Handler importHandler;

	private SettingsStore settings = SettingsStore.getInstance();

	private SuperDemApplication app = null;

	private Button closeButton = null;
	private ProgressBar progressBar = null;

	/**
	 * Handed to each KmlLoader as its statusView.
	 */
	private TextView countView = null;
	/**
	 * Sets enabled on every loaded document, adds each to the store and saves once at the end. The
	 * return value is the index from the last addMap call, so with three documents it is the third
	 * one's index; with no documents it stays 0.
	 */
	int importItems(boolean select_new_items, KmlLoader manager){
		int index = 0;
		for(int i = 0;i < manager.documents.size();i++){
			manager.documents.get(i).enabled = select_new_items;
			index = app.mapStore.addMap(manager.documents.get(i));
		}
		app.mapStore.saveMapData();
		return index;
	}

	/**
	 * Runs on the main looper, posted from the import thread. With documents present and errorCode
	 * 3 no dialog appears, and the activity stays open with the progress bar hidden.
	 */
	void showLoadResult(final KmlLoader manager){
		progressBar.setVisibility(View.INVISIBLE);
		if(manager.documents.size() > 0){
			if(manager.errorCode == 3){
				//nop
			}else {
				confirmImport(manager);
			}
		}else{
			String message = "カスタムマップデータは見つかりませんでした。データを確認してください。";
			int error = manager.errorCode;
			// Codes 1 and 2 share one message, while 4 and 5 each get their own; any other code
			// keeps the default not-found text.
			if (error == 1 || error == 2) {
				message = "カスタムマップデータのコピー時にエラーが発生しました。ストレージの容量を確認してください。";
			}else if(error == 4){
				message = "カスタムマップデータを開くことができませんでした。ファイルが正しく作成されているか確認してください。";
			}else{
				if(manager.errorCode == 5){
					message = "このKMZファイルにはカスタムマップは入っていません。ファイルを確認してください。";
				}
			}

			new AlertDialog.Builder(KMLManagerActivity.this, R.style.StandardAlertDialog)
					.setTitle("カスタムマップデータの読み込み失敗")
					.setMessage(message)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									progressBar.setVisibility(View.INVISIBLE);
									// A failed load closes the activity once the user acknowledges
									// it.
									finish();
								}
							})
					.show();
		}
	}

	/**
	 * Set only when the path's extension is exactly "zip"; read later by the import runnable to
	 * choose extraction over a direct importKml.
	 */
	private boolean isZipFile = false;
	void handleIntent() {
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		boolean loadFromFile = intent.getBooleanExtra("loadfromfile", false);
		final String filePath = intent.getStringExtra("filepath");
		File file = new File(filePath);
		String ext = ArchiveTypeChecker.getExtension(file.getAbsolutePath());
		if(ext.equals("zip")){
			isZipFile = true;
		}
		// Nothing is shown unless the loadfromfile extra is true and filepath is non-empty,
		// leaving only the close button.
		if(loadFromFile) {
			if (!filePath.equals("")) {

				AlertDialog.Builder dlg = new AlertDialog.Builder(KMLManagerActivity.this, R.style.StandardAlertDialog)
						.setTitle("カスタムマップの読み込み")
						.setMessage("読み込めるデータはありませんでした。")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										progressBar.setVisibility(View.INVISIBLE);
									}
								});
				if(!filePath.equals("")){
					dlg = new AlertDialog.Builder(KMLManagerActivity.this, R.style.StandardAlertDialog)
							.setTitle("カスタムマップの読み込み")
							.setMessage("カスタムマップの読み込みを開始します。カスタムマップ以外のデータは読み込まれません。")
							.setPositiveButton("開始",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											importHandler.post(new Runnable() {
												@Override
												public void run() {
													// The extraction and import below run on the import
													// thread. Only the result is posted to the main looper.
													new Runnable() {
														@Override
														public void run() {
															final KmlLoader manager = new KmlLoader(app.mapStore);
															manager.clearDocuments();
															manager.statusView = countView;
															File file = new File(filePath);
															// Zip input is extracted to temp/kmzzip, trying
															// extractZipFile first and falling back to
															// extractZipStream if it returns false.
															if(isZipFile){
																FileNames.ensureNestedFilesDir("temp", "kmzzip");
																final File file_ = FileNames.getFilesFile("temp", "kmzzip");
																boolean ret = KmlLoader.extractZipFile(file.getPath(), file_.getAbsolutePath());
																if(!ret) {
																	ret = KmlLoader.extractZipStream(file.getPath(), file_.getAbsolutePath());
																}
																if(ret) {
																	// 展開したKMZファイルを読み込む
																	File[] files = file_.listFiles();
																	for (File file2 : files) {
																		String name = file2.getName();
																		int dp = name.lastIndexOf(".");
																		// Requiring dp > 0 skips names that start with the
																		// dot, so ".kmz" is ignored, while "a.KMZ" gives dp
																		// 1 and ext "KMZ", which matches case-insensitively.
																		if(dp != -1 && dp > 0) {
																			String ext = name.substring(dp + 1);
																			if (ext.equalsIgnoreCase("kmz")) {
																				manager.importKml(Uri.fromFile(new File(file_, name)));
																			}
																		}
																	}
																	// The extracted folder is deleted after all its KMZ
																	// entries are loaded, and any failure to delete is
																	// ignored.
																	try {
																		FileNames.deletePath(file_.getAbsolutePath());
																	}catch(Exception e){

																	}
																}
															}else{
																manager.importKml(Uri.fromFile(file));
															}

															Handler handler = new Handler(Looper.getMainLooper());
															final Runnable r = new Runnable() {
																public void run() {
																	showLoadResult(manager);
																}
															};
															// UI work must leave the import thread, so the
															// result is shown through a main-looper Handler.
															handler.post(r);

														}
													}.run();
												}
											});
										}
									})
							.setNegativeButton("いいえ",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											//何もしない
										}
									});
				}
				dlg.show();
			}
		}
	}
	/**
	 * The confirmation text carries the document count, replaced when errorCode is 1 or 2 by a
	 * partial-copy warning that still offers to show the data.
	 */
	void confirmImport(final KmlLoader manager_){
		String message = String.format(Locale.US, "%d", manager_.documents.size()) + "個のカスタムマップデータを読み込みました。読み込んだデータを表示しますか？";
		if(manager_.errorCode == 1){
			message = "カスタムマップデータを読み込みましたが、一部のデータのコピー時にエラーが発生しました。ストレージの容量を確認してください。\n読み込んだデータを表示しますか？";
		}else if(manager_.errorCode == 2){
			message = "カスタムマップデータを読み込みましたが、一部のデータのコピー時にエラーが発生しました。中身の構成ファイル名に日本語が入っているとコピーできません。\n読み込んだデータを表示しますか？";
		}
		new AlertDialog.Builder(KMLManagerActivity.this, R.style.StandardAlertDialog)
				.setTitle("カスタムマップの読み込み完了")
				.setMessage(message)
				.setPositiveButton("はい",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Yes stores every document enabled, then centres on the last map
								// added: its centre is saved as the reserved position before
								// MapsActivity starts.
								int index = importItems(true, manager_);
								FileNames.LatLon coord = app.mapStore.getCenter(index);
								app.mapStore.maps.get(index).enabled = true;
								app.mapStore.saveMapData();
								FileNames.saveReservedLatLon(coord.lat, coord.lon);
								Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
								startActivity(intent);
								try{
									Intent intent2 = new Intent();
									intent2.putExtra("index", index);
									intent2.putExtra("show", true);
									intent2.setAction("KML_IMPORT");
									// A broadcast failure is only logged, so the activity still
									// finishes.
									getBaseContext().sendBroadcast(intent2);
								}catch(Exception e){
									Log.d("debug", "Broadcast Error");
								}
								finish();
							}
						})
				.setNegativeButton("いいえ",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// No stores the documents disabled and saves no reserved position,
								// but still opens MapsActivity and broadcasts the index with show
								// false.
								int index = importItems(false, manager_);
								Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
								startActivity(intent);
								try{
									Intent intent2 = new Intent();
									intent2.putExtra("index", index);
									intent2.putExtra("show", false);
									intent2.setAction("KML_IMPORT");
									getBaseContext().sendBroadcast(intent2);
								}catch(Exception e){
									Log.d("debug", "Broadcast Error");
								}
								finish();
							}
						})
				.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		importThread = new HandlerThread("kmlThread");
		importThread.start();
		importHandler = new Handler(importThread.getLooper());

		setContentView(R.layout.activity_kmlmanager);

		app = (SuperDemApplication) getApplication();

		closeButton = (Button) findViewById(R.id.kmlmanagerButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		progressBar = (ProgressBar) findViewById(R.id.kmlmanagerProgressBar);
		// The bar stays visible until showLoadResult or a failure dialog hides it.
		progressBar.setVisibility(View.VISIBLE);
		countView = (TextView) findViewById(R.id.kmlmanagerCount);

		handleIntent();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// Quitting the looper drops import tasks that have not started yet.
		importThread.quit();
		super.onDestroy();
	}
}
