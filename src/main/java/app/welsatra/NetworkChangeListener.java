/*
 * Receives the 0–3 network level and roaming flag that ConnectivityMonitor reports whenever the
 * level changes.
 */
package app.welsatra;

public interface NetworkChangeListener {
    void onConnectivityChanged(int type, boolean roaming);
}
