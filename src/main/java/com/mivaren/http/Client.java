/*
 * Runs HTTP requests on a background thread pool so each call returns at once, and reports the
 * outcome later through the HttpCallback on a pool thread. Post and Put pass redirect-following
 * and the fixed timeout to Request. Request wraps all arguments in a RequestTask and submits it.
 */
package com.mivaren.http;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * TM channel over http.
 */
public class Client {
    
    /**
     * In milliseconds; RequestTask applies it as both the connect and the read timeout.
     */
    private static final int TO = 15000;
    private static final boolean FOLLOW_REDIRECT = true;
    private static final String LOG_AREA = "AndroidHttpClient";
    public static final byte[] emptyBody = new byte[] { };
    public static final Map<String, String> NO_PARAMS = new HashMap<String, String>();
    public static final Map<String, String> NO_HDRS = new HashMap<String, String>();
    private final ExecutorService exec = Executors.newCachedThreadPool();

    public void Post(String resource, Map<String, String> prms, Map<String, String> hdrs, byte[] body, HttpCallback callback) {
        Request("POST", resource, prms, hdrs, body, callback, FOLLOW_REDIRECT, TO);
    }

    public void Put(String resource, Map<String, String> prms, Map<String, String> hdrs, byte[] body, HttpCallback callback) {
        Request("PUT", resource, prms, hdrs, body, callback, FOLLOW_REDIRECT, TO);
    }

    public void Request(String method,
                        String url,
                        Map<String, String> params,
                        Map<String, String> headers,
                        byte[] body,
                        HttpCallback callback,
                        boolean followRedirect,
                        int timeout) {
        // The returned Future is discarded, so results come back only through the callback.
        exec.submit(new RequestTask(method, url, params, headers, body, callback, followRedirect, timeout));
    }

}
