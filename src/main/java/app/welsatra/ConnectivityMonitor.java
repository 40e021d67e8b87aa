/*
 * Tracks the device's active network and reports it to one NetworkChangeListener as a coarse level
 * from 0 to 3. start registers a broadcast receiver for connectivity changes, then runs that
 * receiver once so the listener gets an initial value. Each run re-reads the active network
 * through ConnectivityManager and maps it to a level. The listener is called only when the level
 * changes, and it gets the roaming flag of that reading. stop unregisters the receiver, and start
 * calls stop first so that a restart does not register twice.
 */
package app.welsatra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class ConnectivityMonitor {
    private Context context;
    private ConnectivityReceiver receiver;
    /**
     * Starts at -1, which no reading produces, so the first reading always differs and always
     * notifies the listener.
     */
    private int networkType = -1;
    private boolean roaming;
    private NetworkChangeListener listener = null;

    ConnectivityMonitor() {
    }

    /**
     * The intent is ignored, which is what lets start call onReceive directly with a null intent.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager conn = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conn != null)
                updateNetworkState(conn);
        }
    }

    private void setNetworkType(int value) {
        // A change in roaming alone does not notify: going from level 2 unroamed to level 2
        // roaming stays silent.
        if (value != networkType) {
            networkType = value;
            if (listener != null)
                listener.onConnectivityChanged(networkType, roaming);
        }
    }

    // 3: wifi, 2: fast mobile network, 1: slow mobile or other network, 0: offline
    private void updateNetworkState(ConnectivityManager conn) {
        // Reset on every reading and set again only for non-wifi connections, so wifi always
        // reports roaming false.
        roaming = false;
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            int netType = networkInfo.getType();
            int result = 1;
            if (netType == ConnectivityManager.TYPE_WIFI) {
                result = 3;
            } else {
                roaming = networkInfo.isRoaming();
                if (netType == ConnectivityManager.TYPE_MOBILE) {
                    int subType = networkInfo.getSubtype();
                    // The listed subtypes keep result 1 (slow). Any other mobile subtype, such as
                    // LTE, becomes 2. Connected types that are neither wifi nor mobile stay at 1.
                    switch (subType) {
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                            break;
                        default:
                            result = 2;
                            break;
                    }
                }
            }
            setNetworkType(result);
        } else
            setNetworkType(0);
    }

    public void setListener(NetworkChangeListener listener) {
        this.listener = listener;
    }

    public void start(Context context) {
        // Unregisters any earlier receiver against the old context before that context is
        // replaced.
        stop();
        this.context = context;
        // create Receiver
        receiver = new ConnectivityReceiver();
        // register for receipt of connectivity changes
        this.context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // force a first read
        receiver.onReceive(this.context, null);
    }

    public void stop() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        // Cleared even when no receiver was registered, so the monitor keeps no context between
        // stop and the next start.
        context = null;
    }
}
