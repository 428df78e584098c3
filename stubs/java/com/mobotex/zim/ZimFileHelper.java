// Stand-in for the not-served com.mobotex.zim library: where a guide's .zim files live and
// whether they are complete.
package com.mobotex.zim;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.mobotex.zim.objects.ZimLang;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Keeps each language of a guide as <lang>.zim in files/zim/<appId> (downloads go to a temp
 * folder first), copies bundled ones from assets/zim, reads the language lists the app stored
 * (zim_langs_array_[checked_]<appId>) and checks files against their md5.
 */
public class ZimFileHelper {

    private static final String TAG = "ZimFileHelper";
    private static final String ASSETS_DIR = "zim";
    private final Context context;
    private final String appId;

    public ZimFileHelper(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    public ZimLang[] getZimLangsToCheck(String appId) {
        return readLangs("zim_langs_array_" + appId);
    }

    public ZimLang[] getCheckedZimLangs(String appId) {
        return readLangs("zim_langs_array_checked_" + appId);
    }

    public File getZimDirectory() {
        return dir("zim/" + appId);
    }

    public File getTempZimDirectory() {
        return dir("zim_temp/" + appId);
    }

    /**
     * The .zim file of a language.
     */
    public File getZimFile(String lang) {
        return new File(getZimDirectory(), lang + ".zim");
    }

    public boolean isZimInAssets(String lang) {
        try {
            String[] names = context.getAssets().list(ASSETS_DIR);
            return names != null && Arrays.asList(names).contains(lang + ".zim");
        } catch (IOException e) {
            return false;
        }
    }

    public void copyZimFromAssets(String lang) {
        try (InputStream in = context.getAssets().open(ASSETS_DIR + "/" + lang + ".zim");
             OutputStream out = new FileOutputStream(getZimFile(lang))) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.e(TAG, "copyZimFromAssets " + lang + ": " + e.getMessage());
        }
    }

    /**
     * True when <dir>/<lang>.zim exists and has the md5 the language names.
     */
    public boolean isZimValid(ZimLang zimLang, File dir, String logTag) {
        File zim = new File(dir, zimLang.getLang() + ".zim");
        boolean valid = zim.exists() && zimLang.getMd5().equalsIgnoreCase(md5(zim));
        Log.d(logTag, zim + " valid: " + valid);
        return valid;
    }

    /**
     * True when every language's file is valid; true for none.
     */
    public boolean isAllZimsCorrect(ZimLang[] zimLangs, File dir) {
        if (zimLangs == null) {
            return true;
        }
        for (ZimLang zimLang : zimLangs) {
            if (!isZimValid(zimLang, dir, TAG)) {
                return false;
            }
        }
        return true;
    }

    private ZimLang[] readLangs(String key) {
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
        return json.isEmpty() ? null : new Gson().fromJson(json, ZimLang[].class);
    }

    private File dir(String name) {
        File dir = new File(context.getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }

    private static String md5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }
}
