/*
 * Sends one HTTP POST whose body is a prepared byte array, and offers static helpers that build
 * URL-encoded or multipart bodies. A caller configures an instance with setURL, a content-type
 * setter, setPostContent and optionally setCookies, then calls send, which opens the connection
 * through createHttpURLConnection, writes the body and records timing. The response getters and
 * disconnect then act on the connection that send stored. The cookie string is static, so every
 * instance sends whatever setCookies last stored. postExample runs this whole sequence and ends
 * with disconnect in a finally block.
 */
package com.evreza.io.net;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;

import com.evreza.debug.LogManager;
import com.evreza.likoda.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map.Entry;

import javax.net.ssl.HttpsURLConnection;

public class HttpPostTool {

    /**
     * Static, so each constructor call replaces the logger that every instance uses; its level is
     * 1 when logging is on and 0 otherwise.
     */
    private static LogManager LOG = null;
    private boolean isShowLog = false;
    private Context context = null;

    private long startTime, endTime;

    public static final String BOUNDARY = "===========================";
    public static final String HYPHENS = "--";
    public static final String CRLF = "\r\n";
    public final static String charset = "UTF-8";
    /**
     * Static and shared by all instances; send passes it to createHttpURLConnection, which adds a
     * cookie header only when it is non-null.
     */
    public static String cookie;

    private URL url = null;
    private HttpURLConnection httpURLConn = null;
    private HttpsURLConnection httpsURLConn = null;
    /**
     * Used for both the connect and the read timeout, 30 seconds in milliseconds.
     */
    private int timeOutValue = 30 * 1000;

    private String contentType = null;
    /**
     * Written unchanged by send, so it must be set through setPostContent before send is called.
     */
    private byte[] postByteContent = null;

    public HttpPostTool() {
        isShowLog = false;
        initLogManager();
    }

    public HttpPostTool(boolean isShowLog) {
        this.isShowLog = isShowLog;
        initLogManager();
    }

    public HttpPostTool(Context context) {
        this.context = context;
        // The string resource is parsed as an integer and any value above zero turns logging on; a
        // non-numeric value makes parseInt throw NumberFormatException.
        if (Integer.parseInt(this.context.getString(R.string.HttpTool_DEBUG_LOG)) > 0) {
            isShowLog = true;
        } else {
            isShowLog = false;
        }

        initLogManager();
    }

    private void initLogManager() {
        String className = this.getClass().getSimpleName();
        // initLogManager must run after isShowLog is assigned, because the log level is read from
        // it here.
        int logLevel = isShowLog ? 1 : 0;
        LOG = new LogManager(logLevel, "MyLog: " + className);
    }

    public static boolean postExample(String u, String c) {
        // Builds a multipart request from the string c, sends it and logs the status line. It
        // returns true only for status 200, after logging the response body; otherwise it logs the
        // error body when the server gave one. An IOException is printed and yields false, and the
        // connection is disconnected on every path.
        HttpPostTool hpt = new HttpPostTool();
        hpt.setURL(u);
        hpt.setContentType_multipart();
        hpt.setPostContent(c);
        try {
            hpt.send();
            int responseCode = hpt.getResponseCode();
            Log.i("postExample", "response: \n" + responseCode + " " + hpt.getResponseMessage());
            if (responseCode == 200) {
                Log.i("postExample",
                        "!!!!!!!!!\u00ef\u00bf\u00bdW\u00ef\u00bf\u00bd\u00c7\u00a6\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd!!!!!!!!!");
                Log.i("postExample", read(hpt.getInputStream()));
                return true;
            } else {
                Log.e("postExample",
                        "!!!!!!!!!\u00ef\u00bf\u00bdW\u00ef\u00bf\u00bd\u00c7\u00a5\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd!!!!!!!!!");
                InputStream errorStream = hpt.getErrorStream();
                if (errorStream != null) {
                    Log.e("postExample", read(errorStream));
                }
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            hpt.disconnect();
        }

        return false;
    }

    // =========================================//
    // Configuration//
    // =========================================//

    public void setURL(String str) {
        // A malformed string is logged and the previously stored URL is kept unchanged.
        try {
            setURL(new URL(str));
        } catch (MalformedURLException e) {
            LOG.e(e);
        }
    }

    public void setURL(URL url) {
        this.url = url;
    }

    public void setContentType_application() {
        this.contentType = "application/x-www-form-urlencoded";
    }

    public void setContentType_multipart() {
        // The header and the part delimiters built by createBoundaryContent and
        // createEndBoundaryContent must use the same BOUNDARY, or the server cannot split the
        // parts.
        this.contentType = "multipart/form-data;" + "boundary=" + BOUNDARY;
    }

    public void setCookies(String url) {
        try {
            // Looks up cookies for the host of the given URL; on a malformed URL the shared cookie
            // is set to null, so no cookie header is sent.
            cookie = getCookieFromAppCookieManager(url);
        } catch (MalformedURLException e) {
            cookie = null;
            e.printStackTrace();
        }
    }

    public String getCookies() {
        return cookie;
    }

    public void setPostContent(String c) {
        LOG.d("setPostContent(String content)");
        // getBytes encodes with the platform default charset, not the charset constant.
        this.postByteContent = c.getBytes();
        LOG.i("postContent: \n" + new String(this.postByteContent));
    }

    public void setPostContent(byte[] c) {
        LOG.d("setPostContent(byte[] content)");
        this.postByteContent = c;
        LOG.i("postContent: \n" + new String(this.postByteContent));
    }

    public void send() throws IOException {
        LOG.d("send()");
        // The connection is built and connected before the output stream is opened, and the stream
        // is closed in finally even when the write fails. endTime is set only when every step
        // succeeds, so after an exception getExpendTime uses the earlier endTime value.
        startTime = System.currentTimeMillis();
        httpURLConn = createHttpURLConnection(url, timeOutValue,
                timeOutValue,
                contentType, cookie);
        httpURLConn.connect();
        OutputStream out = httpURLConn.getOutputStream();
        try {
            out.write(postByteContent);
            out.flush();
        } finally {
            out.close();
        }
        endTime = System.currentTimeMillis();
    }

    public String getExpendTime() {
        // Splits elapsed milliseconds into h:mm:ss:ms; for 3723456 ms, seconds is 3723, minutes
        // 62, hours 1, then the remainders 456, 3 and 2 format as 1:02:03:0456.
        long milliseconds = endTime - startTime;
        long seconds = milliseconds / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        milliseconds %= 1000;
        seconds %= 60;
        minutes %= 60;
        return String.format(Locale.US, "%d:%02d:%02d:%04d", hours, minutes, seconds,
                milliseconds);
    }

    // =========================================//
    // Get Response and Disconnect//
    // =========================================//

    public int getResponseCode() throws IOException {
        // The response getters use the connection stored by send, so they need send to have run
        // first while httpURLConn is still non-null.
        return httpURLConn.getResponseCode();
    }

    public String getResponseMessage() throws IOException {
        return httpURLConn.getResponseMessage();
    }

    public InputStream getInputStream() throws IOException {
        return httpURLConn.getInputStream();
    }

    public InputStream getErrorStream() {
        return httpURLConn.getErrorStream();
    }

    public void disconnect() {
        // The null check lets disconnect be called before send without throwing.
        if (httpURLConn != null) {
            httpURLConn.disconnect();
        }
    }

    // =========================================//
    // Static Methods//
    // =========================================//

    public static byte[] createContent_application(HashMap<String, String> paramsMap) {
        // Joins each entry as key=value with both sides URL-encoded in UTF-8; index counts entries
        // so an ampersand follows every entry but the last. For a map holding a to "x y" the
        // result is a=x+y. Order follows HashMap iteration. A null map returns null and an empty
        // map returns an empty array.
        StringBuffer xmlPostContent = new StringBuffer();
        if (paramsMap != null) {
            int index = 0;
            for (Iterator<Entry<String, String>> it = paramsMap.entrySet().iterator(); it
                    .hasNext(); ) {
                Entry<String, String> entry = it.next();
                try {
                    xmlPostContent.append(URLEncoder.encode(entry.getKey(), charset) + "="
                            + URLEncoder.encode(entry.getValue(), charset));
                    if (++index < paramsMap.size())
                        xmlPostContent.append("&");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            return xmlPostContent.toString().getBytes();
        } else {
            return null;
        }
    }

    public static byte[] createBoundaryContent() {
        StringBuilder sb = new StringBuilder();
        // Opening delimiter written before each part: two hyphens, BOUNDARY, then CRLF.
        sb.append(HYPHENS + BOUNDARY + CRLF);

        return sb.toString().getBytes();
    }

    public static byte[] createEndBoundaryContent() {
        StringBuilder sb = new StringBuilder();
        // The two extra hyphens after BOUNDARY mark this as the closing delimiter after the last
        // part.
        sb.append(HYPHENS + BOUNDARY + HYPHENS + CRLF);

        return sb.toString().getBytes();
    }

    public static byte[] createParamContent(String name, String data, String charset) {
        // Builds one text part as headers, a blank line, then the data and CRLF;
        // createBoundaryContent must precede it in the body. The charset argument only labels the
        // part, while getBytes uses the platform default encoding.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            baos.write(("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF)
                    .getBytes());
            baos.write(("Content-Type: text/plain; charset=" + charset + CRLF).getBytes());
            baos.write(CRLF.getBytes());
            baos.write((data + CRLF).getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return baos.toByteArray();
    }

    public static byte[] createImgFileContent(String name, String filename, byte[] imgData) {
        // Same layout as createParamContent, but the raw imgData bytes sit between the blank line
        // and a trailing CRLF, and the part is always labelled image/jpeg.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            baos.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\""
                    + filename + "\"" + CRLF)
                    .getBytes());
            baos.write(("Content-Type: image/jpeg" + CRLF).getBytes());
            baos.write(CRLF.getBytes());
            baos.write(imgData);
            baos.write(CRLF.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return baos.toByteArray();
    }

    public static HttpURLConnection createHttpURLConnection(URL url, int connectTimeout,
            int read, String contentType, String cookie)
            throws IOException {
        // Each argument is checked before any connection opens, throwing IllegalArgumentException
        // on a null URL or content type or a non-positive timeout. The result is configured but
        // not connected, so the caller must call connect and write the body.
        if (url == null) {
            throw new IllegalArgumentException("url == null");
        }
        if (connectTimeout <= 0) {
            throw new IllegalArgumentException("connectTimeout <= 0");
        }
        if (read <= 0) {
            throw new IllegalArgumentException("readTimeout <= 0");
        }
        if (contentType == null) {
            throw new IllegalArgumentException("contentType == null");
        }

        HttpURLConnection httpURLConn = (HttpURLConnection) url.openConnection();
        httpURLConn.setConnectTimeout(connectTimeout);
        httpURLConn.setReadTimeout(read);
        httpURLConn.setDoInput(true);
        httpURLConn.setDoOutput(true);
        httpURLConn.setUseCaches(false);
        httpURLConn.setRequestMethod("POST");
        httpURLConn.setRequestProperty("Connection", "Keep-Alive");
        httpURLConn.setRequestProperty("Cache-Control", "no-cache");
        httpURLConn.setRequestProperty("Content-Type", contentType);
        if (cookie != null)
            httpURLConn.setRequestProperty("cookie", cookie);

        return httpURLConn;
    }

    public static String read(InputStream in) throws IOException {
        // Concatenates the lines without their line terminators, so a multi-line body comes back
        // joined into one line; the stream is closed after reading and decoded with the default
        // charset.
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(in), 1024);
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            sb.append(line);
        }
        in.close();

        return sb.toString();
    }

    public static String getCookieFromAppCookieManager(String url)
            throws MalformedURLException {
        // Asks the WebView CookieManager for the cookies stored for the URL's host and returns
        // null when there is no manager or no cookie; a bad URL string throws
        // MalformedURLException, which setCookies catches.
        CookieManager c = CookieManager.getInstance();
        String cookies = null;
        if (c == null) {
            return null;
        } else {
            cookies = c.getCookie(new URL(url).getHost());
            if (cookies == null) {
                return null;
            } else {
                return cookies;
            }
        }
    }

}
