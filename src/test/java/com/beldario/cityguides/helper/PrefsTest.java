/*
 * Writes preferences through one helper and reads them through another, on a fresh Robolectric
 * application per test, so every test starts with nothing stored. It covers the premium flag kept
 * as the int offline_map_access, the per-app zim checksum lists, the default-language list
 * LangHelper parses, and the URLs and file names Settings derives from the stored APP_ID.
 */
package com.beldario.cityguides.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

/**
 * Preferences written through one helper and read through another (Prefs and
 * MyPreferencesManager share one file), the default languages and the app's URLs.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    private Context context;
    /**
     * The instance-based reader and writer; Prefs works through static methods on the same stored
     * values.
     */
    private MyPreferencesManager prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = new MyPreferencesManager(context);
    }

    @Test
    public void premiumSetThroughPrefsIsSeenByTheAdsCheck() {
        // AdsHelper.java:155-161 reads the flag through MyPreferencesManager.
        assertFalse(Prefs.isUserPremium());
        assertEquals(0, prefs.loadIntPreferences("offline_map_access"));
        Prefs.setUserAsPremium();
        assertEquals(1, prefs.loadIntPreferences("offline_map_access"));
        // Writing 0 back through the other helper turns premium off again, so isUserPremium reads
        // the stored value on each call.
        prefs.saveIntPreferences("offline_map_access", 0);
        assertFalse(Prefs.isUserPremium());
    }

    @Test
    public void newZimsAreCheckedOnce() {
        // MainJsonHelper stores the list to check; SplashPresenter.java:278-282 compares it with
        // the checked one, which StartAssetsActivity.java:111-112 sets after a good copy.
        Prefs.setZimsMd5ToCheck("a1,b2", "7");
        // Before any checked list is stored, the list to check differs from the checked one, which
        // is the state where a check is due.
        assertTrue(!Prefs.getZimsMd5ToCheck("7").equals(Prefs.getZimsMd5Checked("7")));
        String zimsMd5 = Prefs.getZimsMd5ToCheck("7");
        Prefs.setZimsMd5Checked(zimsMd5, "7");
        assertEquals(Prefs.getZimsMd5ToCheck("7"), Prefs.getZimsMd5Checked("7"));
        // An app id with nothing stored gives the empty string, so lists are kept apart per app
        // id.
        assertEquals("", Prefs.getZimsMd5Checked("8"));
    }

    @Test
    public void defaultLanguagesOfTheGuide() {
        // With nothing stored, no language counts as a default.
        assertFalse(new LangHelper(prefs).isLangDefLang("en"));
        prefs.saveStringPreferences("start_default_languages", "[\"uk\",\"be\"]");
        // A new LangHelper is built after each save, so each one sees the list stored at that
        // moment.
        LangHelper langHelper = new LangHelper(prefs);
        assertTrue(langHelper.isLangDefLang("be"));
        assertFalse(langHelper.isLangDefLang("en"));
        // A bare JSON string instead of an array gives no default language, not even the one it
        // names.
        prefs.saveStringPreferences("start_default_languages", "\"uk\"");
        assertFalse(new LangHelper(prefs).isLangDefLang("uk"));
    }

    @Test
    public void urlsAndFilesOfTheStoredAppId() {
        Settings settings = new Settings();
        assertEquals("", settings.getAppId(context));
        prefs.saveStringPreferences("APP_ID", "7");
        assertEquals("7", settings.getAppId(context));
        assertEquals("http://mt.guideapi.example/files/sqliteForAll/7/main.sqlite", settings.getSqliteUrl(context));
        // The database file joins the external files folder, main, the app id and .sqlite: for app
        // id 7 that is main7.sqlite.
        assertEquals(context.getExternalFilesDir("") + "/main7.sqlite", settings.getDbFileName(context, "7", "PrefsTest"));
        // The hash is md5(appId + UTC minute), kept at 32 digits.
        String url = Settings.getCenterMenuUrl("7", "2019-01-01 13:56");
        assertTrue(url, url.startsWith("http://api.mt.guideapi.example/api.php?action=getMainMenuH2&lang="));
        assertTrue(url, url.contains("&appId=7&hash=00ca0e489d69adfea6dcab6d5304b139&key="));
    }
}
