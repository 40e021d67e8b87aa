/*
 * Receives the ServerConnection status, 1 when started with a network and 0 otherwise. It is sent
 * on start and on every connectivity report.
 */
package app.welsatra;

public interface ServerListener {
    void onStateChanged(ServerConnection conn, int status);
}
