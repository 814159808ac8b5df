/*
 * Connects to the Play billing service, checks each reported purchase's signature against a public
 * key rebuilt from an XOR-encoded table, and keeps the verified purchases in a list. The
 * constructor decodes the key, builds the client and starts the connection; once setup succeeds,
 * the listener is told and subscription purchases are queried. Query results and purchase-flow
 * results both go through onPurchasesUpdated, which verifies each purchase and hands the whole
 * kept list to the listener. The flag setupFinished tracks the connection, and runWhenReady
 * reconnects before running work when that flag is false.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to
 * it through BillingClient and keeps the verified purchases
 */
public class BillingManager implements PurchasesUpdatedListener{
    private static final String TAG = "BillingManager";

    /**
     * Set by xorDecode in every constructor call; because it is static, all instances share
     * whichever key was decoded last.
     */
    private static String publicKey = "";

    // Base64 public key of the app, each byte XOR-encoded with 0xa9; replace with the app's key
    private static final int[] encodedKey =
            {0xea,0xe6,0xe7,0xfa,0xfd,0xfb,0xfc,0xea,0xfd,0xf6,0xf0,0xe6,0xfc,0xfb,0xf6,0xe2,0xec,0xf0};


    /**
     * A reference to BillingClient
     **/
    private BillingClient billingClient;

    /**
     * Used as the context for the client and as the host activity when launching the billing flow.
     */
    private final Activity activity;
    private final BillingListener listener;

    /**
     * Verified purchases only. It is cleared before each subscription query, but purchase-flow
     * results are appended without clearing.
     */
    private final List<Purchase> purchases = new ArrayList<>();
    /**
     * True only between a successful setup callback and a disconnect callback; runWhenReady reads
     * it to decide whether to reconnect first.
     */
    private boolean setupFinished;

    // Response code returned when the billing setup finished
    private int responseCode = -1;

    /**
     * onBillingClientSetupFinished fires only when the constructor's setup succeeds, before the
     * first query. onPurchasesUpdated receives the full kept list, not just the new purchases.
     */
    public interface BillingListener{
        void onPurchasesUpdated(List<Purchase> purchases);
        void onBillingClientSetupFinished();
    }

    /**
     * The key is decoded before the connection starts, so it is in place before any purchase
     * result arrives.
     */
    public BillingManager(Activity activity, BillingListener listener){
        Log.d(TAG, "Creating Billing client.");
        publicKey = xorDecode();
        this.activity = activity;
        this.listener = listener;
        // Registering this object as listener sends purchase-flow results to onPurchasesUpdated
        // below.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this).enablePendingPurchases().build();

        Log.d(TAG, "Starting setup.");
        startSetup(new Runnable() {
            @Override
            public void run() {
                // Notifying the listener that billing client is ready
                BillingManager.this.listener.onBillingClientSetupFinished();
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                // This runs inside the setup callback, so the client is connected by the time
                // subscriptions are queried.
                queryPurchases();
            }
        });
    }

    /**
     * Each table entry is XORed with 0xa9 and the resulting single byte is decoded on its own as
     * UTF-8 and appended. Only bytes below 0x80 therefore come out as the same character; higher
     * bytes decode to a replacement character.
     */
    private String xorDecode(){
        String reps = "";
        byte[] b = {0};
        for (int i = 0; i < encodedKey.length; ++i){
            b[0] = (byte)((encodedKey[i] ^ 0xa9) & 0xff);
            try{
                reps += new String(b, StandardCharsets.UTF_8);
            }
            catch (Exception e){
            }
        }

        return reps;
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Only an OK result verifies purchases and calls the listener. Cancel and any other codes
        // are just logged, and the listener is not notified.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }

            // The listener gets the whole accumulated list, so earlier verified purchases are
            // included along with this batch.
            listener.onPurchasesUpdated(this.purchases);
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode());
        }
    }

    /**
     * Sends the purchase token for acknowledgement. The response is only logged, and the kept
     * purchase list is left unchanged.
     */
    public void acknowledgePurchase(final Purchase purchase){
        final AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        final AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    Log.d("Debug","Purchase acknowledge OK");
                }
                else {
                    Log.d("Debug", "Purchase acknowledge Error" + billingResult.getDebugMessage());
                }
            }
        };
        billingClient.acknowledgePurchase(params,listener);
    }

    /**
     * Checks if subscriptions are supported for current client
     * <p>Note: This method does not automatically retry for RESULT_SERVICE_DISCONNECTED.</p>
     */
    public boolean areSubscriptionsSupported2() {
        // queryPurchases depends on this check; when it fails, no query runs and the listener gets
        // no purchases.
        final BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + billingResult.getResponseCode());
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Ends the connection to the billing client.
     */
    public void dispose() {
        Log.d(TAG, "Destroying the manager.");
        // Ends the connection and drops the client only when the client reports itself ready.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Returns -1 until the first setup callback. After that it holds the last setup response code,
     * including failures.
     */
    public int getResponseCode(){
        return responseCode;
    }

    /**
     * Start a purchase flow
     */
    public void launchPurchaseFlow(final SkuDetails details, final String oldSku) {

        // If the connection has dropped, runWhenReady reconnects first, and the flow launches only
        // if that setup succeeds. The outcome arrives later through onPurchasesUpdated.
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Launching in-app purchase flow");

                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(details).build();
                billingClient.launchBillingFlow(activity, purchaseParams);
            }
        });
    }

    /**
     * Only subscription purchases are queried here, and the request does not go through
     * runWhenReady.
     */
    public void queryPurchases() {
        // Captured before the asynchronous call so the callback can log how long the query took.
        long startTime = System.currentTimeMillis();

        if (areSubscriptionsSupported2()){
            QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.SUBS).build();

            billingClient.queryPurchasesAsync(queryParams,new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List purchasesList) {
                    Log.i(TAG, "Querying purchases and subscriptions elapsed time: "
                            + (System.currentTimeMillis() - startTime) + "ms");
                    Log.i(TAG, "Querying subscriptions result code: "
                            + billingResult.getResponseCode() + " res: " + purchasesList.size());

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "Query inventory was successful.");
                        // Update the purchases inventory with the new list of purchases
                        purchases.clear();

                        BillingManager.this.onPurchasesUpdated(billingResult, purchasesList);
                    }

                    else{
                        Log.e(TAG, "Got an error response trying to query subscription purchases");
                        Log.w(TAG, "Billing client was null or result code (" + billingResult.getResponseCode()
                                + ") was bad - quitting");
                    }
                }
            });
        }
    }

    /**
     * Ensures a connection, then forwards the library's result and list unchanged to the caller's
     * listener.
     */
    public void querySkuDetails(final String skuType, final List<String> skuList, final SkuDetailsResponseListener listener) {

        runWhenReady(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(skuType);
                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        listener.onSkuDetailsResponse(billingResult, skuDetailsList);
                    }
                });
            }
        });
    }

    /**
     * Starts the connection to the billing service and runs onSetup once the setup succeeded.
     */
    public void startSetup(final Runnable onSetup) {
        // onSetup runs only on an OK result. On failure it is dropped, and setupFinished keeps its
        // previous value.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    setupFinished = true;
                    if (onSetup != null) {
                        onSetup.run();
                    }
                }

                // This is stored after onSetup has run, so code inside onSetup still sees the
                // previous response code; on the first setup that is -1.
                BillingManager.this.responseCode = billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next runWhenReady call start a new connection
                // instead of using the dropped one.
                setupFinished = false;
            }
        });
    }

    /**
     * On the reconnect path, the action runs inside the setup callback and only if that setup
     * succeeds.
     */
    private void runWhenReady(Runnable action) {
        if(setupFinished) {
            action.run();
        }
        else {
            startSetup(action);
        }
    }

    /**
     * A purchase with a bad signature is skipped, so it is never reported. Duplicates are not
     * filtered out.
     */
    private void handlePurchase(Purchase purchase) {
        if (!isSignatureValid(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        Log.d(TAG, "Got a verified purchase: " + purchase);
        purchases.add(purchase);
    }

    private boolean isSignatureValid(String signedData, String signature) {
        // The method throws instead of returning false when the decoded key contains this marker
        // text, so an unset key stops the app rather than rejecting every purchase.
        if (publicKey.contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("Please update your app's public key at: "
                    + "BASE_64_ENCODED_PUBLIC_KEY");
        }

        try {
            return SignatureVerifier.verifyPurchase(publicKey, signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            // A verification I/O error counts as an invalid signature, so that purchase is
            // skipped.
            return false;
        }
    }
}
