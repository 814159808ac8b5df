/*
 * Shows the map history list and returns a choice to the caller through the activity result.
 * Tapping a row returns its position under "pos". Menu item 0 closes with RESULT_OK and no "pos"
 * extra. Item 1 asks for confirmation, then clears app.mapStateHolder and returns -1.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class MapHistoryViewActivity extends androidx.appcompat.app.AppCompatActivity {
	private ListView historyList = null;
	private HistoryAdapter historyAdapter = null;
	private SettingsStore appSettings = SettingsStore.getInstance();
	private GeoConverter historyCache  = new GeoConverter();
	private SuperDemApplication app = null;
	private MenuBar menuBar = null;
	private Handler handler = null;

	private ArrayList<HashMap<String, String>> historyItems = new ArrayList<HashMap<String, String>>();;

	/**
	 * The result stays set when finish is called right after.
	 */
	void setResultPosition(int index)
	{
		Intent intent = new Intent();
		intent.putExtra("pos", index);
		setResult(Activity.RESULT_OK, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_maphistory);
		handler = new Handler();
		app =  (SuperDemApplication)getApplication();
		//タイトルを指定
		menuBar = findViewById(R.id.menubarHistory);
		menuBar.setTitle("地図履歴");

		// The first extra menu bar item is shown and labeled as the delete-all action.
		TextView textView = (TextView)menuBar.findViewById(R.id.menuBarItem1);
		textView.setVisibility(View.VISIBLE);
		textView.setText("全削除");

		MapHistoryViewActivity activity = this;
		menuBar.setListener(new MenuBarListener() {
			@Override
			public void onSelectionChanged(int index, int item) {
				if(item == 0) {
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
				}
				else if(item == 1) {
					new AlertDialog.Builder(activity, R.style.StandardAlertDialog)
							.setTitle("地図履歴の全削除")
							.setMessage("地図の履歴をすべて削除してよろしいですか?").setPositiveButton("はい", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The history is cleared at once; -1 tells the caller no
									// position was chosen.
									app.mapStateHolder.clear();
									setResultPosition(-1);
									finish();
								}
							}).setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
				}
			}
		});


		historyList = (ListView)findViewById(R.id.maphistoryviewList);
		historyList.setFastScrollEnabled(true);
		historyList.setFastScrollAlwaysVisible(true);
		// The adapter is told whether the activity is being recreated from saved state.
		if(savedInstanceState != null) {
			historyAdapter = new HistoryAdapter(this, true);
		}
		else {
			historyAdapter = new HistoryAdapter(this, false);
		}
		historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View submited_v,
									int position, long id){
				// The list row index is sent back as the chosen history position.
				setResultPosition(position);
				finish();
			}});
		historyList.setAdapter(historyAdapter);
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
	}
}
