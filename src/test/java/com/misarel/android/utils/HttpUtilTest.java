/*
 * Runs HttpUtil against a local JDK HttpServer that starts before each test and stops after it.
 * Each context answers one case: /echo returns the method and request body, /empty gives 204 with
 * no body, /fail gives 500, /file sends 10000 zero bytes, /gzip sends a real gzip body, and
 * /badgzip puts a gzip header over plain bytes. The tests cover get and post results, download
 * progress and unzipping, removal of a failed download, return of pooled connections after
 * failures, and the URL builder and proxy properties.
 */
package com.misarel.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which is read back into base once the server
        // is running.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/echo", ex -> reply(ex, 200,
                (ex.getRequestMethod() + " " + IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/empty", ex -> reply(ex, 204, null));
        server.createContext("/fail", ex -> reply(ex, 500, "no".getBytes()));
        server.createContext("/file", ex -> reply(ex, 200, new byte[10000]));
        server.createContext("/gzip", ex -> {
            ex.getResponseHeaders().add("Content-Encoding", "gzip");
            java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write("unzipped body".getBytes(StandardCharsets.UTF_8));
            }
            reply(ex, 200, zipped.toByteArray());
        });
        server.createContext("/badgzip", ex -> {
            ex.getResponseHeaders().add("Content-Encoding", "gzip");
            reply(ex, 200, "not gzip".getBytes());
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        // A length of -1 tells HttpServer that no body follows, which a 204 needs; a length of 0
        // would mean a chunked body.
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getAndPostAnswerTheBodyOrFailOutside2xx() throws Exception {
        // The query string is not part of the body, so GET echoes only the method followed by an
        // empty body.
        assertEquals("GET ", HttpUtil.get(base + "/echo?x=1"));
        // Name-value pairs are sent form-encoded, so the space in "a b" arrives as a plus sign.
        assertEquals("POST name=a+b", HttpUtil.post(base + "/echo", new BasicNameValuePair("name", "a b")));
        assertEquals("POST raw", HttpUtil.post(base + "/echo", "raw".getBytes(StandardCharsets.UTF_8)));
        assertEquals("", HttpUtil.get(base + "/empty"));
        // Any status outside 2xx must raise IOException rather than return the error body.
        assertThrows(IOException.class, () -> HttpUtil.get(base + "/fail"));
        assertThrows(IOException.class, () -> HttpUtil.post(base + "/fail", new byte[1]));
    }

    @Test
    public void downloadReportsProgressUnzipsAndKeepsNoFileOnFailure() throws Exception {
        File dir = FileUtils.getTempDirectory();
        File plain = new File(dir, "plain.bin");
        long[] last = new long[2];
        // The last progress call carries the full count: 10000 of 10000 bytes.
        assertEquals(10000, HttpUtil.download(base + "/file", plain.getPath(), (cur, total) -> {
            last[0] = cur;
            last[1] = total;
        }));
        assertEquals(10000, plain.length());
        assertEquals(10000, last[0]);
        assertEquals(10000, last[1]);

        File zipped = new File(dir, "zipped.txt");
        // With unzipping on, the saved file holds the decompressed text and not the gzip bytes.
        HttpUtil.download(base + "/gzip", zipped.getPath(), true);
        assertEquals("unzipped body", FileUtils.readFileToString(zipped, "UTF-8"));

        File failed = new File(dir, "failed-" + System.nanoTime());
        assertThrows(IOException.class, () -> HttpUtil.download(base + "/fail", failed.getPath()));
        assertFalse(failed.exists());
    }

    @Test(timeout = 60000)
    public void failedRequestsGiveTheirPooledConnectionsBack() throws Exception {
        String path = new File(FileUtils.getTempDirectory(), "broken.txt").getPath();
        // Twenty-one rounds is one more than the per-host limit. If any failure path kept its
        // connection, the final get would wait for a free one and run into the 60-second timeout.
        for (int i = 0; i < 21; i++) { // the pool holds 20 connections to one host
            assertThrows(IOException.class, () -> HttpUtil.get(base + "/fail"));
            assertThrows(IOException.class, () -> HttpUtil.post(base + "/fail", new BasicNameValuePair("a", "b")));
            assertThrows(IOException.class, () -> HttpUtil.post(base + "/fail", new byte[1]));
            assertThrows(IOException.class, () -> HttpUtil.download(base + "/fail", path));
            assertThrows(IOException.class, () -> HttpUtil.download(base + "/badgzip", path, true));
        }
        assertEquals("GET ", HttpUtil.get(base + "/echo"));
    }

    @Test
    public void urlBuilderAndProxySettings() {
        // Values are form-encoded, so "a & b" becomes a+%26+b. A null value gives an empty one,
        // and with no parameters the URL gets no question mark.
        assertEquals("http://h/p?q=a+%26+b", new HttpUtil.URLBuilder("http://h/p").put("q", "a & b").toString());
        assertEquals("http://h/p?k=", new HttpUtil.URLBuilder("http://h/p").put("k", null).toString());
        assertEquals("http://h/p", new HttpUtil.URLBuilder("http://h/p").toString());

        HttpUtil.setProxy("proxy.local:3128");
        assertEquals("proxy.local", System.getProperty("http.proxyHost"));
        assertEquals("3128", System.getProperty("http.proxyPort"));
        // A value without a colon clears both proxy properties instead of setting only the host.
        HttpUtil.setProxy("no-port");
        assertNull(System.getProperty("http.proxyHost"));
        assertNull(System.getProperty("http.proxyPort"));
    }
}
