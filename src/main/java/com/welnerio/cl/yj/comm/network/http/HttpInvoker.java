/*
 * Wraps HttpURLConnection to send form or JSON bodies with POST and PUT, issue GET and DELETE,
 * upload one file as multipart form data, stream a download into a file and fetch a bitmap. Every
 * request method except getBitmap opens its own connection, through an HTTP proxy when the
 * http.proxyHost and http.proxyPort system properties are both set. Each instance holds a cookie
 * and a user agent: post, put, get and delete send both, and those four plus upload replace the
 * cookie with any Set-Cookie value of a 200 reply. Only status 200 counts as success: the text
 * methods throw HttpException for any other code, and download returns false.
 */
package com.welnerio.cl.yj.comm.network.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.welnerio.cl.yj.log.AppLogger;
import com.welnerio.cl.yj.util.FileUtil;
import com.welnerio.cl.yj.util.StringUtil;
import com.welnerio.cl.yj.util.UAGenerator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public final class HttpInvoker {

    /**
     * Timeouts in milliseconds: upload allows 15 s to connect and 5 min between reads, download
     * allows 15 s and 60 s, and post, put, get and delete allow 10 s for each.
     */
    private static final int UPLOAD_CONNECT_TIMEOUT = 15000;
    private static final int UPLOAD_READ_TIMEOUT = 300000;
    private static final int DOWNLOAD_CONNECT_TIMEOUT = 15000;
    private static final int DOWNLOAD_READ_TIMEOUT = 60000;
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 10000;

    /**
     * Holds the last non-empty Set-Cookie value from a 200 reply and is sent back as the Cookie
     * header by post, put, get and delete. It is null until such a reply arrives, and it holds the
     * single header value that getHeaderField returns.
     */
    private String cookie;
    private String userAgent;

    /**
     * Each trust manager passes every call straight to the platform's default X509TrustManager, so
     * certificate checks give the system's result. Each call looks that manager up again through
     * platformTrustManager.
     */
    private TrustManager[] platformTrustManagers = new TrustManager[]{new X509TrustManager() {
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            return platformTrustManager().getAcceptedIssuers();
        }

        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            platformTrustManager().checkClientTrusted(certs, authType);
        }

        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            platformTrustManager().checkServerTrusted(certs, authType);
        }


    }};

    /**
     * Builds a TrustManagerFactory for the default algorithm and initialises it with a null
     * KeyStore, so it uses the system's trusted certificates. It then returns the first
     * X509TrustManager in the factory. A security error is rethrown as IllegalStateException, as
     * is a factory that holds no X509TrustManager.
     */
    private static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available.");
    }

    /**
     * Defers to HttpsURLConnection's default verifier, so a hostname passes exactly when it would
     * on an unmodified connection.
     */
    public class PlatformHostNameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }

    }

    /**
     * Builds the user agent through UAGenerator from a built-in default app name and version
     * "1.0".
     */
    public HttpInvoker() {
        setUserAgent(UAGenerator.generate("Welnerio Android", "1.0"));
    }

    /**
     * Builds the user agent through UAGenerator from the given app name and version. Later
     * requests send it as User-Agent.
     */
    public HttpInvoker(String appName, String version) {
        setUserAgent(UAGenerator.generate(appName, version));
    }

    /**
     * Joins entries as key=value with '&', in the map's iteration order. Null values become empty,
     * and keys and values are URL-encoded as UTF-8. For example, {a=1, b=null} gives "a=1&b=", and
     * an empty map gives "".
     */
    public static String convert(Map<String, Object> map) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        Set<String> keys = map.keySet();
        int i = 0;
        for (String key : keys) {

            if (i > 0) sb.append("&");
            String value = "";

            Object val = map.get(key);
            if (val != null) {
                value = val + "";
            }

            sb.append(URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8"));

            i++;

        }
        return sb.toString();
    }

    /**
     * Returns null when either system property is null or empty, and callers then connect
     * directly. A port that is not a decimal integer makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static Proxy getProxy() {
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        if (TextUtils.isEmpty(host)
                || TextUtils.isEmpty(port)) {
            return null;
        }
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.valueOf(port)));

    }

    /**
     * Builds an 11-character multipart boundary from the clock. For i from 1 to 11 it takes now =
     * currentTimeMillis() + i and picks a branch by now % 3. When that is 0, it appends the low 16
     * bits of now modulo 9 as one digit from 0 to 8. When it is 1, it appends an uppercase letter
     * from now % 26. Otherwise it appends a lowercase letter. For example, now % 3 == 1 with now %
     * 26 == 2 appends 'C'.
     */
    public static String getBoundry() {
        StringBuffer bu = new StringBuffer();
        for (int i = 1; i < 12; i++) {
            long now = System.currentTimeMillis() + i;
            long m = now % 3;
            if (m == 0) {
                bu.append(((char) now) % 9);
            } else if (m == 1) {
                bu.append((char) (now % 26 + 65));
            } else {
                bu.append((char) (now % 26 + 97));
            }
        }
        return bu.toString();
    }

    public String getCookie() {
        return cookie;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Sends data, encoded as UTF-8, as the body of a POST with the given Content-Type, and returns
     * the response body of a 200 reply. Response lines are joined with their line breaks dropped,
     * so a body "a\nb" gives "ab". The bytes are decoded with the platform's default charset.
     */
    public String post(String requestUrl, String contentType,
                       String data) throws IOException, HttpException {

        HttpURLConnection connection = null;
        InputStream in = null;
        BufferedReader reader = null;

        // Encoding happens before any connection is opened, so a null data throws
        // NullPointerException before any network work.
        byte[] buffer = data.getBytes("UTF-8");

        URL url = new URL(requestUrl);
        Proxy proxy = HttpInvoker.getProxy();
        if (proxy != null) {
            connection = (HttpURLConnection) url.openConnection(proxy);
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);

        // A null or empty cookie sends no Cookie header.
        if (cookie != null && !cookie.equals("")) {
            connection.setRequestProperty("Cookie", cookie);
        }
        connection.setRequestProperty("Content-Type", contentType);
        connection.setRequestProperty("User-Agent", userAgent);

        connection.setUseCaches(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        // Redirects are not followed, so a 3xx reply lands in the non-200 branch and throws
        // HttpException.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Charset", "UTF-8");
        connection.setRequestProperty("Accept-Encoding", "gzip, deflate");

        connection.connect();

        // The body must be written after connect and before getResponseCode, because
        // getResponseCode completes the request and waits for the status line.
        OutputStream out = connection.getOutputStream();
        DataOutputStream outputStream = new DataOutputStream(out);
        outputStream.write(buffer);
        outputStream.flush();
        outputStream.close();

        int code = connection.getResponseCode();
        String msg = connection.getResponseMessage();

        if (code == HttpURLConnection.HTTP_OK) {

            // Only a non-empty Set-Cookie replaces the stored cookie. A 200 reply without one
            // keeps the previous value.
            String newCookie = connection.getHeaderField("Set-Cookie");
            if (StringUtil.isNotNullOrEmpty(newCookie)) {
                cookie = newCookie;
            }

            in = connection.getInputStream();
            String encoding = connection.getContentEncoding();
            // Only a Content-Encoding of exactly "gzip" is unwrapped. Any other value, including
            // deflate, is read as it arrives.
            if (encoding != null && !"".equals(encoding) && encoding.equals("gzip")) {
                in = new GZIPInputStream(in);
            }

            reader = new BufferedReader(new InputStreamReader(in));
            StringBuffer resultBuffer = new StringBuffer();
            String tempDataStr = reader.readLine();

            while (tempDataStr != null) {
                resultBuffer.append(tempDataStr);
                tempDataStr = reader.readLine();
            }

            reader.close();
            in.close();
            connection.disconnect();
            return resultBuffer.toString();
        } else {
            connection.disconnect();
            // Carries the status code and the reason phrase, which were read before disconnecting.
            throw new HttpException(code, msg);
        }

    }

    /**
     * Sends the map as an application/x-www-form-urlencoded body built by convert. Keys and values
     * are URL-encoded as UTF-8.
     */
    public String post(String requestUrl, Map<String, Object> reqParams
    ) throws IOException, HttpException {
        return post(requestUrl, "application/x-www-form-urlencoded;charset=utf-8", convert(reqParams));
    }

    /**
     * Sends the JSON object's toString text with Content-Type text/json.
     */
    public String post(String requestUrl, JSONObject reqParams
    ) throws IOException, HttpException {
        return post(requestUrl, "text/json;charset=utf-8", reqParams.toString());
    }

    /**
     * Does the same request and response handling as the String post, but with method PUT.
     */
    public String put(String requestUrl, String contentType,
                      String data) throws IOException, HttpException {

        HttpURLConnection connection = null;
        InputStream in = null;
        BufferedReader reader = null;


        byte[] buffer = data.getBytes("UTF-8");


        URL url = new URL(requestUrl);
        Proxy proxy = HttpInvoker.getProxy();
        if (proxy != null) {
            connection = (HttpURLConnection) url.openConnection(proxy);
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }
        // The setConnectTimeout call further down overrides this one, so the connect timeout in
        // effect is CONNECT_TIMEOUT.
        connection.setConnectTimeout(30 * 1000);
        connection.setRequestMethod("PUT");
        connection.setDoInput(true);
        connection.setDoOutput(true);

        if (cookie != null && !cookie.equals("")) {
            connection.setRequestProperty("Cookie", cookie);
        }
        connection.setRequestProperty("Content-Type", contentType);
        connection.setRequestProperty("User-Agent", userAgent);

        connection.setUseCaches(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Charset", "UTF-8");
        connection.setRequestProperty("Accept-Encoding", "gzip, deflate");

        connection.connect();

        OutputStream out = connection.getOutputStream();
        DataOutputStream outputStream = new DataOutputStream(out);
        outputStream.write(buffer);
        outputStream.flush();
        outputStream.close();

        int code = connection.getResponseCode();
        String msg = connection.getResponseMessage();

        if (code == HttpURLConnection.HTTP_OK) {

            String newCookie = connection.getHeaderField("Set-Cookie");
            if (StringUtil.isNotNullOrEmpty(newCookie)) {
                cookie = newCookie;
            }

            in = connection.getInputStream();
            String encoding = connection.getContentEncoding();
            if (encoding != null && !"".equals(encoding) && encoding.equals("gzip")) {
                in = new GZIPInputStream(in);
            }

            reader = new BufferedReader(new InputStreamReader(in));
            StringBuffer resultBuffer = new StringBuffer();
            String tempDataStr = reader.readLine();

            while (tempDataStr != null) {
                resultBuffer.append(tempDataStr);
                tempDataStr = reader.readLine();
            }

            reader.close();
            in.close();
            connection.disconnect();
            return resultBuffer.toString();
        } else {
            connection.disconnect();
            throw new HttpException(code, msg);
        }

    }

    /**
     * Sends the map as a form-urlencoded PUT body built by convert.
     */
    public String put(String requestUrl, Map<String, Object> reqParams
    ) throws IOException, HttpException {
        return put(requestUrl, "application/x-www-form-urlencoded;charset=utf-8", convert(reqParams));
    }

    /**
     * Sends the JSON object's text as a PUT body with Content-Type text/json.
     */
    public String put(String requestUrl, JSONObject reqParams
    ) throws IOException, HttpException {
        return put(requestUrl, "text/json;charset=utf-8", reqParams.toString());
    }

    /**
     * Sends a DELETE with no body, carrying the stored cookie and the user agent. It returns the
     * response body of a 200 reply with line breaks dropped, and any other status throws
     * HttpException.
     */
    public String delete(String requestUrl) throws IOException, HttpException {
        HttpURLConnection connection = null;
        InputStream in = null;
        BufferedReader reader = null;

        URL url = new URL(requestUrl);
        Proxy proxy = HttpInvoker.getProxy();
        if (proxy != null) {
            connection = (HttpURLConnection) url.openConnection(proxy);
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }

        connection.setRequestMethod("DELETE");
        connection.setDoInput(true);
        connection.setDoOutput(false);
        if (cookie != null && !cookie.equals("")) {
            connection.setRequestProperty("Cookie", cookie);
        }
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setUseCaches(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Charset", "UTF-8");
        connection.setRequestProperty("Accept-Encoding", "gzip, deflate");

        connection.connect();

        int code = connection.getResponseCode();
        String msg = connection.getResponseMessage();

        if (code == HttpURLConnection.HTTP_OK) {

            String newCookie = connection.getHeaderField("Set-Cookie");
            if (StringUtil.isNotNullOrEmpty(newCookie)) {
                cookie = newCookie;
            }

            in = connection.getInputStream();
            String encoding = connection.getContentEncoding();
            if (encoding != null && !"".equals(encoding) && encoding.equals("gzip")) {
                in = new GZIPInputStream(in);
            }

            reader = new BufferedReader(new InputStreamReader(in));
            StringBuffer resultBuffer = new StringBuffer();
            String tempDataStr = reader.readLine();

            while (tempDataStr != null) {
                resultBuffer.append(tempDataStr);
                tempDataStr = reader.readLine();
            }

            // Closing the reader also closes the response stream it wraps, so in needs no separate
            // close.
            reader.close();
            connection.disconnect();
            return resultBuffer.toString();
        } else {
            connection.disconnect();
            throw new HttpException(code, msg);
        }
    }

    /**
     * Sends a GET with the stored cookie and the user agent, without following redirects. It
     * returns the body of a 200 reply with line breaks dropped, and any other status throws
     * HttpException.
     */
    public String get(String requestUrl) throws IOException, HttpException {
        HttpURLConnection connection = null;
        InputStream in = null;
        BufferedReader reader = null;

        URL url = new URL(requestUrl);

        Proxy proxy = HttpInvoker.getProxy();
        if (proxy != null) {
            connection = (HttpURLConnection) url.openConnection(proxy);
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.setDoOutput(false);
        if (cookie != null && !cookie.equals("")) {
            connection.setRequestProperty("Cookie", cookie);
        }
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setUseCaches(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Charset", "UTF-8");
        connection.setRequestProperty("Accept-Encoding", "gzip, deflate");

        connection.connect();

        int code = connection.getResponseCode();
        String msg = connection.getResponseMessage();

        if (code == HttpURLConnection.HTTP_OK) {

            // A Set-Cookie on a GET reply replaces the cookie that later post, put, get and delete
            // calls send.
            String newCookie = connection.getHeaderField("Set-Cookie");
            if (StringUtil.isNotNullOrEmpty(newCookie)) {
                cookie = newCookie;
            }

            in = connection.getInputStream();
            String encoding = connection.getContentEncoding();
            if (encoding != null && !"".equals(encoding) && encoding.equals("gzip")) {
                in = new GZIPInputStream(in);
            }

            reader = new BufferedReader(new InputStreamReader(in));
            StringBuffer resultBuffer = new StringBuffer();
            String tempDataStr = reader.readLine();

            while (tempDataStr != null) {
                resultBuffer.append(tempDataStr);
                tempDataStr = reader.readLine();
            }
            reader.close();
            connection.disconnect();
            return resultBuffer.toString();
        } else {
            connection.disconnect();
            throw new HttpException(code, msg);
        }
    }

    /**
     * POSTs one file as multipart/form-data: the text parts and file-part headers from
     * getBoundaryMessage, then the file bytes, then the closing tail. Content-Length is fixed in
     * advance, so the file must not change size between measuring it and copying it. No Cookie or
     * User-Agent header is sent, but a Set-Cookie on a 200 reply still replaces the stored cookie.
     * The method returns the response body with line breaks dropped, and other codes throw
     * HttpException.
     */
    public String upload(String uploadUrl, Map<String, Object> reqParams,
                         String filePath, String fileField, UploadListener listener) throws HttpException, IOException {
        HttpURLConnection conn = null;
        OutputStream output = null;//回写的数据流
        InputStream input = null;
        FileInputStream fileInput = null;


        // 填充POST实体
        String boundary = getBoundry();
        byte[] tail = null;
        String body = "";
        int all_body = 0;
        try {

            tail = ("\r\n--" + boundary + "--" + "\r\n").getBytes("UTF-8");
            // FileUtil supplies the MIME type for this path, which becomes the file part's
            // Content-Type header.
            String mime = FileUtil.getMimeType(filePath);

            body = getBoundaryMessage(boundary, reqParams, fileField, new File(filePath).getName(), mime);
            // Must equal the exact number of bytes written below: the header text, plus the file
            // size, plus the closing tail twice. With an 11-character boundary the tail "\r\n--" +
            // boundary + "--\r\n" is 19 bytes, so 38 bytes are added.
            all_body = body.getBytes("UTF-8").length + (int) new File(filePath).length() + tail.length * 2;

        } catch (UnsupportedEncodingException uee) {
            // Content length stays 0.
        }


        String contentLength = Integer.toString(all_body);// HTTP Header

        URL url = new URL(uploadUrl);
        Proxy proxy = HttpInvoker.getProxy();
        if (proxy != null) {
            conn = (HttpURLConnection) url.openConnection(proxy);
        } else {
            conn = (HttpURLConnection) url.openConnection();
        }

        conn.setConnectTimeout(UPLOAD_CONNECT_TIMEOUT);
        conn.setReadTimeout(UPLOAD_READ_TIMEOUT);
        conn.setDoInput(true); // Allow Inputs
        conn.setDoOutput(true); // Allow Outputs
        conn.setRequestMethod("POST");
        conn.setUseCaches(false); // Don't use a cached Copy
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Charset", "UTF-8");

        conn.setRequestProperty("Content-type", "multipart/form-data;boundary=" + boundary); // for Binary
        conn.setRequestProperty("Content-Length", contentLength);
        // With a fixed length the body streams out without being buffered in memory. Writing a
        // different number of bytes than all_body makes the connection fail with IOException.
        conn.setFixedLengthStreamingMode(all_body);

        conn.connect();

        output = new BufferedOutputStream(conn.getOutputStream());
        output.write(body.getBytes("UTF-8"));
        // Logs only the byte count of the multipart header text.
        AppLogger.i("" + body.getBytes("UTF-8").length);
        //写文件内容
        long totalLen = 0;
        fileInput = new FileInputStream(new File(filePath));
        // Copies the file in chunks of at most 1024 bytes, sized by what available() reports. An
        // empty file gives a zero-length buffer and a first read of 0, so the loop never runs and
        // only the headers and tails are sent.
        int bufLen = Math.min(fileInput.available(), 1024);
        byte[] buffer = new byte[bufLen];
        Thread thread = Thread.currentThread();
        int bytesRead = fileInput.read(buffer, 0, bufLen);
        while (bytesRead > 0) {
            // Interrupting the calling thread aborts the upload with IOException; the file at
            // filePath is kept.
            if (thread.isInterrupted()) {
                conn.disconnect();
                fileInput.close();
                throw new IOException();
            }

            output.write(buffer, 0, bufLen);
            totalLen += bytesRead;
            bufLen = Math.min(fileInput.available(), 1024);
            bytesRead = fileInput.read(buffer, 0, bufLen);

            // Flushes only when the running total is a multiple of 50. With full 1024-byte chunks
            // that happens every 25 chunks, since 25 × 1024 = 25600 is the first such total.
            if (totalLen % 50 == 0) {
                output.flush();
            }
            // transferred receives the cumulative byte count after each chunk, for example 2048
            // after two full chunks.
            if (listener != null) {
                listener.transferred(totalLen);
            }
        }


        output.write(tail);
        output.write(tail);
        output.flush();
        output.close();
        // Called once the whole body has been written, just before blocking on getResponseCode.
        if (listener != null) {
            listener.waitServerResponse();
        }

        int code = conn.getResponseCode();

        fileInput.close();

        if (code == HttpURLConnection.HTTP_OK) {

            String newCookie = conn.getHeaderField("Set-Cookie");
            if (StringUtil.isNotNullOrEmpty(newCookie)) {
                this.cookie = newCookie;
            }

            input = conn.getInputStream();
            String encoding = conn.getContentEncoding();
            if (encoding != null && !"".equals(encoding)
                    && encoding.equals("gzip")) {
                input = new GZIPInputStream(input);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            StringBuffer resultBuffer = new StringBuffer();

            String tempDataStr = reader.readLine();
            while (tempDataStr != null) {
                resultBuffer.append(tempDataStr);
                tempDataStr = reader.readLine();
            }
            reader.close();
            conn.disconnect();
            return resultBuffer.toString();

        } else {
            conn.disconnect();
            throw new HttpException(conn.getResponseCode(), conn.getResponseMessage());
        }
    }

    /**
     * GETs downloadUrl into the file at filePath, which FileUtil creates first. The method returns
     * true once the whole body is written, or false on any non-200 status, and in that case the
     * created file stays in place. No Cookie or User-Agent header is sent, and the stored cookie
     * is not updated. The finally block closes the file stream and disconnects on every exit,
     * including the false return and any exception.
     */
    public boolean download(
            String downloadUrl, String filePath, DownloadListener listener) throws IOException, HttpException {

        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        InputStream input = null;
        HttpURLConnection conn = null;

        // Check File
        File file = FileUtil.createNewFileInSDCard(filePath);
        // A null from FileUtil means the path cannot be created, so nothing is requested.
        if (file == null) {
            throw new IOException("Path can not be written.");
        }

        try {

            URL url = new URL(downloadUrl);

            Proxy proxy = HttpInvoker.getProxy();
            if (proxy != null) {
                conn = (HttpURLConnection) url.openConnection(proxy);
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setConnectTimeout(DOWNLOAD_CONNECT_TIMEOUT);
            conn.setReadTimeout(DOWNLOAD_READ_TIMEOUT);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.connect();

            int statusCode = conn.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                return false;
            }

            // getContentLength returns -1 when the server sends no length, and the loop then
            // reports no progress.
            int fileSize = conn.getContentLength();//根据响应获取文件大小

            bos = new BufferedOutputStream(new FileOutputStream(file));

            input = conn.getInputStream();
            String encoding = conn.getContentEncoding();
            if (encoding != null && !"".equals(encoding)
                    && encoding.equals("gzip")) {
                input = new GZIPInputStream(input);
            }

            bis = new BufferedInputStream(input);
            Thread thread = Thread.currentThread();
            int bytesRead = 0;
            int bufferCount = 1444;
            byte[] buffer = new byte[bufferCount];
            int offset = 0;
            // offset is the running count of bytes written. For example, two reads of 1444 bytes
            // from a 10000-byte body call progress(2888, 10000).
            while ((bytesRead = bis.read(buffer)) != -1) {
                if (thread.isInterrupted()) {
                    // Delete file if thread is interrupted.
                    file.delete();
                    // The partial file has already been deleted at this point, and bos is closed
                    // afterwards in finally.
                    throw new InterruptedIOException();
                }

                offset += bytesRead;
                bos.write(buffer, 0, bytesRead);

                if (listener != null && fileSize > 0) {
                    listener.progress(offset, fileSize);
                }
            }

            // completed runs only after the stream reaches end of data without interruption.
            if (listener != null) {
                listener.completed();
            }
        } finally {

            if (bos != null) {
                bos.close();
            }

            if (conn != null) {
                conn.disconnect();
            }
        }
        return true;
    }

    /**
     * Fetches uri and decodes the body with BitmapFactory. It returns null for a malformed URL,
     * for any IOException, or when the data cannot be decoded. Unlike the other requests it uses
     * no proxy, timeouts, cookie or user agent.
     */
    public Bitmap getBitmap(String uri) {
        URL url;
        try {
            url = new URL(uri);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        InputStream is = null;
        Bitmap bm = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            is = conn.getInputStream();
            bm = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * Builds the multipart text that comes before the file bytes: an opening boundary line, then
     * one form-data part per map entry followed by a boundary line, then the file part's
     * Content-Disposition and Content-Type headers ending in a blank line. For boundary X, params
     * {a=1}, field f, name p.png and type image/png, it yields the lines "--X",
     * "Content-Disposition: form-data; name=\"a\"", a blank line, "1" and "--X", then the headers
     * for the f part. Every line ends in CRLF.
     */
    public String getBoundaryMessage(String boundary, Map<String, Object> params, String fileField, String fileName, String fileType) {

        StringBuffer res = new StringBuffer("--").append(boundary).append("\r\n");

        for (String key : params.keySet()) {
            // Values are cast to String, so any non-String value throws ClassCastException.
            String value = (String) params.get(key);
            res.append("Content-Disposition: form-data; name=\"").append(key).append("\"").append("\r\n").append("\r\n").append(value).append("\r\n").append("--").append(boundary).append("\r\n");
        }

        res.append("Content-Disposition: form-data; name=\"").append(fileField).append("\"; filename=\"").append(fileName).append("\"\r\n").append("Content-Type: ").append(fileType).append("\r\n\r\n");

        return res.toString();
    }

    /**
     * download calls these synchronously on its own thread: progress after each chunk, with the
     * bytes written so far and the Content-Length, and completed after the last chunk.
     */
    public interface DownloadListener {
        public void cancel();

        public void progress(int bytesRead, int fileSize);

        public void completed();
    }

    /**
     * upload calls these synchronously on its own thread: transferred after each chunk with the
     * running byte count, and waitServerResponse once the body has been sent.
     */
    public interface UploadListener {
        public void completed();

        public void transferred(long totalLen);

        public void waitServerResponse();
    }


}
