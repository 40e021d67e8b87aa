/*
 * Gives access to one configured server and gates HTTP requests on the network state. The
 * constructor reads the host, base path, app id and text and binary paths from a named plist dict,
 * and registers itself as the listener of its own ConnectivityMonitor. start begins monitoring and
 * marks the connection ready. A request whose matches test fails for the current type and roaming
 * flag is parked in pendingRequests and runs when a later connectivity report matches it.
 * networkType and roaming are guarded by the object lock, and the queue by its own lock.
 */
package app.welsatra;

import android.content.Context;
import android.util.Log;

import app.config.PlistDict;
import app.config.PlistSettings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public class ServerConnection implements NetworkChangeListener {
    private ServerListener listener = null;
    private String serverUrl, appId;
    private boolean secure, roaming;
    private String textUrl, binUrl;
    private URL baseUrl;
    private int networkType = 0;
    /**
     * Holds HttpRequest objects waiting for a suitable network. Every access is synchronized on
     * this list.
     */
    private final ArrayList pendingRequests = new ArrayList();
    private boolean ready = false;
    private ConnectivityMonitor monitor = new ConnectivityMonitor();

    public ServerConnection(String configId) {
        monitor.setListener(this);
        loadConfig(configId);
    }

    /**
     * Returns the unresolved string when it resolves. getUrlForType resolves it again against
     * baseUrl on each call.
     */
    private String validUrlOrNull(String partialUrl) {
        URL url = toUrl(partialUrl);
        return url == null ? null : partialUrl;
    }

    private URL toUrl(String partialUrl) {
        if (partialUrl == null || partialUrl.length() == 0)
            return null;
        URL url = null;
        try {
            // A malformed combination yields null instead of an exception.
            url = new URL(baseUrl, partialUrl);
        } catch (MalformedURLException e) {
        }
        return url;
    }

    /**
     * Runs a matching request, queues a queueable one, and cancels the rest. It returns false only
     * when the request was cancelled.
     */
    private boolean processRequest(HttpRequest request) {
        boolean result = true;
        if (request.matches(networkType, roaming)) {
            request.execute();
        } else if (request.isQueueable()) {
            synchronized (pendingRequests) {
                pendingRequests.add(request);
            }
        } else {
            request.cancel();
            result = false;
        }
        return result;
    }

    private void loadConfig(String configId) {
        PlistSettings settings = PlistSettings.getInstance();
        PlistDict dict = settings.getDict(configId);
        String hostName;
        if (dict != null) {
            appId = dict.getString("idApp", "23");
            hostName = dict.getString("hostName", "");
            // A trailing slash is added so paths can be appended. url "/api" with text_url "text"
            // gives "/api/text".
            serverUrl = dict.getString("url", "") + "/";
            secure = dict.getBoolean("secure", false);
            try {
                // Holds only the scheme and host, because the paths are resolved against it.
                baseUrl = new URL(secure ? "https" : "http", hostName, "");
                textUrl = validUrlOrNull(serverUrl + dict.getString("text_url", ""));
                binUrl = validUrlOrNull(serverUrl + dict.getString("bin_url", ""));
            } catch (MalformedURLException e) {
                baseUrl = null;
                textUrl = binUrl = null;
            }
        } else {
            // With no dict, appId, the URLs and baseUrl all stay null.
            Log.e("NetService", "Invalid server config id: " + configId);
        }
    }

    private void notifyListener() {
        if (listener != null)
            listener.onStateChanged(this, getConnectionStatus());
    }

    @Override
    public void onConnectivityChanged(int type, boolean roaming) {
        // Written under the object lock so the synchronized getters and submitRequest see the type
        // and roaming from the same report.
        synchronized (this) {
            this.networkType = type;
            this.roaming = roaming;
        }
        synchronized (pendingRequests) {
            // Type 0 means offline, so the queue is left untouched. Requests that still do not
            // match stay queued for a later report.
            if (type > 0 && pendingRequests.size() > 0) {
                Iterator it = pendingRequests.iterator();
                while (it.hasNext()) {
                    HttpRequest request = (HttpRequest) it.next();
                    if (request.matches(type, roaming)) {
                        request.execute();
                        it.remove();
                    }
                }
            }
        }
        notifyListener();
        Log.i("NetService", "Changed Connectivity: " + type + " Roaming " + roaming);
    }

    /**
     * A leading "~" is replaced by the server path. With serverUrl "/api/", "~img/a.png" becomes
     * "/api/img/a.png". Other values, including null, pass through.
     */
    public String resolveUrl(String url) {
        if (url != null && url.startsWith("~")) {
            url = serverUrl + url.substring(1);
        }
        return url;
    }

    public synchronized int getNetworkType() {
        return networkType;
    }

    public String getAppId() {
        return appId;
    }

    // 1 when started and a network is available, 0 otherwise
    public synchronized int getConnectionStatus() {
        int result = 0;
        if (ready) {
            // Reports 0 before start, even when a network is up.
            result = networkType != 0 ? 1 : 0;
        }
        return result;
    }

    // type 0 selects the text url, any other the binary url
    URL getUrlForType(int type) {
        return baseUrl == null ? null : toUrl(type == 0 ? textUrl : binUrl);
    }

    /**
     * A retries value of 1 means no attempt is left: the request returns false without executing.
     * A value of 0 executes without counting down, and a value of 3 becomes 2 and executes. A
     * request that does not match is queued whatever its retries.
     */
    synchronized boolean submitRequest(HttpRequest request) {
        boolean result = false;
        if (request.matches(networkType, roaming)) {
            int retries = request.getRetries();
            if (retries != 1) {
                if (retries != 0)
                    request.setRetries(retries - 1);
                result = true;
                request.execute();
            }
        } else {
            synchronized (pendingRequests) {
                pendingRequests.add(request);
            }
            result = true;
        }
        return result;
    }

    /**
     * Handles only requests bound to this connection. The request is reset and dispatched before
     * submit is called, and the result of submit is returned.
     */
    boolean executeRequest(HttpRequest request) {
        boolean result = false;
        if (request.isBoundTo(this)) {
            request.reset();
            processRequest(request);
            result = request.submit();
        }
        return result;
    }

    public boolean addRequest(HttpRequest request) {
        return request.isBoundTo(this) && processRequest(request);
    }

    public boolean enqueue(HttpRequest request) {
        return addRequest(request);
    }

    public void setListener(ServerListener listener) {
        this.listener = listener;
    }

    public synchronized void start(Context context) {
        // Runs only once: ready blocks later calls, and nothing here stops the monitor.
        if (monitor != null && !ready && context != null) {
            monitor.start(context);
            ready = true;
            notifyListener();
        }
    }
}
