/*
 * Subclass of ZimHelperActivity that applies the stored interface language, restarts itself with
 * its current settings, and supplies the ad request.
 */
package com.beldario.cityguides.activities;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdRequest;
import com.beldario.cityguides.helper.AdmobUtil;
import com.beldario.cityguides.helper.MyContextWrapper;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.mobotex.zim.ZimHelperActivity;

public class ZimActivity extends ZimHelperActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        String language = new MyPreferencesManager(newBase).loadStringPreferences("user_lang_pref");
        if (!language.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(newBase, language));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void reloadActivity() {
        // Carries the four inherited settings into a new instance, then finish() removes the old
        // one so only the restarted screen remains; the key "isShowAd" holds isAdsShow.
        Intent intent = new Intent(this, ZimActivity.class);
        intent.putExtra("titleColor", titleColor);
        intent.putExtra("appId", appId);
        intent.putExtra("unitId", unitId);
        intent.putExtra("isShowAd", isAdsShow);

        startActivity(intent);
        finish();
    }

    @Override
    protected AdRequest getRequest() {
        // Uses the shared ad request from AdmobUtil.
        return AdmobUtil.getRequest();
    }
}
