/*
 * Sends identity requests (quick registration, full registration and password reset) as JSON POST
 * bodies to a backend whose base URL depends on the build target, and reports each result through
 * a callback. Every request builds a flat string map, serializes it with Body, attaches the JSON
 * content type and API key from buildHeaders, and posts to host plus an endpoint path. A
 * successful registration reads accessToken from the response into the shared token field before
 * calling back.
 */
package com.mivaren.auth;

import android.content.Context;

import com.mivaren.context.CompletionListener;
import com.mivaren.context.Data;
import com.mivaren.context.Diag;
import com.mivaren.http.Client;
import com.mivaren.http.HttpCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserMgr {

  private static final String TAG = "UserMgr";
  private final String apiKey;
  private final String host;
  /**
   * Empty until a registration succeeds; each successful registration overwrites it from inside
   * its HTTP callback.
   */
  private String token = "";
  private final Client client;

  public UserMgr(Context _c, String _apiKey) {

    this.client = new Client();
    this.apiKey = _apiKey;
    // Any target other than REL selects the development base; endpoint paths are appended directly
    // after its trailing slash.
    this.host = Data.Target(_c).equals("REL") ? "https://prod.service.example/v1/"
        : "https://dev.service.example/v1/";

  }

  /**
   * Values are stored as JSON strings and the text is encoded with the platform default charset. A
   * pair whose put throws JSONException is skipped after its stack trace is printed, so the body
   * may lack that field.
   */
  private byte[] Body(Map<String, String> pairs) {

    JSONObject obj = new JSONObject();

    for (Map.Entry<String, String> pair : pairs.entrySet()) {

      try {

        obj.put(pair.getKey(), pair.getValue());

      } catch (JSONException e) {

        e.printStackTrace();

      }

    }

    return obj.toString().getBytes();

  }

  private Map<String, String> buildHeaders() {

    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/json");
    headers.put("api-key", this.apiKey);

    return headers;
  }

  public interface RegisterCB {

    void OnSuccess(String token, boolean isActivated);

    void OnFail(int status);
  }

  public void EasyRegister(final String username, final String password,
      final RegisterCB cb) {

    Map<String, String> body = new HashMap<>();
    body.put("username", username);
    body.put("password", password);

    this.client.Post(host + "identity-easy-register", Client.NO_PARAMS, buildHeaders(), Body(body),
        new HttpCallback() {
          @Override
          public void Call(int status, String message, String bodyStr, Map<String,
              List<String>> headers) {

            // Any status other than exactly 200, other 2xx codes included, counts as a failure and
            // is passed on as is.
            if (status != 200) {

              cb.OnFail(status);

            } else {

              JSONObject obj;

              try {

                obj = new JSONObject(bodyStr);
                // token is assigned before isClientActivated is read, so a 200 body without that
                // flag still updates token yet reports OnFail(0).
                token = obj.getString("accessToken");
                boolean activated = obj.getBoolean("isClientActivated");
                cb.OnSuccess(token, activated);

              } catch (JSONException e) {

                Diag.e(TAG, "Error parsing response " + e.toString());
                cb.OnFail(0);

              }

            }

          }
        });

  }

  public void RegisterUser(final String email, final String password, String firstName,
      String lastName, String phone, final RegisterCB cb) {

    Map<String, String> body = new HashMap<>();
    body.put("username", email);
    body.put("password", password);
    body.put("firstName", firstName);
    body.put("lastName", lastName);
    body.put("phone", phone);

    this.client.Post(host + "identity-register", Client.NO_PARAMS, buildHeaders(), Body(body),
        new HttpCallback() {
          @Override
          public void Call(int status, String message, String bodyStr, Map<String,
              List<String>>
              headers) {

            if (status != 200) {

              cb.OnFail(status);

            } else {

              JSONObject obj;

              try {

                obj = new JSONObject(bodyStr);
                token = obj.getString("accessToken");
                // This endpoint returns no activation flag, so success always reports activated as
                // true.
                cb.OnSuccess(token, true);

              } catch (JSONException e) {

                Diag.e(TAG, "Error parsing response " + e.toString());
                cb.OnFail(0);

              }

            }
          }
        });

  }

  public interface JoinGroupCB {

    void OnSuccess(int id);

    void OnFail(int status);
  }

  public void ResetPassword(String email, final CompletionListener l) {

    Map<String, String> body = new HashMap<>();
    body.put("username", email);

    this.client.Post(host + "identity-send-password-reset", Client.NO_PARAMS, buildHeaders(),
        Body(body),
        new HttpCallback() {
          @Override
          public void Call(int status, String message, String data, Map<String, List<String>>
              headers) {

            if (status == 200) {

              l.OnSuccess();

            } else {

              // The message is always empty here, so callers learn only the status code.
              l.OnFail(status, "");

            }

          }
        });

  }

}
