package com.meldetec.rutando.visitaVillanueva;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Starts the content server stand-in (stubs/content_server.py) on the port appData.plist names, and
 * makes the test's own calls to its /control hooks (grants, redeem codes, published updates).
 */
public class ContentServer implements AutoCloseable
{
    private final Process process;
    private final int port;

    public ContentServer() throws IOException
    {
        // Merging stderr into stdout means a startup error from the script becomes the line read
        // next and ends up in the exception message.
        process = new ProcessBuilder("python3", "stubs/content_server.py").redirectErrorStream(true).start();
        // Blocks until the script prints a line; null means the process closed its output without
        // printing anything.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.startsWith("content server on 127.0.0.1:"))
            throw new IOException("content server did not start: " + line);
        // Takes the digits between the last colon and the following slash, e.g. a banner ending
        // ":8765/" gives 8765. A banner without that shape is returned unchanged and parseInt
        // throws.
        port = Integer.parseInt(line.replaceAll(".*:(\\d+)/.*", "$1"));
    }

    /** Calls /control with key, value pairs, e.g. control("cmd", "grant", "idUser", "0"). */
    public String control(String... keyValues) throws IOException
    {
        StringBuilder body = new StringBuilder();
        // Arguments are read in pairs; an odd count throws on the last key. Only values are
        // URL-encoded, not keys.
        for (int i = 0; i < keyValues.length; i += 2)
            body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/control").openConnection();
        // Writing a body makes HttpURLConnection send a POST.
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream())
        {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // An HTTP error status makes getInputStream throw an IOException instead of returning the
        // body.
        try (InputStream in = conn.getInputStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public void close()
    {
        process.destroy();
    }
}
