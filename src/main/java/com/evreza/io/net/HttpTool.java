/*
 * Performs one HTTP GET or POST per instance and keeps the outcome in fields instead of returning
 * it. A caller sets the URL, request method, content type and, for POST, the body, then calls
 * sendHttpRequest, which builds the connection in setConnect, writes the body only for POST, and
 * passes the connection to handleResponse. handleResponse stores the status code plus either the
 * response body or the error body, and any IOException is kept for getErrorException. The static
 * post methods run this sequence on a new thread and discard the result, while other static
 * helpers build URL-encoded and multipart bodies.
 */
package com.evreza.io.net;

import android.content.Context;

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

@Deprecated
public class HttpTool {

    // ==========================================//
    // +++++ Parameter +++++//
    // ==========================================//

    // ========== global [start] ==========//
    /**
     * show log on debug mode
     */
    private boolean isShowLog = false;

    /**
     * Per instance, built by initLogManager once isShowLog is set.
     */
    private LogManager LOG = null;
    // ========== global [end] ==========//

    // ========== data [start] ==========//
    private Context context = null;
    // ========== data [end] ==========//

    // ========== httpUrlConnection [start] ==========//
    private URL url = null;
    private HttpURLConnection httpURLConn = null;

    private int timeOutValue = 30 * 1000;
    /**
     * Stays null unless setRequestMethod receives exactly GET or POST; sendHttpRequest calls
     * equals on it, so it must be set before sending.
     */
    private String requestMethod = null;
    private String contentType = null;
    private byte[] postByteContent = null;

    /**
     * A value of -1 means no status has been read yet; handleResponse overwrites it, and the
     * getters log an error while it is negative.
     */
    private int responseCode = -1;
    private String responseMessage = null;
    /**
     * Filled only for a status other than 200 or 201, and stays null when the server sent no error
     * stream.
     */
    private String errorMessage = null;
    /**
     * Holds the IOException from connecting, writing or reading, because sendHttpRequest catches
     * it rather than rethrowing.
     */
    private IOException errException = null;
    // ========== httpUrlConnection [end] ==========//

    private long startTime;
    private long endTime;

    // ==========================================//
    // +++++ Static +++++//
    // ==========================================//

    public static final String HYPHENS = "--";
    public static final String BOUNDARY = "===========================";
    public static final String CRLF = "\r\n";
    public static final String charset = "UTF-8";

    public static final String requestMethod_get = "GET";
    public static final String requestMethod_post = "POST";
    // ==========================================//
    // +++++ Constructor +++++//
    // ==========================================//

    public HttpTool() {
        initLogManager();
    }

    public HttpTool(Context context) {
        this.context = context;
        // The string resource is parsed as an integer and any value above zero enables logging; a
        // non-numeric value makes parseInt throw NumberFormatException.
        if (Integer.parseInt(this.context.getString(R.string.HttpTool_DEBUG_LOG)) > 0) {
            isShowLog = true;
        } else {
            isShowLog = false;
        }

        initLogManager();
    }

    public HttpTool(boolean isShowLog) {
        this.isShowLog = isShowLog;
        initLogManager();
    }

    private void initLogManager() {
        String className = this.getClass().getSimpleName();
        int logLevel = isShowLog ? 1 : 0;
        LOG = new LogManager(logLevel, "MyLog: " + className);
    }

    // ==========================================//
    // +++++ Post Methods +++++//
    // ==========================================//

    public static void post(final String url,
            final HashMap<String, String> paramsMap) {

        // The request runs on a new thread, so the caller returns at once; the HttpTool instance
        // and its response stay inside that thread and are never handed back.
        new Thread(new Runnable() {

            public void run() {

                HttpTool httpTool = new HttpTool();
                httpTool.setURL(url);
                httpTool.setRequestMethod(requestMethod_post);
                httpTool.setContentType_application();
                httpTool.setPostContent(createContent_application(paramsMap));
                httpTool.sendHttpRequest();
            } // End of run
        }).start();
    }

    public static void post(final String url,
            final HashMap<String, String> paramsMap, final boolean isShowLog) {

        // Same as the first overload, except isShowLog is passed to the constructor to control
        // logging.
        new Thread(new Runnable() {

            public void run() {

                HttpTool httpTool = new HttpTool(isShowLog);
                httpTool.setURL(url);
                httpTool.setRequestMethod(requestMethod_post);
                httpTool.setContentType_application();
                httpTool.setPostContent(createContent_application(paramsMap));
                httpTool.sendHttpRequest();
            } // End of run
        }).start();
    }

    public static void post(final String url, final String postContent) {

        // The string is sent as-is under the URL-encoded content type, so the caller must encode
        // it beforehand.
        new Thread(new Runnable() {

            public void run() {

                HttpTool httpTool = new HttpTool();
                httpTool.setURL(url);
                httpTool.setRequestMethod(requestMethod_post);
                httpTool.setContentType_application();
                httpTool.setPostContent(postContent);
                httpTool.sendHttpRequest();
            } // End of run
        }).start();
    }

    // ==========================================//
    // +++++ Configuration +++++//
    // ==========================================//

    // =====Configuration / HttpUrl=====//

    public void setURL(String url) {

        // A malformed string is logged and the stored URL is left unchanged.
        try {
            setURL(new URL(url));
        } catch (MalformedURLException e) {
            LOG.e(e);
        }
    }

    public void setURL(URL url) {

        this.url = url;
    }

    // =====Configuration / Connect=====//

    public void setRequestMethod(String method) {

        // Only exact uppercase GET or POST is accepted; any other value is ignored and keeps the
        // previous method, and a null argument makes equals throw NullPointerException.
        if (method.equals(requestMethod_get) || method.equals(requestMethod_post)) {
            this.requestMethod = method;
        }
    }

    public void setContentType_application() {

        contentType = "application/x-www-form-urlencoded";
    }

    public void setContentType_multipart() {

        contentType = "multipart/form-data;" + "boundary="
                + BOUNDARY;
    }

    // =====Configuration / Data=====//

    public void setPostContent(String content) {

        LOG.d("setPostContent(String content)");

        // getBytes encodes with the platform default charset.
        postByteContent = content.getBytes();
        LOG.i("postContent: \n" + new String(postByteContent));
    }

    public void setPostContent(byte[] content) {

        LOG.d("setPostContent(byte[] content)");

        postByteContent = content;
        LOG.i("postContent: \n" + new String(postByteContent));
    }

    // ========== httpUrlPostContent ==========//

    public static byte[] createContent_application(HashMap<String, String> paramsMap) {

        // Each key and value is URL-encoded in UTF-8, and index suppresses the ampersand after the
        // last entry; a map of b to "1&2" yields b=1%262. A null map returns null.
        StringBuffer xmlPostContent = new StringBuffer();
        if (paramsMap != null) {
            int index = 0;
            for (Iterator<Entry<String, String>> it = paramsMap.entrySet().iterator(); it
                    .hasNext(); ) {
                Entry<String, String> entry = it.next();
                try {
                    xmlPostContent.append(URLEncoder.encode(entry.getKey(), charset) + "=" + URLEncoder
                            .encode(entry.getValue(), charset));
                    if (++index < paramsMap.size()) xmlPostContent.append("&");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            return xmlPostContent.toString().getBytes();
        } else {
            return null;
        }
    }

    /*
     * create boundary
     */
    public static byte[] createBoundaryContent() {

        StringBuilder sb = new StringBuilder();
        // Opening delimiter placed before each part.
        sb.append(HYPHENS + BOUNDARY + CRLF);

        return sb.toString().getBytes();
    }

    /*
     * createEndBoundaryContent
     */
    public static byte[] createEndBoundaryContent() {

        StringBuilder sb = new StringBuilder();
        // Trailing hyphens make this the closing delimiter after the final part.
        sb.append(HYPHENS + BOUNDARY + HYPHENS + CRLF);

        return sb.toString().getBytes();
    }

    /*
     * create params content
     */
    public static byte[] createParamContent(String name, String data, String charset) {

        // Produces a part's headers, a blank line, then the data and CRLF; the caller adds the
        // boundaries around it.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            baos.write(("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF).getBytes());
            baos.write(("Content-Type: text/plain; charset=" + charset + CRLF).getBytes());
            baos.write(CRLF.getBytes());
            baos.write((data + CRLF).getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return baos.toByteArray();
    }

    /*
     * createImgFileContent
     */
    public static byte[] createImgFileContent(String name, String filename, byte[] imgData) {

        // Copies imgData between the blank line and a trailing CRLF under a fixed image/jpeg type.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            baos.write(
                    ("Content-Disposition: form-data; name=\"" + name + "\"" + "; filename=\"" + filename + "\"" + CRLF)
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

    // ==========================================//
    // +++++ Methods +++++//
    // ==========================================//

    // =====Methods / HttpUrl=====//

    public void sendHttpRequest() {

        // The timing spans the whole request, including reading the response, so getExpendTime
        // covers the full round trip. When setConnect returns null the method stops after setting
        // endTime, leaving responseCode at -1.
        LOG.d("sendHttpRequest()");

        startTime = System.currentTimeMillis();
        httpURLConn = setConnect(url);
        if (httpURLConn == null) {
            endTime = System.currentTimeMillis();
            return;
        }

        try {
            // For POST the body is written and its stream closed before handleResponse asks for
            // the status, since the status is read only after the request is complete.
            httpURLConn.connect();

            // For GET no body is written.
            if (requestMethod.equals(requestMethod_get))
            {
                LOG.d("requestMethod_get");
            } else if (requestMethod.equals(requestMethod_post))
            {
                LOG.d("requestMethod_post");

                OutputStream out = httpURLConn.getOutputStream();
                out.write(postByteContent);
                out.flush();
                out.close();
            } else {
                LOG.e("No such http request!");
            }

            handleResponse(httpURLConn);
        } catch (IOException e) {
            LOG.e(e);
            // The exception is stored instead of rethrown, and the finally block disconnects on
            // both paths.
            errException = e;
        } finally {
            httpURLConn.disconnect();
        }

        endTime = System.currentTimeMillis();
    }

    // =====Methods / Data=====//

    public int getResponseCode() {

        // The getters never throw; they log when no response has been read and return whatever is
        // stored.
        if (responseCode < 0) {
            LOG.e("No responseCode!");
        }
        return responseCode;
    }

    public String getResponseMessage() {

        if (responseCode < 0 || responseMessage == null) {
            LOG.e("No responseMessage!");
        }
        return responseMessage;
    }

    public String getErrorMessage() {

        // errorMessage stays null after a 200 or 201 response, so this also logs an error then.
        if (responseCode < 0 || errorMessage == null) {
            LOG.e("No ErrorMessage!");
        }
        return errorMessage;
    }

    public IOException getErrorException() {

        return errException;
    }

    // =====Methods / Connect=====//

    public void disconnect() {

        if (httpURLConn != null) {
            httpURLConn.disconnect();
        }
    }

    public String getExpendTime() {

        // For 61005 ms, seconds is 61, minutes 1, hours 0, and the remainders 5, 1 and 1 format as
        // 0:01:01:0005.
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

    // ==========================================//
    // +++++ Inner +++++//
    // ==========================================//

    /*
     * setConnect
     */
    private HttpURLConnection setConnect(URL url) {

        // Opens the connection without connecting it. If openConnection fails, conn stays null and
        // sendHttpRequest stops early; if a later setter fails, the partly configured connection
        // is returned.
        LOG.d("setConnect(...) url=" + url);

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection(); // Opens a connection from
            // required resource, but still
            // not connecting
            conn.setConnectTimeout(timeOutValue);
            conn.setReadTimeout(timeOutValue);
            conn.setDoInput(true); // Allow Inputs
            // Calling equals on the constant avoids a NullPointerException when no method has been
            // set.
            conn.setDoOutput(requestMethod_post.equals(requestMethod)); // Allow Outputs for POST
            conn.setUseCaches(false); // Don't use a cached Copy
            conn.setRequestMethod(requestMethod);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Content-Type", contentType);
        } catch (IOException e) {
            LOG.e(e);
        } catch (Exception e) {
            LOG.e(e);
        }

        return conn;
    }

    /*
     * handleResponse
     */
    private void handleResponse(HttpURLConnection conn) throws IOException {

        LOG.d("handleResponse(...)");

        // Only 200 and 201 count as success and put the body in responseMessage; any other status
        // puts the error body in errorMessage, or null when the server sent none.
        responseCode = conn.getResponseCode();
        LOG.d("responseCode: \n" + responseCode + " " + conn.getResponseMessage());

        if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
            LOG.d("\u00ef\u00bf\u00bds\u00ef\u00bf\u00bdu\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd!");
            responseMessage = read(conn.getInputStream());
            LOG.i("responseMessage: \n" + responseMessage);
        } else {
            LOG.e("\u00ef\u00bf\u00bds\u00ef\u00bf\u00bdu\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd~!");
            InputStream errorStream = conn.getErrorStream();
            errorMessage = errorStream != null ? read(errorStream) : null;
            LOG.i("errorMessage: \n" + errorMessage);
        }
    }

    private static String read(InputStream in) throws IOException {

        // Joins the lines without terminators, decodes with the default charset and closes the
        // stream when done.
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(in), 1024);
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            sb.append(line);
        }
        in.close();

        return sb.toString();
    }

}
