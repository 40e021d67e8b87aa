/*
 * Runs real HttpRequests through the app's request queue against a local JDK HttpServer. One test
 * checks that a resumable download asks from the partial file's length and appends, while a plain
 * one starts over. The other checks that cancelling a request between retries lets the queue
 * accept it again. fileServer records every request body in order, so the tests can see whether a
 * posicion parameter was sent.
 */
package app.welsatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldetec.rutando.visitaVillanueva.WithContentServer;
import com.meldetec.rutando.visitaVillanueva.GuideFixture;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.ProjectManager;

/** Binary downloads into a file, as the guide file step (downloadGuide) makes them. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest extends WithContentServer
{
    /**
     * Twenty ASCII bytes; a partial file of "0123456" holds the first seven, so a resume must ask
     * for posicion=7 and append "789abcdefghij".
     */
    private static final byte[] PACKAGE = "0123456789abcdefghij".getBytes(StandardCharsets.US_ASCII);
    /** A server of one file that answers from the offset the request names, as the protocol asks. */
    private static HttpServer fileServer(List<String> bodies) throws Exception
    {
        // Port 0 lets the system pick a free port, which download reads back through getAddress.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/bin", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            bodies.add(body);
            // A body without posicion gets the whole file from offset 0. With posicion=7 the
            // headers say offset 7 and size 13, and 13 bytes are sent.
            int offset = body.matches(".*posicion=\\d+.*") ? Integer.parseInt(body.replaceAll(".*posicion=(\\d+).*", "$1")) : 0;
            exchange.getResponseHeaders().add("cr-response-offset", String.valueOf(offset));
            exchange.getResponseHeaders().add("cr-response-size", String.valueOf(PACKAGE.length - offset));
            exchange.sendResponseHeaders(200, PACKAGE.length - offset);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(PACKAGE, offset, PACKAGE.length - offset);
            }
        });
        http.start();
        return http;
    }

    private static void download(HttpServer http, File file, boolean resumable) throws Exception
    {
        HttpRequest request = new HttpRequest(1, 1, HttpRequest.buildParams(new String[]{"tipo", "downloadGuide", "codDescarga", "g1"}));
        request.setUrl(new URL("http://127.0.0.1:" + http.getAddress().getPort() + "/bin"));
        request.setFile(file);
        request.setResumable(resumable);
        // A one-element array lets the anonymous listener set a flag that the waitFor lambda
        // reads.
        boolean[] done = {false};
        request.setListener(new TaskListenerAdapter() {
            @Override
            public void onSuccess(HttpRequest r, ServerResponse response)
            {
                done[0] = true;
            }

            @Override
            public void onError(HttpRequest r, int kind, int code, app.params.ParamMap params)
            {
                // An error callback becomes an AssertionError naming its kind and code.
                throw new AssertionError("download failed: " + kind + " " + code);
            }
        });
        // The queue reports acceptance; the test then waits up to 10 s for onSuccess.
        assertTrue(ProjectManager.getInstance().getRequestQueue().addRequest(request));
        assertTrue(GuideFixture.waitFor(() -> done[0], 10000));
    }

    @Test
    public void aResumableDownloadAsksFromThePartialFileAndAppends() throws Exception
    {
        GuideFixture.setUpDevice();
        List<String> bodies = new ArrayList<>();
        HttpServer http = fileServer(bodies);
        try
        {
            File file = File.createTempFile("guide", ".tmp");
            Files.write(file.toPath(), "0123456".getBytes(StandardCharsets.US_ASCII));
            download(http, file, true);
            // The body is the assertion message, so a failure shows what was sent.
            assertTrue(bodies.get(0), bodies.get(0).contains("posicion=7"));
            assertEquals(new String(PACKAGE, StandardCharsets.US_ASCII), Files.readString(file.toPath()));

            // not resumable: the partial file is dropped and the download starts over
            Files.write(file.toPath(), "XYZ".getBytes(StandardCharsets.US_ASCII));
            download(http, file, false);
            // The list keeps every body across both downloads, so index 1 is the second request.
            assertTrue(bodies.get(1), !bodies.get(1).contains("posicion"));
            assertEquals(new String(PACKAGE, StandardCharsets.US_ASCII), Files.readString(file.toPath()));
        }
        finally
        {
            // Stopping in finally frees the port even when an assertion fails; 0 means no wait for
            // open exchanges.
            http.stop(0);
        }
    }

    @Test
    public void aRequestCancelledWhileWaitingToRetryCanBeQueuedAgain() throws Exception
    {
        // a refused connection is retried a second later; cancelling meanwhile frees the request
        GuideFixture.setUpDevice();
        ServerConnection queue = ProjectManager.getInstance().getRequestQueue();
        HttpRequest request = new HttpRequest(1, 1, HttpRequest.buildParams(new String[]{"tipo", "downloadGuide", "codDescarga", "g1"}));
        // Nothing is expected to listen on port 1 of loopback, so the connection is refused.
        request.setUrl(new URL("http://127.0.0.1:1/bin"));
        AtomicInteger attempts = new AtomicInteger();
        request.setListener(new TaskListenerAdapter() {
            @Override
            public boolean shouldRetry(HttpRequest r)
            {
                // Counts each call so the test can wait for the first refused attempt.
                attempts.incrementAndGet();
                return false;
            }

            @Override
            public void onSuccess(HttpRequest r, ServerResponse response) {}

            @Override
            public void onError(HttpRequest r, int kind, int code, app.params.ParamMap params) {}
        });
        assertTrue(queue.addRequest(request));
        assertTrue(GuideFixture.waitFor(() -> attempts.get() == 1, 5000));
        GuideFixture.waitFor(() -> false, 300);     // the attempt is refused; its retry is a second away
        request.cancel();
        // The message names the failure case: a cancelled request the queue still holds is refused
        // on re-adding.
        assertTrue("the cancelled request is still held by the queue", queue.addRequest(request));
        // The re-queued request is cancelled again so it does not stay in the shared queue after
        // the test.
        request.cancel();
    }
}
