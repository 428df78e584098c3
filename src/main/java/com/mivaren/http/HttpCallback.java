/*
 * Delivers one request's outcome. The shorter overloads default the body to an empty string and
 * the headers to a new empty map, then forward to the abstract form.
 */
package com.mivaren.http;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class HttpCallback {
    
    void Call(int other, String errorMsg) {
        Call(other, errorMsg, "", new HashMap<String, List<String>>());
    }
    
    void Call(int other, String errorMsg, String body) {
        Call(other, errorMsg, body, new HashMap<String, List<String>>());
    }
    
    public abstract void Call(int statusCode, String errorMsg, String body, Map<String, List<String>> headers);

}
