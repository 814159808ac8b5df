/*
 * Runs the subscription purchase screen: a fixed description, two purchase buttons, a button that
 * opens the Google Play subscription page, and two status labels. onCreate creates a
 * BillingManager and starts a 500 ms timer that polls until the manager reports a non-negative
 * response code, then queries the subscription SKU "1003" and shows its price on both buttons.
 * Either purchase button looks that SKU up in the shared skuList and starts the purchase flow, and
 * does nothing until the list holds it. PurchaseListener, handed to the BillingManager, takes
 * purchase lists, updates the labels on the main thread, saves or clears the app's activation, and
 * acknowledges unacknowledged purchases.
 */
package com.cyratix.superdem;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class PurchaseViewActivity extends androidx.appcompat.app.AppCompatActivity {

    private SettingsStore prefs = SettingsStore.getInstance();
    private SuperDemApplication application = null;
    private Button purchaseButton = null;
    private Button purchaseButton2 = null;
    private Button googlePlayButton = null;
    private TextView descText = null;
    private TextView statusText = null;
    private TextView statusText2 = null;
    private MenuBar menuBar = null;

    // For billing
    private boolean testMode = false;
    private BillingManager billingManager;
    private PurchaseListener purchaseListener;

    // SKUの決定
    private List<SkuDetails> skuList = new ArrayList<SkuDetails>();


    ///////////////////////////////////////////////////////////////
    // Timer Part for Ready Check
    // SKUの取得
    private Timer timer = null;
    /**
     * The current polling task; the timer field above is shared by this task and
     * scheduleReadyCheck, which replace and cancel it.
     */
    private ReadyCheckTask readyCheckTask = null;


    /**
     * Runs on the Timer's background thread. It cancels its own timer on the first run, so each
     * scheduled timer fires at most once, and a failed check starts a fresh timer through
     * scheduleReadyCheck.
     */
    class ReadyCheckTask extends TimerTask {
        @Override
        public void run() {
            // Cancelling first stops the 500 ms repeat from firing again while the SKU query is in
            // flight or after a new timer has been scheduled.
            if (timer != null) {
                //　タイマーを停止
                timer.cancel();
                timer = null;
            }


            // Successfully Created and Prepare BillingManager!
            if ((billingManager != null) && (billingManager.getResponseCode() > -1)) {

                Log.d("debug", "Manager Ready.");

                List<String> skuIds = new ArrayList<>();
                // Only this SKU is queried, so skuList ends up holding at most the details for
                // "1003".
                skuIds.add("1003");      // SKUの取得

                querySkuDetails(skuIds, BillingClient.SkuType.SUBS, new Runnable() {
                    @Override
                    public void run() {
                        Log.w("debug", "Completed SKU List");

                        // The completion callback is not on the UI thread, so the button text is
                        // set through the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // If the query failed or came back empty, skuList is empty, idx is
                                // -1 and the buttons keep their layout text.
                                int idx = findSkuIndex("1003");
                                if (idx != -1) {
                                    String loadstr = "";
                                    loadstr = "購入する (" + skuList.get(idx).getPrice() + ")";
                                    purchaseButton.setText(loadstr);
                                    purchaseButton2.setText(loadstr);
                                }
                            }
                        });
                    }
                });
            } else {
                // 失敗のため、再びタイマーセット
                scheduleReadyCheck();
            }
        }
    }
    // End of Timer Handling
    ///////////////////////////////////////////////////////////////


    private void querySkuDetails(List<String> skuList, String skuType, final Runnable completeRunnable) {
        // Replaces the activity's skuList field in every outcome: the query results on OK with a
        // non-empty list, otherwise a new empty list. The parameter named skuList shadows that
        // field, which is why the field is reached through PurchaseViewActivity.this.
        // completeRunnable runs after any of the three branches, when it is not null.
        billingManager.querySkuDetails(skuType, skuList,
                new SkuDetailsResponseListener() {

                    /**
                     * 検索結果のコールバック
                     */
                    @Override
                    public void onSkuDetailsResponse(BillingResult responseCode, List<SkuDetails> skuDetails) {
                        if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            PurchaseViewActivity.this.skuList = new ArrayList<SkuDetails>();
                            Log.w("debug", "Unsuccessful query for type: " + skuType + ". Error code: " + responseCode.getResponseCode());

                        } else if (skuDetails != null && skuDetails.size() > 0) {
                            // The returned list is stored as-is, so later lookups by findSkuIndex
                            // search exactly what the billing library returned.
                            PurchaseViewActivity.this.skuList =  skuDetails;
                            Log.w("debug", "OK successful query for type: " + skuType + ". Error code: " + responseCode.getResponseCode());
                            for (int i = 0; i < skuDetails.size(); i++) {
                                String strDetails = "SKU List: "
                                        + skuDetails.get(i).getDescription()
                                        + "\n"
                                        + skuDetails.get(i).getPrice()
                                        + "\n"
                                        + skuDetails.get(i).getOriginalJson();
                                Log.w("debug", strDetails);
                            }
                        } else
                        {
                            // An OK response with a null or empty list is treated like a failure,
                            // so purchase clicks stay inert.
                            PurchaseViewActivity.this.skuList = new ArrayList<SkuDetails>();
                            Log.w("debug", "Empty State: " + skuType + ". Error code: " + responseCode.getResponseCode());
                        }

                        // 終わったの通知
                        if (completeRunnable != null)
                            completeRunnable.run();
                    }
                });
    }

    /////////
    ///helpers

    static long nextRenewalTime(Date startTime) {
        // Adds whole 365-day periods to startTime until the result passes now, ignoring leap days.
        // Example: a start 100 days ago gives span/period = 0, so the result is start + 365 days;
        // a start 400 days ago gives 1, so start + 730 days.
        Date now = new Date();
        long span = now.getTime() - startTime.getTime();
        // A start time in the future gives a negative span, and the start time itself is returned.
        if (span < 0 ) return startTime.getTime();

        long renewTime;
        // 1年（365日）単位で次回更新日を計算
        renewTime = 31536000000L;                                // 次回更新日の為にセットアップ
        // Integer division floors, so a span of exactly 365 days yields (1 + 1) periods, that is
        // start + 730 days.
        renewTime = (span / renewTime + 1L) * renewTime;

        return startTime.getTime() + renewTime ;
    }

    /**
     * Linear search returning the first entry whose SKU id matches, or -1 when none does,
     * including when skuList is still empty.
     */
    private int findSkuIndex(String skuName)
    {
        int index=-1;
        for (int i=0;i<skuList.size();++i)
        {
            if (skuList.get(i).getSku().equals(skuName))
            {
                index=i;
                break;
            }
        }
        return index;
    }

    private void launchBillingFlow(SkuDetails skuDetails, String skuType)
    {
        if (testMode) {
            new ArrayList<String>().add("1003");
        }
        // Both purchase buttons reach this only after findSkuIndex has found the SKU, so they
        // always pass a listed SkuDetails.
        billingManager.launchPurchaseFlow(skuDetails, skuType);
    }

    ///////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        application = (SuperDemApplication)getApplication();

        menuBar = (MenuBar)findViewById(R.id.menubarPurchase);
        menuBar.setTitle("機能制限解除");
        menuBar.setListener(new MenuBarListener() {
            @Override
            public void onSelectionChanged(int position1, int position2) {
                // Only position2 == 0 is handled: the screen closes with RESULT_OK and an empty
                // Intent. Other selections are ignored.
                if (position2 == 0) {
                    Intent data = new Intent();
                    setResult(RESULT_OK, data);
                    finish();
                    return;
                }
            }
        });

        descText = (TextView) findViewById(R.id.purchaseviewDesc);

        descText.setText("ご購入されると、アプリのすべての機能と地図がご利用になれます。\n"
        + "地名検索の結果も増えます。\n"
        + "\n"
        + "●料金\n"
        + "年間払い 780円/年\n"
        + "\n"
        + "●無料での試用\n"
        + "アプリを初めてインストールしてから5日間は無料で試用できます。\n"
        + "5日を過ぎると、一部の機能と地図が使用できなくなります。\n"
        + "購入の操作を行わない限り課金はされません。\n"
        + "\n"
        + "●確認と解約\n"
        + "\n"
        + "自動更新タイミングの確認や自動更新の解除は下記より行うことができます。\n"
        + "1) Google Play を開く\n"
        + "2) 右上のプロファイルボタンを押す\n"
        + "3)「お支払いと定期購入」→「定期購入」を押す\n"
        + "4)「スーパー地形」を選ぶ\n"
        + "\n"
        + "●価格の改定\n"
        + "\n"
        + "今後の機能拡充により価格が改定される可能性があります。\n"
        + "今の段階でのご購入がお得です。\n");

        statusText = (TextView) findViewById(R.id.purchaseviewStatus);
        statusText2 = (TextView) findViewById(R.id.purchaseviewStatus2);


        purchaseButton = (Button)findViewById(R.id.purchaseviewButton);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("debug", "Purchase button clicked.");

                // Clicks before the ready check has loaded SKU details find nothing and are
                // dropped silently.
                int idx = findSkuIndex("1003");
                if (idx != -1)
                {
                    launchBillingFlow(skuList.get(idx), BillingClient.SkuType.SUBS);
                }
            }
        });

        // Same handler as the first button, so both buttons start the same subscription.
        purchaseButton2 = (Button)findViewById(R.id.purchaseviewButton2);
        purchaseButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("debug", "Purchase button clicked.");

                int idx = findSkuIndex("1003");
                if (idx != -1)
                {
                    launchBillingFlow(skuList.get(idx), BillingClient.SkuType.SUBS);
                }
            }
        });

        googlePlayButton = (Button)findViewById(R.id.googleplayButton);
        googlePlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("debug", "Purchase button clicked.");
                openSubscriptionSettings();
            }
        });


        purchaseListener = new PurchaseListener();
        // The listener has to exist before the manager is built, since it is passed to the
        // constructor. The ready check that follows polls this manager.
        billingManager = new BillingManager(this, purchaseListener);
        scheduleReadyCheck();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guards against onCreate having failed before billingManager was assigned.
        if (billingManager!=null) billingManager.dispose();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Purchases are re-queried on every resume, but only once the manager's response code is
        // OK.
        if ((billingManager != null) && (billingManager.getResponseCode() == BillingClient.BillingResponseCode.OK)) {
            // Check Purchase Status
            billingManager.queryPurchases();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Both buttons are always switched together. Disabled buttons take the amber colour, enabled
     * ones white.
     */
    void setPurchaseButtonsEnabled(int Enable, boolean enable) {
        purchaseButton.setEnabled(enable);
        purchaseButton2.setEnabled(enable);
        purchaseButton.setTextColor(enable ? getResources().getColor(R.color.superWhite) : getResources().getColor(R.color.superAmber2));
        purchaseButton2.setTextColor(enable ? getResources().getColor(R.color.superWhite) : getResources().getColor(R.color.superAmber2));
    }
    void openSubscriptionSettings()
    {
        Log.i("Debug", "Viewing subscriptions on the Google Play Store");
        String url;

        // An activated user is sent to the subscription page for this package, and anyone else to
        // the general subscriptions list.
        if (application.userActivity.isActivated())
            url = "https://play.google.com/store/account/subscriptions?package=com.cyratix.superdem";
        else
            url = String.format("https://play.google.com/store/account/subscriptions");


        // ACTION_VIEW lets the system choose the Play Store or a browser for the URL.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    void scheduleReadyCheck()
    {

        // Cancelling any running timer first keeps only one poll running when this is called again
        // from ReadyCheckTask.
        if (timer != null) {
            //　タイマーを停止
            timer.cancel();
            timer = null;
        }

        timer = new Timer();
        // 0.5sec
        readyCheckTask = new ReadyCheckTask();
        // First run after 500 ms, then every 500 ms, though the task cancels the timer on its
        // first run.
        timer.schedule(readyCheckTask, 500, 500);

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    private class PurchaseListener implements BillingManager.BillingListener {

        @Override
        public void onBillingClientSetupFinished() {
            // Do nothing.
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Stays false unless some purchase is PURCHASED with one of the three accepted SKU
            // ids. An empty list therefore clears the activation below.
            boolean purchasedFound = false;
            for (Purchase p : purchases) {
                android.util.Log.d("debug", "Purchase get SKU(): " + p.getSkus());

                int purchaseState = p.getPurchaseState();
                // Only purchased items grant activation. If several match, each one saves
                // activation, so the last match processed sets the stored renewal time.
                if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                    // 購入完了
                    for (String skuName : p.getSkus()) {
                        // Any of the three SKU ids counts, though this screen only offers "1003"
                        // for purchase.
                        if ((skuName.equals("1003")) || (skuName.equals("1002")) || (skuName.equals("1001"))) {
                            purchasedFound = true;
                            java.util.Date purchaseDate = new java.util.Date(p.getPurchaseTime());

                            // STATUS の表示
                            SimpleDateFormat sdfOut = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

                            // The purchase time is shown in the device's default time zone with a
                            // fixed US-locale pattern, for example "2xxx/01/02 03:04:05".
                            sdfOut.setTimeZone(TimeZone.getDefault());
                            final String loadstr = "購入済\n(" + sdfOut.format(purchaseDate) + ")";

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    statusText.setText(loadstr);
                                    statusText2.setText(loadstr);
                                    setPurchaseButtonsEnabled(0, false);
                                }
                            });

                            // grant.
                            application.userActivity.saveActivation(true, nextRenewalTime(purchaseDate));

                            // Acknowledgement is sent only for purchases not yet acknowledged, so
                            // repeated updates don't acknowledge again.
                            if (p.isAcknowledged() == false) billingManager.acknowledgePurchase(p);       // acknowledge if it has not been done.

                            // Stops after the first accepted SKU in this purchase, so one purchase
                            // is granted and acknowledged only once.
                            break;
                        }
                    }


                } else if (purchaseState == Purchase.PurchaseState.PENDING) {
                       // A pending payment shows its status and disables the buttons but does not
                       // set purchasedFound, so activation is cleared unless another purchase is
                       // completed.
                       new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                final String loadstr = "保留中\n(お支払い待ち)";
                                statusText.setText(loadstr);
                                statusText2.setText(loadstr);
                                setPurchaseButtonsEnabled(0, false);
                            }
                        });



                } else if (purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {

                    // An unspecified state is handled like pending: status shown, buttons
                    // disabled, no activation granted.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            final String loadstr = "不明";
                            statusText.setText(loadstr);
                            statusText2.setText(loadstr);
                            setPurchaseButtonsEnabled(0, false);
                        }
                    });



                }

            }

            // Runs after every purchase has been checked, so a single accepted purchase anywhere
            // in the list keeps the activation.
            if (!purchasedFound) {
                // 購入が見つからない場合は解除
                application.userActivity.saveActivation(false, 0);
            }
        }
    }

}
