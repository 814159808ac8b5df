/*
 * Shows a list through GeoFeatureListAdapter under a menu bar whose only active item, item 0,
 * closes the screen. Both bottom-bar buttons are hidden and their clicks do nothing. A chosen
 * index is handed back by selectAndClose, which stores it as "selected" in the result intent and
 * then finishes. Closing by the menu bar or by Back finishes without setResult, so the caller
 * receives the activity's default result. A worker HandlerThread is started in onCreate and quit
 * in onDestroy.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SelectorGeoFeatureViewActivity extends AppCompatActivity {

    // 処理用スレッド
    private HandlerThread workerThread;
    private Handler workerHandler;

    // リストビュー
    private ListView listView = null;

    // リストアダプター
    private GeoFeatureListAdapter adapter = null;

    // 構成設定、ユーザー設定
    private SettingsStore settings = SettingsStore.getInstance();

    // アプリケーション
    private SuperDemApplication app = null;

    // メニューバー
    MenuBar menuBar = null;

    // メニューボトムバー
    private MenuBottomBar bottomBar = null;

    /**
     * 結果を設定
     */
    void setSelectedResult(int index) {

        Intent intent = new Intent();
        intent.putExtra("selected", index);

        // The caller reads the chosen index from the "selected" extra of this intent.
        setResult(Activity.RESULT_OK, intent);
    }

    /**
     * 閉じる
     */
    void closeActivity() {

        finish();
    }

    /**
     * The result is set before finish so that it is delivered to the caller.
     */
    void selectAndClose(int index) {

        setSelectedResult(index);

        closeActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // スレッド作成
        workerThread = new HandlerThread("featureThread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        setContentView(R.layout.activity_geofeature);

        app = (SuperDemApplication) getApplication();

        // メニューバー
        menuBar = (MenuBar) findViewById(R.id.menubarGeofeature);

        menuBar.setTitle("地物を選択");

        // メニューバーのリスナーを設定
        menuBar.setListener(new MenuBarListener() {

            @Override
            public void onSelectionChanged(int id, int index) {

                // Only item 0 is handled. Closing this way sets no result.
                if (index == 0) {

                    // 閉じる
                    closeActivity();
                }
            }
        });

        // ツールバー
        bottomBar = (MenuBottomBar) findViewById(R.id.menubottombarGeofeature);

        // ボタン0
        TextView tb0 = (TextView) bottomBar.findViewById(R.id.menuBottomBarItem0);
        // INVISIBLE hides the buttons but keeps their space in the bar, unlike GONE.
        tb0.setVisibility(View.INVISIBLE);

        // ボタン１
        TextView tb1 = (TextView) bottomBar.findViewById(R.id.menuBottomBarItem1);
        tb1.setVisibility(View.INVISIBLE);

        // リスナーを設定
        bottomBar.setListener(new RangeChangeListener() {

            @Override
            public void onBarItemClick(int id, int index) {
            }
        });

        // リストビュー
        listView = (ListView) findViewById(R.id.geofeatureviewList);

        // ファストスクロールを有効にする
        listView.setFastScrollEnabled(true);

        listView.setFastScrollAlwaysVisible(true);

        // リストアダプターを作成
        adapter = new GeoFeatureListAdapter(this, (savedInstanceState != null));

        // リストビューの項目をクリック
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            }
        });

        // リストビューを設定
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back finishes through closeActivity without setting a result, and returns false
                // without calling super.
                closeActivity();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onSaveInstanceState(Bundle bundle) {

        super.onSaveInstanceState(bundle);

        // The adapter writes its preferences whenever the activity state is saved.
        adapter.savePreferences();
    }

    @Override
    protected void onDestroy() {
        // Stops the worker thread's looper when the activity is destroyed.
        workerThread.quit();
        super.onDestroy();
    }
}
