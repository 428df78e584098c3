// Stand-in for the not-served com.mobotex.zim library: the guide reader screen.
package com.mobotex.zim;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.mobotex.zim.objects.ZimLang;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Shows a guide article (extra "zim_id", else the main page) from the .zim file of the chosen
 * language (pref ZIM_LANG_PREF + appId), follows its links inside the file, offers the checked
 * languages in the options menu (choosing one stores it and its menu, then reloadActivity) and
 * shows a banner when "isShowAd".
 */
public class ZimHelperActivity extends AppCompatActivity {

    private static final String TAG = "ZimHelperActivity";
    public static String ZIM_LANG_PREF = "zim_lang_";
    public static String ZIM_MENU_PREF = "zim_menu_";
    private static final String BASE = "http://zim/";
    protected int titleColor;
    protected String appId;
    protected String unitId;
    protected boolean isAdsShow;
    protected WebView webView;
    private ZimReader reader;
    private ZimLang[] langs;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleColor = getIntent().getIntExtra("titleColor", 0);
        appId = getIntent().getStringExtra("appId");
        unitId = getIntent().getStringExtra("unitId");
        isAdsShow = getIntent().getBooleanExtra("isShowAd", false);
        if (getSupportActionBar() != null && titleColor != 0) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(titleColor));
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(BASE)) {
                    showArticle(url.substring(BASE.length()));
                    return true;
                }
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                ZimReader.Blob blob = url.startsWith(BASE) ? find(url.substring(BASE.length())) : null;
                return blob == null ? null
                        : new WebResourceResponse(blob.mimeType, "UTF-8", new ByteArrayInputStream(blob.data));
            }
        });
        layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        if (isAdsShow && unitId != null && !unitId.isEmpty()) {
            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(unitId);
            layout.addView(adView);
            adView.loadAd(getRequest());
        }
        setContentView(layout);

        ZimFileHelper helper = new ZimFileHelper(this, appId);
        langs = helper.getCheckedZimLangs(appId);
        String lang = PreferenceManager.getDefaultSharedPreferences(this).getString(ZIM_LANG_PREF + appId, "");
        if (lang.isEmpty() && langs != null && langs.length > 0) {
            lang = langs[0].getLang();
        }
        try {
            reader = new ZimReader(helper.getZimFile(lang));
            showArticle(getIntent().getStringExtra("zim_id"));
        } catch (IOException e) {
            Log.e(TAG, "no guide for " + lang + ": " + e.getMessage());
            webView.loadData("", "text/html", "UTF-8");
        }
    }

    /**
     * Shows an article by URL ("A/" namespace optional), the main page for null.
     */
    protected void showArticle(String url) {
        ZimReader.Blob blob = null;
        try {
            blob = url == null ? reader.getMainPage() : find(url);
        } catch (IOException e) {
            Log.e(TAG, "showArticle " + url + ": " + e.getMessage());
        }
        String html = blob == null ? "" : new String(blob.data, StandardCharsets.UTF_8);
        webView.loadDataWithBaseURL(BASE + (url == null ? "" : url), html, "text/html", "UTF-8", null);
    }

    private ZimReader.Blob find(String url) {
        try {
            if (url.length() > 2 && url.charAt(1) == '/') {
                return reader.get(url.charAt(0), url.substring(2));
            }
            ZimReader.Blob blob = reader.get('A', url);
            return blob != null ? blob : reader.get('C', url);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (langs != null) {
            for (int i = 0; i < langs.length; i++) {
                menu.add(Menu.NONE, i, i, langs[i].getLang());
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (langs != null && item.getItemId() >= 0 && item.getItemId() < langs.length) {
            ZimLang lang = langs[item.getItemId()];
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString(ZIM_LANG_PREF + appId, lang.getLang())
                    .putString(ZIM_MENU_PREF + appId + lang.getLang(), new Gson().toJson(lang.getMenu()))
                    .apply();
            reloadActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (reader != null) reader.close();
        } catch (IOException e) {
            Log.d(TAG, "close: " + e.getMessage());
        }
    }

    protected void reloadActivity() {
        recreate();
    }

    protected AdRequest getRequest() {
        return new AdRequest.Builder().build();
    }
}
