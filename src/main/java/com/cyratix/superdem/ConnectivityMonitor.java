/*
 * Tracks whether the device has a network with confirmed internet access and reports each change
 * as a boolean to one listener. The constructor stores the system ConnectivityManager.
 * startMonitoring registers a callback whose availability and loss events rescan every network and
 * pass the result to the listener. A listener must be set before events arrive, because the
 * callback calls it without a null check. Below API 23 start and stop do nothing, so
 * networkAvailable keeps its initial value.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

public class ConnectivityMonitor {
    private BoolCallback listener = null;
    private ConnectivityManager connectivityManager = null;
    private Context context = null;
    /**
     * Starts true, so the device counts as online until the first callback says otherwise.
     */
    private boolean networkAvailable = true;

    public ConnectivityMonitor(Context c) {
        initConnectivityManager(c);
    }

    // ネットワークがつながったとき・切れたとき
    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback(){
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            networkAvailable = hasUsableNetwork();
            listener.onResult(networkAvailable);
        }
        @Override
        public void onLost(Network network) {
            super.onAvailable(network);
            // Rescans all networks instead of judging the one lost, so if Wi-Fi drops while
            // validated mobile data stays up, the listener still gets true.
            networkAvailable = hasUsableNetwork();
            listener.onResult(networkAvailable);
        }
    };

    // インターネットに接続されているなどNetworkCapabilities.NET_CAPABILITY_VALIDATEDを満たしたか調べる
    // すべてのネットワークを調べる
    private boolean hasUsableNetwork() {
        Network[] networks = connectivityManager.getAllNetworks();
        for (int i=0; i<networks.length; i++) {
            try {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(networks[i]);
                // Both flags are required: INTERNET means the network claims internet access, and
                // VALIDATED means the system has confirmed that access works.
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    return true;
                }
            } catch (Exception e) {
                // Any exception while reading one network's capabilities returns true at once,
                // without checking the remaining networks.
                return true;
            }
        }
        // Also reached when getAllNetworks returns an empty array.
        return false;
    }

    void initConnectivityManager(Context c) {
        context = c;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void startMonitoring() {
        // NET_CAPABILITY_VALIDATED exists only from API 23, so older devices get no monitoring.
        if (Build.VERSION.SDK_INT<23) return;
        // ネットワークが切れたかリスナーを登録
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .build();
        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    void setListener(BoolCallback li) {
        listener = li;
    }

    public void stopMonitoring() {
        if (Build.VERSION.SDK_INT<23) return;
        // Must follow a matching startMonitoring, since unregistering a callback that was never
        // registered throws IllegalArgumentException.
        connectivityManager.unregisterNetworkCallback(networkCallback);
    }
}
