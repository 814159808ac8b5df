/*
 * Shows the app's online manual in a WebView, one chapter at a time. The starting chapter comes
 * from the launching intent's "chapter" extra. loadChapter maps 0 to the manual's top page, 1 to
 * 41 to anchors in the index page, and 42 to the update history page. The bottom bar's previous
 * and next buttons step the chapter field and reload. A few exact links open in an external
 * viewer, and the Back key walks the WebView history before closing.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class HelpViewActivity extends androidx.appcompat.app.AppCompatActivity  {

    private SettingsStore settings = SettingsStore.getInstance();
    private SuperDemApplication app = null;
    public WebView webView = null;
    private MenuBar menuBar = null;
    private MenuBottomBar menuBottomBar = null;
    /**
     * Current chapter, ranging from 0 to chapterAnchors.length, where the top value means the
     * update history page.
     */
    private int chapter = 0;

    // 各章のページ内アンカー
    String[] chapterAnchors = {
            "#ch-screen",
            "#ch-map", "#ch-download", "#ch-offline", "#ch-custommap", "#ch-palette", "#ch-layer", "#ch-find", "#ch-measure", "#ch-section", "#ch-profile",
            "#ch-panorama", "#ch-record", "#ch-maketrack", "#ch-tracklist", "#ch-trackpoint",
            "#ch-trackonmap", "#ch-phototrack", "#ch-makeroute", "#ch-routelist", "#ch-routepoint", "#ch-routeonmap",
            "#ch-waypoint", "#ch-waypointonmap", "#ch-trackedit", "#ch-routeedit", "#ch-folder",
            "#ch-targetlock", "#ch-navipoint", "#ch-navitrack", "#ch-naviroute",
            "#ch-contour", "#ch-features", "#ch-drawing", "#ch-print",
            "#ch-mountain", "#ch-cyratix", "#ch-backup",
            "#ch-change", "#ch-appincharge", "#ch-riyou", "#ch-qa",
    };

    void loadChapter(int chapter)
    {
        if(chapter == 0)
        {
            webView.loadUrl("https://www.demapp.example/online/superdemapp/manual_android/");
            return;
        }
        if(chapter == chapterAnchors.length){       // 更新履歴のページ
            webView.loadUrl("https://www.demapp.example/online/superdemapp/manual_android/update.html");
            return;
        }
        // A negative chapter, or one above the array length, leaves the current page as it is.
        if(chapter <0 || chapter >= chapterAnchors.length) return;
        webView.loadUrl("https://www.demapp.example/online/superdemapp/manual_android/index.html" + chapterAnchors[chapter]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        app = (SuperDemApplication)getApplication();

        menuBar = (MenuBar)findViewById(R.id.menubarHelp);
        menuBar.setTitle("ヘルプ");
        menuBar.setListener(new MenuBarListener() {
            // ヘルプを閉じる
            @Override
            public void onSelectionChanged(int menuType, int itemIndex) {
                switch (itemIndex) {
                    case 0: // 元に戻る
                        // An empty intent is returned with RESULT_OK, so the caller gets no data
                        // back.
                        Intent result = new Intent();

                        // 呼び出し元に結果を返す
                        setResult(Activity.RESULT_OK, result);
                        // ヘルプを閉じる
                        finish();
                        return;
                }
            }
        });

        // 前へ、次へを付ける
        menuBottomBar = (MenuBottomBar)findViewById(R.id.menubottombarHelp);
        TextView tv;
        tv = menuBottomBar.findViewById(R.id.menuBottomBarItem0);
        tv.setVisibility(View.VISIBLE);
        tv.setText("前へ");
        tv = menuBottomBar.findViewById(R.id.menuBottomBarItem1);
        tv.setVisibility(View.VISIBLE);
        tv.setText("次へ");
        menuBottomBar.setListener(new RangeChangeListener() {
            @Override
            public void onBarItemClick(int menuType, int itemIndex) {
                switch(itemIndex){
                    case 0: // 前へ
                        // Previous stops at chapter 0, the top page.
                        if(chapter <= 0) {
                            return;
                        }else{
                            chapter--;
                        }
                        break;
                    case 1: // 次へ
                        // Next stops at chapterAnchors.length, the update history page, so
                        // chapters 0 to 42 are reachable.
                        if(chapter >= chapterAnchors.length){
                            return;
                        }else{
                            chapter++;
                        }
                        break;
                    default:
                        return;
                }
                loadChapter(chapter);
            }
        });

        // WebViewの設定
        webView = (WebView)findViewById(R.id.helpviewWeb);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only these exact URLs are handed to another app; returning false for every other
                // URL keeps it in the WebView.
                if(url.equals("https://mirror.demapp.example/safemode.html") == true ||
                   url.equals("https://www.gsi.go.jp/kikakuchousei/kikakuchousei40182.html" ) == true ||
                   url.equals("https://www.demapp.example/online/superdem_app/seller.html" ) ==true ||
                   url.equals("https://www.demapp.example/online/superdemapp/" ) ==true)
                {
                    try {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(url)));
                    } catch (Exception e) {
                        // If no app can open the link, the error is printed, and the link is still
                        // not loaded here because true is returned.
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            }

        });

        Intent intent = getIntent();
        // This local variable shadows the field; the field is set only after the first load.
        int chapter = intent.getIntExtra("chapter", 0);
        webView.setVerticalScrollbarOverlay(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        loadChapter(chapter);
        this.chapter = chapter;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's own history first and closes the screen only when there
        // is none.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (webView.canGoBack() == true) {
                webView.goBack();
            }else{
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

}
