/*
 * Runs one HTTP request on a background AsyncTask and reports progress, success, error or
 * cancellation to a TaskListener. A caller binds the request to a ServerConnection with isBoundTo,
 * arms a zero-permit semaphore with reset, starts the download with execute and may block in
 * submit until the outcome is known. The task sends a GET, or a POST body built from the
 * parameters, and streams the reply into a ServerResponse; after connection or read failures it
 * resubmits to the same source after a delay. A static session cookie from responses is sent with
 * later requests unless cookies are disabled.
 */
package app.welsatra;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

public class HttpRequest {
    private static Executor executor = createDefaultExecutor();
    private URL url;
    private int requestType;
    private boolean progressEnabled;
    private File partialFile;
    private TaskListener listener;
    private boolean cancelled;
    private int threshold;
    private HashMap params;
    private boolean sent;
    /**
     * Set by isBoundTo and cleared by releaseSemaphore; a retry resubmits through it.
     */
    private ServerConnection requestSource;
    private boolean resume;
    private boolean multipart;
    private boolean cookiesDisabled;
    private Semaphore sentSignal;
    private boolean paused;
    private int retryDelay;
    private int retryLimit;
    private Handler handler;
    private long resumeOffset;
    private DownloadTask downloadTask;
    private boolean verbose;
    /**
     * Shared by all requests and touched only inside the two synchronized static cookie methods,
     * since tasks run on pool threads.
     */
    private static String sessionCookie = null;

    /**
     * Error codes it sets: 1 wrong protocol, 2 connection setup failed, 3 HTTP status of 400 or
     * more, 4 parsed response not a success, 6 response not written to disk. failed is separate
     * and makes onPostExecute retry instead of report.
     */
    private class DownloadTask extends AsyncTask<URL,Float,ServerResponse> {
        private boolean failed;
        private int errorCode;

        @Override
        protected ServerResponse doInBackground(URL... params) {
            // Progress is published only when the listener's shouldRetry returns true, checked
            // once at the start of each attempt.
            boolean updateProgress = (listener != null && listener.shouldRetry(HttpRequest.this));
            errorCode = 0;
            failed = false;
            if (isCancelled())
                return null;

            HttpURLConnection conn;
            try {
                conn = (HttpURLConnection)params[0].openConnection();
            } catch (IOException e) {
                Log.e("NetRequest", "Error preparing URL Connection");
                errorCode = 2;
                return null;
            }

            try {
                // Configuring also writes any POST body, so its exceptions decide the outcome: a
                // protocol error gives code 1, a refused connection or timeout marks the attempt
                // failed so it is retried, and anything else gives code 2.
                configureConnection(conn);
            } catch (ProtocolException e) {
                Log.e("NetRequest", "Incorrect protocol for URL Connection");
                errorCode = 1;
                conn.disconnect();
                return null;
            } catch (ConnectException | SocketTimeoutException e) {
                Log.e("NetRequest", "Connect Exception: " + e.getMessage());
                failed = true;
                conn.disconnect();
                return null;
            } catch (Exception e) {
                Log.e("NetRequest", "Error preparing URL Connection");
                errorCode = 2;
                conn.disconnect();
                return null;
            }

            // The cancelled paths below return this object so onCancelled can finish it.
            ServerResponse result = new ServerResponse(requestType, partialFile);
            InputStream in;
            try {
                if (isCancelled())
                    return null;
                conn.connect();

                // Runs right after connect, so a Set-Cookie is stored even when the status is an
                // error.
                if (!cookiesDisabled)
                    storeSessionCookie(conn);

                result.openStream(conn);

                if (isCancelled()) {
                    conn.disconnect();
                    return result;
                }
                // For statuses of 400 or more the body is not read; the result goes back with code
                // 3 and onPostExecute passes the status as httpError.
                if (result.getStatusCode() >= 400)
                    errorCode = 3;
                else {
                    int responseLength = result.getTotalSize();
                    long nextProgressTime = 0;
                    if (updateProgress) {
                        nextProgressTime = System.currentTimeMillis() + 200;
                        // Example: resuming at 500 bytes of a 2000-byte total reports 0.25 first;
                        // a size of 0 or less reports 0.
                        publishProgress((responseLength > 0) ? ((float)resumeOffset / (float)responseLength) : 0);
                    }
                    // Example: a 100-byte reply gets a 100-byte buffer, a length of 0 or less gets
                    // 64, and 1,000,000 bytes gets the 8192 cap.
                    int bufferSize = Math.max(responseLength, 64);
                    byte[] buffer = new byte[(bufferSize > 8192) ? 8192 : bufferSize]; //LARGE BUFFER BUT LIMITED
                    boolean downloadError = false;
                    in = new BufferedInputStream(conn.getInputStream());
                    int read;
                    try {
                        while ((read = in.read(buffer)) != -1) {
                            if (isCancelled()) {
                                in.close();
                                conn.disconnect();
                                return result;
                            }
                            // A failed disk write stops reading with code 6; it is not retried
                            // because failed stays false.
                            if (!result.writeBytes(buffer, read)) {
                                Log.e("NetRequest", "Error writing response to disk");
                                errorCode = 6;
                                downloadError = true;
                                break;
                            }
                            if (updateProgress && nextProgressTime <= System.currentTimeMillis()) {
                                publishProgress(result.getProgress());
                                nextProgressTime = System.currentTimeMillis() + 200;
                            }
                        }
                    } catch (IOException ex) {
                        // A network read error asks the response to keep its file and marks the
                        // attempt for retry, so a resumable request can continue from the file's
                        // length.
                        failed = true;
                        result.setKeepFile(true);
                        Log.e("NetRequest", "Error reading Response from Network: " + ex.getMessage());
                    }
                    in.close();
                    conn.disconnect();

                    // Both problems return null: a write error finishes the response, while a read
                    // error only closes its stream.
                    if (downloadError || failed) {
                        if (downloadError) {
                            result.finish();
                        } else {
                            result.closeStream();
                        }
                        return null;
                    }

                    // Only a fully read body is parsed; a parsed response that reports no success
                    // gives code 4, and its own error code goes to the listener.
                    result.parseResponse();
                    if (updateProgress)
                        publishProgress(1f);

                    if (!result.isSuccess()) {
                        errorCode = 4;
                    }
                }
            } catch (IOException ex) {
                Log.e("NetRequest", "Error Downloading Request: " + ex.getMessage());
                failed = true;
                return null;
            }
            return result;
        }

        @Override
        protected void onCancelled(ServerResponse serverResponse) {
            if (serverResponse != null) {
                serverResponse.finish();
            }
            downloadTask = null;
            sent = false;
            releaseSemaphore();
            if (listener != null) {
                listener.onCancelled(HttpRequest.this);
            }
        }

        @Override
        protected void onPostExecute(ServerResponse response) {
            if (isCancelled()) {
                onCancelled(response);
                return;
            }
            downloadTask = null;
            // A retry keeps the semaphore and source held, so submit keeps blocking until the
            // retry settles.
            if (failed) { //RETRY
                scheduleRetry();
            } else {
                // sent is true only for code 0 and is set before the release, so submit returns
                // the final value.
                sent = (errorCode == 0);
                releaseSemaphore();
                if (listener != null) {
                    if (sent) {
                        listener.onSuccess(HttpRequest.this, response);
                    } else {
                        // Example: code 3 with status 404 reports httpError 404; codes 1, 2 and 6
                        // arrive with a null response, so httpError is 0 and no params are passed.
                        int httpError = 0;
                        if (errorCode == 4)
                            httpError = response.getErrorCode();
                        else
                        if (errorCode == 3)
                            httpError = response.getStatusCode();

                        listener.onError(HttpRequest.this, errorCode, httpError, ((response != null) ? response.getParams() : null));
                    }
                }
            }
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            if (listener != null)
                listener.onProgress(HttpRequest.this, values[0]);
        }

    }
    /**
     * The parameter map is copied, so later changes by the caller do not reach the request; a null
     * map means no parameters and a GET.
     */
    public HttpRequest(int type, int sizeThreshold, HashMap parameters) {
        params = (parameters != null) ? new HashMap(parameters) : null;

        requestType = type;
        paused = false;
        partialFile = null;
        threshold = sizeThreshold;
        resume = false;
        cancelled = false;
        progressEnabled = true;
        url = null;
        sent = false;
        verbose = false;
        multipart = false;
        retryDelay = 1000; //ONE SECOND
        retryLimit = 0;
        cookiesDisabled = false;
        resumeOffset = 0;
    }

    /**
     * Runs from onPostExecute without releasing the semaphore; after 1000 ms it resubmits through
     * the bound source, and if there is none or it refuses, it reports code 5 and releases the
     * waiter.
     */
    private void scheduleRetry() {
        if (handler == null) {
            // Created on the thread that first schedules a retry, so the delayed resubmit runs
            // there; cancel clears its pending callbacks.
            handler = new Handler();
        }
        int delay = retryDelay;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((requestSource == null) || (!requestSource.submitRequest(HttpRequest.this))) { //FAILED
                    if (listener != null)
                        listener.onError(HttpRequest.this, 5, 0, null);
                    releaseSemaphore();
                }
            }
        }, delay);
    }

    /**
     * Releases at most once, because the semaphore is dropped afterwards. Dropping the source lets
     * isBoundTo accept a new one.
     */
    private synchronized void releaseSemaphore() {
        if (sentSignal != null) {
            sentSignal.release();
            sentSignal = null;
        }
        requestSource = null; //RELEASE REFERENCE
    }

    /**
     * Keeps only the text before the first ';', for example id=abc from "id=abc; Path=/"; a
     * response without Set-Cookie leaves the stored cookie as it was.
     */
    private static synchronized void storeSessionCookie(HttpURLConnection conn) {
        String cookie = conn.getHeaderField("Set-Cookie");
        if (cookie != null) {
            int end = cookie.indexOf(";");
            sessionCookie = (end >= 0) ? cookie.substring(0, end) : cookie;
        }
    }

    private static synchronized void applySessionCookie(HttpURLConnection conn) {
        if (sessionCookie != null)
            conn.setRequestProperty("Cookie", sessionCookie);
    }

    /**
     * Turns alternating names and values into a map, for example {"a","1","b","2"} into a=1, b=2;
     * an odd count logs and returns null, and a repeated name keeps its last value.
     */
    public static HashMap buildParams(String[] pairs) {
        int count = pairs.length;

        if ((count % 2) != 0) {
            Log.e("NetRequest", "Incorrect number of parameters for JGDMRequest.createParams");
            return null;
        }
        HashMap ret = new HashMap(count / 2,1);
        for (int i = 0; i < count; i += 2)
            ret.put(pairs[i], pairs[i + 1]);

        return ret;
    }

    private void deletePartialFile() {
        if (partialFile != null) {
            if ((partialFile.exists()) && (!partialFile.delete())) {
                Log.e("NetRequest", "Can´t delete partially downloaded file " + partialFile);
            }
        }
    }

    private static Executor createDefaultExecutor() {
        return AsyncTask.THREAD_POOL_EXECUTOR;
    }

    /**
     * Timeouts and the cookie are set before the body is written, because obtaining an
     * HttpURLConnection's output stream opens the connection.
     */
    private void configureConnection(HttpURLConnection conn) throws IOException {
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);

        conn.setDoInput(true);
        if (!cookiesDisabled) {
            applySessionCookie(conn);
        }

        if (params != null) {
            // The posicion parameter carries the partial file's length only when resuming with a
            // file set; otherwise any existing partial file is deleted and the parameter removed.
            if (resume) {
                if (partialFile != null) { //CONTINUE DOWNLOAD
                    resumeOffset = partialFile.length();
                    params.put("posicion", Long.toString(resumeOffset));
                } else {
                    deletePartialFile();
                    params.remove("posicion");
                }
            } else {
                deletePartialFile();
                params.remove("posicion");
            }
        } else {
            deletePartialFile();
        }

        // A non-empty map makes the request a POST with the body built below; an empty or null map
        // falls through to GET.
        if ((params != null) && (params.size() > 0)) {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("charset", "utf-8");

            boolean first = true;
            StringBuilder paramsData = new StringBuilder();
            String newLine = "\r\n--";
            String boundary = "--1238238467";

            if (multipart) {
                // Each field is introduced by CRLF, two dashes, the boundary and CRLF, then its
                // Content-Disposition header, a blank line and the raw value; the closing boundary
                // ends the body.
                newLine = newLine + boundary + "\r\n";
                String endParams = "\r\n--" + boundary + "--\r\n";
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                Iterator it = params.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String,String> pair = (Map.Entry)it.next();
                    paramsData.append(newLine);
                    paramsData.append("Content-Disposition: form-data; name=\"");
                    paramsData.append(pair.getKey());
                    paramsData.append("\"\r\n\r\n");
                    paramsData.append(pair.getValue());
                }
                paramsData.append(endParams);
            } else {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Example: {q="a b"} becomes q=a+b; values are URL-encoded as UTF-8, names are
                // written as they are, and pairs follow the map's iteration order.
                Iterator it = params.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String,String> pair = (Map.Entry)it.next();
                    if (first) first = false;
                    else paramsData.append("&");
                    paramsData.append(pair.getKey());
                    paramsData.append("=");
                    paramsData.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                }
            }
            byte[] paramsBytes = paramsData.toString().getBytes("UTF8");
            conn.setRequestProperty("Content-Length", Integer.toString(paramsBytes.length));
            conn.getOutputStream().write(paramsBytes);
            conn.getOutputStream().flush();
        } else {
            conn.setDoOutput(false);
            conn.setRequestMethod("GET");
            // requestType 0 sends text/plain, any other value application/octet-stream.
            conn.setRequestProperty("Content-Type", (requestType == 0) ? "text/plain" : "application/octet-stream");
            conn.setRequestProperty("charset", "utf-8");
        }
    }

    public void removeParam(String name) {
        params.remove(name);
    }

    /**
     * Does nothing unless isBoundTo has bound a source; a url from setUrl overrides the source's
     * URL for this request type.
     */
    public void execute() {
        sent = false;
        if (requestSource == null)
            return;
        downloadTask = new DownloadTask();
        downloadTask.executeOnExecutor(executor, (url != null) ? url : requestSource.getUrlForType(requestType));
    }

    public void setResumable(boolean resume) {
        this.resume = resume;
    }

    public void setMultipart(boolean multipart) {
        this.multipart = multipart;
    }

    public void setFile(File file) {
        partialFile = file;
    }

    public void setBinary(boolean cookiesDisabled) {
        this.cookiesDisabled = cookiesDisabled;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public void setRetries(int retryLimit) {
        this.retryLimit = retryLimit;
    }

    public void setPriority(int retryLimit) {
        setRetries(retryLimit);
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public void reset() {
        // Call after isBoundTo and before execute; without a source no semaphore exists and
        // submit returns at once.
        if (requestSource != null)
            sentSignal = new Semaphore(0);
    }

    /**
     * Returns at once if reset armed no semaphore; an interrupt ends the wait and returns whatever
     * sent holds then.
     */
    public boolean submit() {
        if (sentSignal != null) {
            try {
                sentSignal.acquire();
            } catch (InterruptedException e) {
                Log.e("NetRequest", "Thread interrupted waiting for sent");
            }
        }
        return sent;
    }

    public boolean isQueueable() {
        return progressEnabled;
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    /**
     * Example: with a threshold of 2, opType 3 matches and opType 1 does not.
     */
    public boolean matches(int opType, boolean defaultValue) {
        return threshold <= opType;
    }

    /**
     * With no running task, for example while a retry waits, the waiter is released and the
     * listener told here; otherwise the task's onCancelled does both.
     */
    public void cancel() {
        cancelled = true;
        if (handler != null) { //CANCEL RETRY IF SCHEDULED
            handler.removeCallbacksAndMessages(null);
        }
        if (downloadTask != null) {
            downloadTask.cancel(true); //CANCEL DOWNLOAD TASK (CALL onCancelled)
        } else {
            releaseSemaphore();
            if (listener != null)
                listener.onCancelled(this);
        }
    }

    public File getFile() {
        return partialFile;
    }

    public TaskListener getListener() {
        return listener;
    }

    public int getRetries() {
        return retryLimit;
    }

    public boolean hasParam(String name) {
        return params.containsKey(name);
    }

    /**
     * Binds only an unbound request; synchronized with releaseSemaphore so binding and release do
     * not interleave.
     */
    public synchronized boolean isBoundTo(ServerConnection source) {
        if (requestSource != null)
            return false;

        requestSource = source;
        return true;
    }
}
