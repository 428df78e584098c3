package com.mivaren.http;

import com.mivaren.context.Diag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Execute a single http path, but in a different thread so we can NEVER block and timeout at the set period.
 */
class RequestTask implements Runnable {

    private static final String LOG_AREA = "AndroidRequestTask";
    /**
     * Codes sent as statusCode when no HTTP response was obtained. At 1 to 6 they sit below every
     * HTTP status (100 to 599), so receivers can tell them apart.
     */
    final int UNKNOWN_ERROR = 1;
    final int BAD_URL = 2;
    final int NETWORK_CONNECTIVITY = 3;
    final int HOST_NOT_FOUND = 4;
    final int BAD_REQUEST = 5;
    final int TIMEOUT = 6;
    /**
     * Per task, and each task runs once on one thread, so the buffer is never shared.
     */
    private final byte[] buffer = new byte[4096];

    private final String method;
    private final String resource;
    private final Map<String, String> params;
    private final Map<String, String> headers;
    private final byte[] body;
    private final HttpCallback callback;
    private final boolean followRedirect;
    private final int timeout;

    public RequestTask(String method,
                       String resource,
                       Map<String, String> params,
                       Map<String, String> headers,
                       byte[] body,
                       HttpCallback callback,
                       boolean followRedirect,
                       int timeout) {
        this.method = method;
        this.resource = resource;
        this.params = params;
        this.headers = headers;
        this.body = body;
        this.callback = callback;
        this.followRedirect = followRedirect;
        this.timeout = timeout;
    }

    private URL BuildUrl(String base, Map<String, String> params) throws MalformedURLException {
        StringBuilder sb = new StringBuilder(base);
        if (!params.isEmpty()) {
            sb.append("?");
            boolean first = true;
            for (Map.Entry<String, String> entry: params.entrySet()) {
                if (!first) {
                    sb.append("&");
                } else {
                    first = false;
                }
                try {
                    sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException uee) {
                    Diag.e(LOG_AREA, "UTF-8 not supported???", uee);
                    callback.Call(BAD_URL, "URLErrorDomain", "UTF-8 not supported");
                }
            }
        }
        return new URL(sb.toString());
    }
    
    private String GetResponseBody(HttpURLConnection c) throws IOException {
        int bytes = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream in = null;
        try {
            // Below 400 the body comes from the input stream, otherwise from the error stream, so
            // 4xx and 5xx bodies reach the callback too.
            if (c.getResponseCode() < 400) {
                in = c.getInputStream();
            } else {
                in = c.getErrorStream();
            }
        } catch (IOException e) { //This could go wrong!
            Diag.w(LOG_AREA, "Failed to get Input stream to read response with error: " + e);
            throw e; //yuck. this exception will be caught by the caller and treated as a failure to send the HTTP packet!
        }

        // An error response without a body has no error stream
        if (in == null) {
            return "";
        }

        try {
            while((bytes = in.read(buffer)) != -1) {
                baos.write(buffer, 0, bytes);
            }
        } catch (IOException ioe) { //This could explode here...
            Diag.w(LOG_AREA, "Failed to read conn with error: " + ioe);
            throw ioe; //yuck. this exception will be caught by the caller and treated as a failure to send the HTTP packet!
        }

        // Bytes are decoded with the platform default charset.
        return baos.toString();
    }
    
    /**
     * Only connects; status, headers and body are fetched afterwards in run.
     */
    private void Read(HttpURLConnection c, HttpCallback callback) throws IOException {
        try {
            c.connect();
        } catch (IOException e) {
            Diag.w(LOG_AREA, "Failed to connect for read with error: " + e);
            throw e; //yuck. this exception will be caught by the caller and treated as a failure to send the HTTP packet!
        }
    }

    /**
     * setDoOutput must come before connect. body must not be null; its length becomes
     * Content-Length, so an empty array sends "0".
     */
    private void Write(HttpURLConnection c, byte[] body, HttpCallback callback) throws IOException {
        c.setDoOutput(true);
        c.setRequestProperty("Content-Length", Integer.toString(body.length));//Fixme: do we need this? We are sending byte arrays...
        try {
            c.connect();
        } catch (IOException e) {
            Diag.w(LOG_AREA, "Failed to connect for write with error: " + e);
            throw e; //yuck. this exception will be caught by the caller and treated as a failure to send the HTTP packet!
        }

        OutputStream os = null;
        try {
            os = c.getOutputStream();
        } catch (IOException e) {
            Diag.w(LOG_AREA, "Failed to get output stream with error: " + e);
            throw e; //yuck. this exception will be caught by the caller and treated as a failure to send the HTTP packet!
        }

        try {
            os.write(body);
        } catch (IOException e) {
            Diag.w(LOG_AREA, "Failed to write with error: " + e);
            throw e; //yuck. this exception will be caught by the caller and treated as a failure to send the HTTP packet!
        }

    }

    @Override
    public void run() {
        // Every return path below reports through callback first.
        URL url = null;
        try {
            url = BuildUrl(resource, params);
        } catch (MalformedURLException use) {
            Diag.e(LOG_AREA, "URL is malformed: " + use);
            callback.Call(BAD_URL, "URLErrorDomain", "URL is malformed");
            return;
        }

        //Once we have opened it we are committed to closing with an authentic response.
        HttpURLConnection c = null;
        try {
            // Opening does not contact the server yet; failure here is reported as
            // NETWORK_CONNECTIVITY.
            c = (HttpURLConnection) url.openConnection();
        } catch (IOException ioe) {
            Diag.e(LOG_AREA, "Got exception when trying to connect:" + ioe);
            callback.Call(NETWORK_CONNECTIVITY, "URLErrorDomain", ioe.getMessage());
            return;
        }

        try {
            // Names the connection does not accept throw ProtocolException and are reported as
            // BAD_URL.
            c.setRequestMethod(method);
        } catch (ProtocolException pe) {
            Diag.e(LOG_AREA, "Unsupported method " + method + pe);
            callback.Call(BAD_URL, "URLErrorDomain", "Unsupported method");
            return;
        }

        // These must be set before connect. Connect and read timeouts apply separately, so one
        // request can take longer than timeout in total.
        c.setInstanceFollowRedirects(followRedirect);
        c.setConnectTimeout(timeout);
        c.setReadTimeout(timeout);
        // headers must not be null; pass NO_HDRS for none.
        for (Map.Entry<String, String> hdr: headers.entrySet()) {
            c.setRequestProperty(hdr.getKey(), hdr.getValue());
        }

        // We now have a properly built and prepared conn. Lest fate futz with us...
        String errMsg = "Unknown error";
        // Reported as is only if both phases below fail: UNKNOWN_ERROR with the last exception
        // message.
        int statusCode = UNKNOWN_ERROR;
        String rspBody = "";
        Map<String, List<String>> headersMap = new HashMap<String, List<String>>();
        try {
            switch (method.toUpperCase(Locale.US)) {
                case "GET":
                case "OPTIONS":
                case "DELETE":
                    Read(c, callback);
                    break;
                case "POST":
                case "PUT":
                    Write(c, body, callback);
                    break;
                default: {
                        String unexpectedMsg = "Unexpected http method '" + method + "'";
                        Diag.e(LOG_AREA, unexpectedMsg);
                        callback.Call(BAD_REQUEST, unexpectedMsg);
                        c.disconnect();
                        return;
                }
            }
        } catch (SocketTimeoutException ste) {
            Diag.d(LOG_AREA, "Handling timeout after read/write.");
            callback.Call(TIMEOUT, "Timeout", "", headersMap);
            c.disconnect();
            return;
        } catch (UnknownHostException uhe) {
            Diag.d(LOG_AREA, "Handling UnknownHostException");
            callback.Call(HOST_NOT_FOUND, "HOST_NOT_FOUND", "", headersMap);
            c.disconnect();
            return;
        } catch (ConnectException ce) {
            Diag.d(LOG_AREA, "Failed to make request with ConnectException: " + ce.toString());
            String message = ce.getMessage();
            callback.Call(NETWORK_CONNECTIVITY, message, "", headersMap);
            c.disconnect();
            return;
        } catch (IOException ie) {
            Diag.d(LOG_AREA, "Failed to make request with IOException: " + ie.toString());
            errMsg = ie.getMessage();
        }
        
        // The body is only read once status, message and headers were fetched
        try {
            statusCode = c.getResponseCode();
            errMsg = c.getResponseMessage();
            headersMap = c.getHeaderFields();
            rspBody = GetResponseBody(c);
        } catch (SocketTimeoutException ste) {
            callback.Call(TIMEOUT, "Timeout", "", headersMap);
            c.disconnect();
            return;
        } catch (ProtocolException pe) {
            // A ProtocolException whose message names HTTP_PROXY_AUTH (407) is reported as status
            // 407. Other protocol errors keep the status and message reached so far.
            if (pe.getMessage().contains("HTTP_PROXY_AUTH (407) ")) {
                statusCode = 407;
                errMsg = "HTTP_PROXY_AUTH";
            } else {
                Diag.d(LOG_AREA, "Failed to process rsp with protocol error: " + pe);
            }
        } catch (IOException ie) {
            Diag.d(LOG_AREA, "Failed to process rsp with io exception: " + ie);
            errMsg = ie.getMessage();
        }
        
        // Also reached after non-timeout failures above, carrying whatever status, message,
        // headers and body were fetched.
        callback.Call(statusCode, errMsg, rspBody, headersMap);
        c.disconnect();
    }

}
