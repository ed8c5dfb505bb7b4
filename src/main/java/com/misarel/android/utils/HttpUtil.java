/*
 * Synchronous HTTP helpers built on one lazily created, pooled client. GET and POST return the
 * body as a string, and download streams a body into a file with optional gzip and progress
 * callbacks. The client reads its proxy from the http.proxyHost and http.proxyPort system
 * properties that setProxy writes, but only when the first request builds it, so setProxy must run
 * before that to take effect. Each request method treats 2xx as success and throws IOException for
 * other statuses after draining the body.
 */
package com.misarel.android.utils;

import android.util.Log;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpHost;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpStatus;
import ch.boye.httpclientandroidlib.HttpVersion;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.conn.params.ConnRoutePNames;
import ch.boye.httpclientandroidlib.entity.ByteArrayEntity;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.conn.PoolingClientConnectionManager;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.CoreProtocolPNames;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;
import ch.boye.httpclientandroidlib.params.HttpProtocolParams;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class HttpUtil {
    /**
     * Called after each chunk with the bytes written so far and the entity's Content-Length, which
     * is negative when the server sends none.
     */
    public static interface ProgressListener{
        public void update(long cur, long total);
    }
    public static class URLBuilder {
        private String baseUrl;
        /**
         * A HashMap, so parameters come out in no set order, and putting a key again replaces its
         * value.
         */
        private Map<String,String> params;
        public URLBuilder(String baseUrl){
            this.baseUrl = baseUrl;
            params = new HashMap<String,String>();
        }
        public URLBuilder put(Map<String,String> m){
            params.putAll(m);
            return this;
        }
        public URLBuilder put(String k,String v){
            params.put(k,v);
            return this;
        }
        public String toString(){
            StringBuilder sb = new StringBuilder();
            for(Map.Entry<String,String> e: params.entrySet()){
                // The key and '=' are appended before the null check, so a null value leaves "k="
                // in the query. Keys are not encoded; values are URL-encoded as UTF-8, so "x y"
                // becomes "x+y".
                if(sb.length() > 0) sb.append('&');
                sb.append(e.getKey());
                sb.append('=');
                String value = e.getValue();
                if (value == null) {
                    Log.d("URLBuilder", "Key " + e.getKey() + " in URLBuilder is null");
                    continue;
                }
                try {
                    sb.append(URLEncoder.encode(value, "UTF-8"));
                }
                catch(UnsupportedEncodingException uee){ }
            }
            // With no parameters the base URL comes back unchanged; otherwise the result is
            // base?k=v&k2=v2.
            return sb.length() > 0 ? (baseUrl + "?" + sb.toString()) : baseUrl;
        }
    }

    /**
     * volatile, so the double-checked locking below publishes a fully built client to other
     * threads.
     */
    private static volatile HttpClient client = null;

    private static HttpClient getHttpClient() {
        if (client == null) {
            synchronized (HttpUtil.class) {
                if (client == null) {
                    HttpParams params = new BasicHttpParams();
                    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                    HttpProtocolParams.setContentCharset(params,"UTF-8");
                    // Allows 30 s to connect and 60 s of read inactivity before a timeout.
                    HttpConnectionParams.setConnectionTimeout(params, 30000);
                    HttpConnectionParams.setSoTimeout(params, 60000);
                    HttpHost proxy = getProxy();
                    if (proxy != null) {
                        params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
                    }
                    PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager();
                    // Up to 100 connections in total and 20 to any one route, shared by every
                    // thread that calls these methods.
                    connectionManager.setMaxTotal(100);
                    connectionManager.setDefaultMaxPerRoute(20);
                    client = new DefaultHttpClient(connectionManager, params);

                }
            }
        }
        return client;
    }

    private static HttpHost getProxy() {
        String proxyhost = getProxyHost();
        int proxyport = getProxyPort();
        // A proxy is used only when both a host and a non-zero port are set.
        if (proxyhost.length() > 0 && proxyport != 0) {
            return new HttpHost(proxyhost, proxyport);
        } else {
            return null;
        }
    }

    private static final String HTTP_PROXY_HOST = "http.proxyHost";
    private static final String HTTP_PROXY_PORT = "http.proxyPort";


    private static String getProxyHost() {
        String host = System.getProperty(HTTP_PROXY_HOST);
        if (host == null) {
            return "";
        }
        return host;
    }

    private static int getProxyPort() {
        String portStr = System.getProperty(HTTP_PROXY_PORT);
        if (portStr != null && portStr.length() > 0) {
            // A non-numeric port throws NumberFormatException here.
            return Integer.parseInt(portStr);
        }
        return 0;
    }

    public static void setProxy(String host, int port) {
        System.setProperty(HTTP_PROXY_HOST, host);
        System.setProperty(HTTP_PROXY_PORT, String.valueOf(port));
    }

    public static void setProxy(String proxyAddress) {
        String[] arr = null;
        if (proxyAddress != null) {
            // "host:8080" splits into the host and port 8080. Null, a string without a colon or a
            // blank host clears both properties instead, and a non-numeric port throws
            // NumberFormatException.
            arr = proxyAddress.split(":");
        }
        if (arr != null && arr.length >= 2 && arr[0].trim().length() != 0) {
            setProxy(arr[0], Integer.parseInt(arr[1]));
        } else {
            System.clearProperty(HTTP_PROXY_HOST);
            System.clearProperty(HTTP_PROXY_PORT);
        }
        Log.d("HttpUtil", "Java proxy set to " + System.getProperty(HTTP_PROXY_HOST)
                + ":" + System.getProperty(HTTP_PROXY_PORT));
    }

    public static String get(String url) throws ClientProtocolException, IOException {
        HttpClient client = getHttpClient();
        HttpGet get = new HttpGet(url);

        // execute blocks the calling thread until the response headers arrive, within the client's
        // timeouts.
        HttpResponse resp = client.execute(get);
        int sc = resp.getStatusLine().getStatusCode();
        // 204 returns "" without reading a body; any other status outside 2xx throws once its body
        // is consumed.
        if (sc == HttpStatus.SC_NO_CONTENT) return "";
        if (sc < 200 || sc >= 300) {
            // The error body is read off, so the pooled connection goes back to the pool.
            EntityUtils.consume(resp.getEntity());
            throw new IOException("response code is " + sc);
        }
        HttpEntity entity = resp.getEntity();
        // EntityUtils uses the charset from the response's Content-Type and falls back to UTF-8
        // only when none is given.
        return EntityUtils.toString(entity,"UTF-8");
    }

    public static String post(String url, NameValuePair... params) throws ClientProtocolException, IOException {
        HttpClient client = getHttpClient();
        HttpParams httpParams = client.getParams();
        // The charset is set on the shared client's params, so it stays in effect for every later
        // request through that client.
        httpParams.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
        HttpPost post = new HttpPost(url);
        // The pairs are sent as an application/x-www-form-urlencoded body encoded in UTF-8.
        post.setEntity(new UrlEncodedFormEntity(Arrays.asList(params), "UTF-8"));

        HttpResponse resp = client.execute(post);
        int sc = resp.getStatusLine().getStatusCode();
        if (sc == HttpStatus.SC_NO_CONTENT) return "";
        if (sc < 200 || sc >= 300) {
            EntityUtils.consume(resp.getEntity());
            throw new IOException("response code is " + sc);
        }
        HttpEntity entity = resp.getEntity();
        return EntityUtils.toString(entity, "UTF-8");
    }

    public static String post(String url, byte[] body) throws ClientProtocolException, IOException{
        HttpClient client = getHttpClient();
        HttpParams httpParams = client.getParams();
        httpParams.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
        HttpPost post = new HttpPost(url);
        // The bytes are sent as given, with no encoding applied.
        post.setEntity(new ByteArrayEntity(body));

        HttpResponse resp = client.execute(post);
        int sc = resp.getStatusLine().getStatusCode();
        if (sc == HttpStatus.SC_NO_CONTENT) return "";
        if (sc < 200 || sc >= 300) {
            EntityUtils.consume(resp.getEntity());
            throw new IOException("response code is " + sc);
        }
        HttpEntity entity = resp.getEntity();
        return EntityUtils.toString(entity, "UTF-8");
    }

    /**
     * These overloads default gzip to false and progress to null.
     */
    public static long download(String url, String filename) throws IOException {
        return download(url, filename, false, null);
    }

    public static long download(String url, String filename, ProgressListener progress) throws IOException{
        return download(url,filename,false, progress);
    }
    public static long download(String url, String filename, boolean gzip) throws IOException{
        return download(url,filename,gzip,null);
    }

    public static long download(String url, String filename, boolean gzip, ProgressListener progress)
            throws IOException{
        HttpClient client = getHttpClient();
        HttpGet get = new HttpGet(url);
        // This only asks for gzip; the response header decides below whether the body is
        // decompressed.
        if (gzip) get.addHeader("Accept-Encoding","gzip");
        HttpResponse resp = client.execute(get);

        int sc = resp.getStatusLine().getStatusCode();
        if (sc < 200 || sc >= 300) {
            EntityUtils.consume(resp.getEntity());
            throw new IOException("Response status is " + sc + ", not correct");
        }
        // The file is created or truncated before the body is read, so an interrupted download
        // leaves a partial file at filename.
        FileOutputStream fos = new FileOutputStream(filename);
        try {
            HttpEntity entity = resp.getEntity();

            boolean isGzip = false;
            if (gzip) {
                Header contentEncoding = resp.getFirstHeader("Content-Encoding");
                if (contentEncoding != null) {
                    String encoding = contentEncoding.getValue();
                    if (encoding.equalsIgnoreCase("gzip"))
                        isGzip = true;
                }
            }
            // The gzip path writes decompressed bytes and never calls the progress listener.
            if (isGzip) {
                InputStream is = entity.getContent();
                GZIPInputStream zis = new GZIPInputStream(is);
                byte[] buf = new byte[4096];
                int len = 0;
                while((len = zis.read(buf)) > 0){
                    fos.write(buf, 0, len);
                }

                zis.close();
                is.close();
            }

            if(!isGzip){
                InputStream is = entity.getContent();
                byte[] buf = new byte[4096];
                int n = 0;
                long received = 0;
                while (true) {
                    n = is.read(buf);
                    if (n == -1)
                        break;


                    fos.write(buf, 0, n);
                    received += n;
                    if (progress != null) {
                        // total is read from the entity on each call; for example, the first full
                        // buffer reports 4096 of 10000.
                        progress.update(received, entity.getContentLength());
                    }
                }
                is.close();
            }
            // sync forces the written bytes to the storage device before the stream is closed.
            fos.getFD().sync();
        } catch (IOException e) {
            // A failed read aborts the request, which closes the response stream and releases the
            // pooled connection without reading the rest of the body.
            get.abort();
            throw e;
        } finally {
            fos.close();
        }
        // Returns the Content-Length header value, not the bytes written. It is negative when the
        // server sent none, and it is the compressed length when the body was gzip.
        return resp.getEntity().getContentLength();
    }
}
