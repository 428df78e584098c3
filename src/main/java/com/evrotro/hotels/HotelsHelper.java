package com.evrotro.hotels;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the hotel search requests: the start of a search for a city, dates, guests and currency,
 * and the request of its results by search id. Each is signed with the MD5 of token, marker and
 * the parameter values in the order of their names.
 */
public class HotelsHelper {

    private static final String TAG = "HotelsHelper";
    private static final String URL = "http://engine.hotellook.com/api/v2/";
    private static final String TOKEN = "YOUR_API_TOKEN";
    private static final String MARKER = "YOUR_MARKER";
    /** The search needs an age for each child; the screen asks for none. */
    private static final String CHILD_AGE = "7";

    public String generateRequest(Date from, Date to, String currency, String cityId, String adultCount, String kidCount) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        TreeMap<String, String> params = new TreeMap<>();
        params.put("cityId", cityId);
        params.put("checkIn", sdf.format(from));
        params.put("checkOut", sdf.format(to));
        params.put("adultsCount", adultCount);
        params.put("childrenCount", kidCount);
        int kids = kidCount.isEmpty() ? 0 : Integer.parseInt(kidCount);
        for (int i = 1; i <= kids; i++) {
            params.put("childAge" + i, CHILD_AGE);
        }
        params.put("currency", currency);
        params.put("lang", Locale.getDefault().getLanguage());
        params.put("waitForResult", "0");
        return sign("search/start.json", params);
    }

    public String getUrlBySearchId(String searchId) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("searchId", searchId);
        return sign("search/getResult.json", params);
    }

    private String sign(String path, TreeMap<String, String> params) {
        StringBuilder query = new StringBuilder();
        StringBuilder signed = new StringBuilder(TOKEN + ":" + MARKER);
        for (Map.Entry<String, String> e : params.entrySet()) {
            query.append(e.getKey()).append('=').append(e.getValue()).append('&');
            signed.append(':').append(e.getValue());
        }
        String url = URL + path + "?" + query + "marker=" + MARKER + "&signature=" + md5(signed.toString());
        Log.d(TAG, "url: " + url);
        return url;
    }

    private static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            String hex = new BigInteger(1, md.digest(s.getBytes("UTF-8"))).toString(16);
            while (hex.length() < 32) hex = "0" + hex;
            return hex;
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
