/*
 * Collects one HTTP reply and turns it into either a parameter map or raw bytes. openStream reads
 * the status and size headers and opens either a memory buffer or, for a binary reply with a file,
 * that file in append mode. writeBytes then streams the chunks in. parseResponse parses XML text
 * into params or copies in-memory binary data, and then closes the stream. The typed getters
 * return their defaults until a text reply has been parsed. release and finalize delete a binary
 * file unless keepFile is set, and finish deletes it regardless.
 */
package app.welsatra;

import android.util.Log;
import android.util.Xml;

import app.diag.MemoryManager;
import app.params.AttributeReader;
import app.params.ParamMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServerResponse {
    // mode 0: XML text response, mode 1: binary data
    private int mode, statusCode, errorCode, totalSize, bytesRead;
    private boolean success, keepFile;
    private File file;
    private OutputStream stream;
    private ParamMap params;
    private byte[] data;

    ServerResponse(int mode, File file) {
        this.mode = mode;
        this.file = file;
        statusCode = errorCode = -1;
        success = keepFile = false;
        data = null;
        params = null;
    }

    /**
     * Touches files only in binary mode. force overrides keepFile.
     */
    private void discardResources(boolean force) {
        if (file != null && mode == 1 && (force || !keepFile)) {
            if (file.exists() && !file.delete())
                Log.e("NetService", "Can´t delete binary file " + file);
        }
        data = null;
        params = null;
    }

    /**
     * Precondition: openStream must have opened a stream, because a null stream throws
     * NullPointerException, which is not caught here. Only an IOException returns false.
     */
    boolean writeBytes(byte[] buff, int len) {
        // totalSize grows when more bytes arrive than announced: with 100 announced, 120 bytes
        // read leaves totalSize at 120.
        bytesRead += len;
        if (bytesRead > totalSize)
            totalSize = bytesRead;
        try {
            stream.write(buff, 0, len);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        discardResources(false);
        super.finalize();
    }

    public void setKeepFile(boolean keepFile) {
        this.keepFile = keepFile;
    }

    void release() {
        discardResources(false);
    }

    int getTotalSize() {
        return totalSize;
    }

    int getErrorCode() {
        return errorCode;
    }

    public ParamMap getParams() {
        return params;
    }

    public boolean getBoolean(String key, boolean def) {
        return params == null ? def : params.getBooleanOr(key, def);
    }

    public int getInt(String key, int def) {
        return params == null ? def : params.getIntOr(key, def);
    }

    public String getString(String key, String def) {
        return params == null ? def : params.getStringOr(key, def);
    }

    public double getDouble(String key, double def) {
        return params == null ? def : params.getDoubleOr(key, def);
    }

    public long getLong(String key, long def) {
        return params == null ? def : params.getLongOr(key, def);
    }

    public float getFloat(String key, float def) {
        return params == null ? def : params.getFloatOr(key, def);
    }

    byte[] getData() {
        return data;
    }

    int getStatusCode() {
        return statusCode;
    }

    boolean isSuccess() {
        return success;
    }

    void parseResponse() {
        if (mode == 0) {
            try {
                // The whole text body is decoded as UTF-8 before parsing.
                String result = ((ByteArrayOutputStream) stream).toString("UTF-8");
                XmlPullParser xpp = Xml.newPullParser();
                AttributeReader reader = new AttributeReader(xpp);
                xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                xpp.setInput(new StringReader(result));
                xpp.nextTag();
                // The root element must be respuesta. Any other root throws
                // XmlPullParserException, which sets success to false.
                xpp.require(XmlPullParser.START_TAG, null, "respuesta");
                success = reader.getBooleanAttribute("value", false);
                params = new ParamMap();
                // Walks the direct children of the root. Each param element with both an id and a
                // value is stored under its lower-cased id, so id "Cod" becomes "cod". skipElement
                // drops any nested content.
                while (xpp.next() != XmlPullParser.END_TAG) {
                    int type = xpp.getEventType();
                    if (type == XmlPullParser.START_TAG) {
                        if (xpp.getName().equals("param")) {
                            String id = reader.getAttributeOr("id", null);
                            if (id != null) {
                                String val = reader.getAttributeOr("value", null);
                                if (val != null) {
                                    params.put(id.toLowerCase(), val);
                                }
                            }
                        }
                        reader.skipElement();
                    }
                }
                // 0 on success. Otherwise the value of the cod param, or -1 when that param is
                // absent.
                errorCode = success ? 0 : getInt("cod", -1);
            } catch (UnsupportedEncodingException e) {
                success = false;
                Log.e("NetService", "Can´t read response ByteArray");
            } catch (XmlPullParserException e) {
                success = false;
                Log.e("NetService", "Can´t parse text response");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (file == null) {
            try {
                data = ((ByteArrayOutputStream) stream).toByteArray();
            } catch (OutOfMemoryError e) {
                MemoryManager memoryManager = MemoryManager.getInstance();
                // Asks for twice the buffer size before retrying, since toByteArray needs a second
                // copy of the same size.
                memoryManager.reclaim(((ByteArrayOutputStream) stream).size() * 2);
                try {
                    data = ((ByteArrayOutputStream) stream).toByteArray();
                } catch (OutOfMemoryError e2) {
                    success = false;
                    Log.e("NetService", "Can´t copy binary response");
                }
            }
        }
        closeStream();
    }

    void openStream(HttpURLConnection conn) throws IOException {
        // A status of 400 or more returns before any stream exists, leaving totalSize unchanged.
        statusCode = conn.getResponseCode();
        bytesRead = 0;
        success = statusCode < 400;
        if (!success) {
            return;
        }
        // getContentLength returns -1 when the size is unknown, and the clamp below turns that
        // into 0.
        totalSize = conn.getContentLength();
        if (mode == 1) {
            // A nonzero error header fails the reply. A validity header of 0 also fails it, with
            // errorCode -1.
            errorCode = conn.getHeaderFieldInt("cr-response-error", 0);
            if (errorCode == 0) {
                success = conn.getHeaderFieldInt("cr-response-valid", 1) != 0;
                if (!success)
                    errorCode = -1;
            } else
                success = false;
            // For a resumed transfer, counting starts at the server offset. Offset 4000 with size
            // 6000 gives totalSize 10000, and progress starts at 0.4.
            bytesRead = conn.getHeaderFieldInt("cr-response-offset", 0);
            totalSize = bytesRead + conn.getHeaderFieldInt("cr-response-size", totalSize);
        }
        if (totalSize < 0)
            totalSize = 0;
        // Text replies and binary replies without a file get a memory buffer, even on a binary
        // failure. A file is opened only on success, in append mode so resumed bytes extend the
        // partial file.
        if (mode == 0 || file == null) {
            stream = new ByteArrayOutputStream(totalSize);
        } else if (success) {
            stream = new FileOutputStream(file, true);
        } else
            return;
    }

    public float getProgress() {
        // With totalSize 0, the float division gives NaN or infinity instead of throwing.
        return ((float) bytesRead) / totalSize;
    }

    public void finish() {
        closeStream();
        discardResources(true);
    }

    /**
     * Safe to call repeatedly, because the stream is set to null after closing.
     */
    public void closeStream() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.e("NetService", "Can´t close response stream");
            }
            stream = null;
        }
    }
}
