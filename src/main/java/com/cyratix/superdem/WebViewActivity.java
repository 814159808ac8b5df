/*
 * Shows a web page inside the app, taking its address from the "load" extra of the starting
 * intent. onCreate wires up three things: a top bar whose first item closes the screen with
 * RESULT_OK, a bottom bar whose four items go back, go forward, reload or hand the current address
 * to an outside viewer, and a WebView client that keeps links inside the view. currentUrl is
 * shared state that the bottom bar's Web item reads; it is set when the first page is requested
 * and again each time a page finishes. The back key walks the WebView history before closing the
 * screen.
 */
package com.cyratix.superdem;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class WebViewActivity extends AppCompatActivity {

    private SettingsStore appState = SettingsStore.getInstance();
    private SuperDemApplication application = null;
    public WebView helpView = null;
    private MenuBar menuBar = null;
    private MenuBottomBar menuBottomBar = null;

    /**
     * Address the Web item opens; it starts empty and is refreshed in onPageFinished, so after a
     * page finishes it follows redirects and link clicks.
     */
    String currentUrl = "";

    boolean urlLoaded = false;

    // アクティビティ起動
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        // アプリケーションの設定を得る
        application = (SuperDemApplication) getApplication();

        // メニューバーを得る
        menuBar = (MenuBar) findViewById(R.id.menubarWeb);
        // The title starts blank and is replaced by the page title each time a page finishes
        // loading.
        menuBar.setTitle("");

        // メニューバーイベントを受信
        menuBar.setListener(new MenuBarListener() {
            @Override
            public void onSelectionChanged(int part, int item) {
                // 戻る
                if(item == 0){
                    Intent intent = new Intent();
                    setResult(RESULT_OK,intent);
                    finish();
                }
            }
        });

        // メニューバーボトムを得る
        menuBottomBar = (MenuBottomBar) findViewById(R.id.menubottombarWeb);

        // メニューバーボトム項目の名称を変える
        TextView item;
        item = (TextView) menuBottomBar.findViewById(R.id.menuBottomBarItem0);
        item.setVisibility(View.VISIBLE);
        item.setText("前へ");
        item = (TextView) menuBottomBar.findViewById(R.id.menuBottomBarItem1);
        item.setVisibility(View.VISIBLE);
        item.setText("次へ");
        item = (TextView) menuBottomBar.findViewById(R.id.menuBottomBarItem2);
        item.setVisibility(View.VISIBLE);
        item.setText("更新");
        item = (TextView) menuBottomBar.findViewById(R.id.menuBottomBarItem3);
        item.setVisibility(View.VISIBLE);
        item.setText("Web");

        // メニューバーボトムイベントを受信
        menuBottomBar.setListener(new RangeChangeListener() {
            @Override
            public void onBarItemClick(int part, int item) {
                if (item == 0) {
                    helpView.goBack();
                } else if (item == 1) {
                    helpView.goForward();
                } else if (item == 2) {
                    helpView.reload();
                } else if (item == 3) {
                    // currentUrl is still empty if no "load" extra was given; any exception from
                    // parsing or from startActivity is caught and printed so the screen stays
                    // open.
                    try {
                        Uri uri = Uri.parse(currentUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // 外部リンクも内部で表示する
        helpView = (WebView)findViewById(R.id.helpviewWeb);
        helpView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the link itself instead of passing it to
                // another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // HTMLタイトルを取り出す
                menuBar.setTitle(view.getTitle());
                currentUrl = url;
            }
        });

        Intent intent = getIntent();

        String url = intent.getStringExtra("load");

        // WebViewの設定
        helpView.setVerticalScrollbarOverlay(true);
        helpView.getSettings().setSupportZoom(true);
        helpView.getSettings().setUseWideViewPort(true);
        helpView.getSettings().setLoadWithOverviewMode(true);
        helpView.getSettings().setBuiltInZoomControls(true);
        helpView.getSettings().setDisplayZoomControls(false);

        if(url != null) {
            // String.replace acts on every occurrence of "http:" in the address, not just the
            // leading scheme.
            url = url.replace("http:", "https:");
            helpView.loadUrl(url);
            // Set here so the Web item has an address before the first page finishes loading.
            currentUrl = url;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // The back key is handled here and true is returned, so the default handling, which would
        // close the activity at once, does not run.
        if ((keyCode == KeyEvent.KEYCODE_BACK)&&(msg.getAction()==KeyEvent.ACTION_DOWN)){
            if ( helpView.canGoBack() == true){
                helpView.goBack();
            } else {
                // Closes without setting a result, unlike the top bar's back item, which sets
                // RESULT_OK.
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, msg);
    }

    //保存用メソッド
    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }

}
