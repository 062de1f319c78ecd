/*
 * Provides a lazily created singleton that, once init has registered its receiver, logs
 * connectivity broadcasts and reports whether an active network is available. init must run before
 * isConnected, because isConnected reads the Context saved there.
 */
package tool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

public class ReachabilityManager {
    private static ReachabilityManager mInstance;
    private Context context;
    private ConnectivityManager connectivityManager;
    private NetworkInfo info;

    public static ReachabilityManager getInstance() {
        if (mInstance == null) {
            mInstance = new ReachabilityManager();
        }
        return mInstance;
    }

    /**
     * The filter also delivers Wi-Fi state and network state actions, but only the connectivity
     * action is handled. That event is dropped whenever Util.isFastClick1() returns true, and
     * otherwise it is only logged.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (Util.isFastClick1()) {
                    return;
                }
                Log.d("mark", "网络状态改变");
            }
        }
    };

    /**
     * On API 26 and later the receiver is registered with RECEIVER_EXPORTED, and older versions
     * use the two-argument overload. The context is saved after registration for later use by
     * isConnected.
     */
    public void init(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(mReceiver, filter);
        }
        this.context = context;
    }

    public boolean isConnected() {
        // The service and the active network info are fetched again on every call, overwriting the
        // fields, so the answer reflects the current moment.
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        info = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, and one that is not available is
        // treated the same way. Otherwise the method logs the network type name and returns true.
        if (info == null || !info.isAvailable()) {
            //没有网络
            Log.d("mark", "没网络");
            return false;
        } else {
            Log.d("mark", "有网络 " + info.getTypeName());
            return true;
        }
    }
}
