package com.misarel.gsp.android.dc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.InflaterInputStream;

/**
 * HTTP calls of the data-collection agent.
 */
public class DataHelper {

    /**
     * POSTs an empty body with the given headers and returns the answer as UTF-8, inflating it
     * when the server sent it deflate-encoded. Throws on a failed request or a status outside 2xx.
     */
    public static String respFromPostDeflate(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Accept-Encoding", "deflate");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            conn.setDoOutput(true);
            conn.getOutputStream().close();
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("POST " + url + " answered " + status);
            }
            InputStream in = conn.getInputStream();
            if ("deflate".equalsIgnoreCase(conn.getContentEncoding())) {
                in = new InflaterInputStream(in);
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
