/*
 * Holds fixed configuration for the guide app and builds server URLs and local database file names
 * from it. getCenterMenuUrl joins the second base URL, the default-locale language, the app id, an
 * MD5 hash of app id plus device id, and the key from KeyHelper. The instance methods read the
 * stored app id through MyPreferencesManager under the key APP_ID, so they depend on that
 * preference having been saved.
 */
package com.beldario.cityguides.helper;

import android.content.Context;

import com.beldario.cityguides.activities.KeyHelper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Class with different application settings.
 * 
 */
public class Settings {

	
	private static final String TAG = "Settings";
	public static final String 	ID = "7";
	public static final boolean isEasyMap = false;
	
	/** can user change id of guide */
	public static final boolean isUserCanChangeId = true;
	
	public static final String	MAIN_URL = "http://mt.guideapi.example";
	public static final String MAIN_URL2 = "http://api.mt.guideapi.example";
	public static final String MAIN_URL3 = "http://api.devmt.guideapi.example";
	
	public static final String	APP_RELATIONS	= "/appsRelations/api/getList/module/35561/v/1/";
		public static final String FLURRY_GUIDE = "FLURRY_GUIDE_KEY_PLACEHOLDER";
		public static final String FLURRY_GUIDE_SEPARATE = "FLURRY_GUIDE_SEPARATE_KEY_PLACEHOLDER";	
		public static final String FLURRY_OFFLINE_MAPS = "FLURRY_OFFLINE_MAPS_KEY_PLACEHOLDER";
		public static final boolean SHOW_OFFLINE_MAP = true;		
		public static final String MAP_SKU = "offline_map_access";
		public static final String MAP_SKU_SALE = "offline_map_access_sale";
		
	/* Database */
	public static final int USER_DB_VERSION = 5;
	
	/* url to central menu */
	public static String getCenterMenuUrl(String appId, String androidId){		
		// The hash input is the plain concatenation, so appId "7" and androidId "ab" hash the
		// string "7ab".
		String md5Hash = getMD5EncryptedString(appId + androidId);
		return MAIN_URL2 + getMainJsonUrlPart() +  appId + "&hash=" + md5Hash + "&key=" + KeyHelper.getKey();
	}
	
	private static String getMainJsonUrlPart(){
		// Ends with "appId=" so the caller appends the id value directly after it.
		return  "/api.php?action=getMainMenuH2&lang=" + getCurrentLang() + "&appId=";
	}
	
	private static String getCurrentLang(){
		// Read at each call, so the menu language follows the device's current default locale,
		// e.g. "ru".
		return Locale.getDefault().getLanguage();
	}
	
		
	/** url of sqlite file on server */
	public String getSqliteUrl(Context context){
		// Uses the app id stored in preferences, not the ID constant.
		return MAIN_URL + "/files/sqliteForAll/" + getAppId(context) + "/main.sqlite";
	}
	
	public String getDbFileName(Context context, String appId, String androidId){
		return context.getExternalFilesDir("") + "/main" + appId + ".sqlite";
	}
	
	/**
	 * Returns the MD5 digest as lowercase hex, left-padded with zeros to exactly 32 characters.
	 */
	private static String getMD5EncryptedString(String encTarget){
        MessageDigest mdEnc = null;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Exception while encrypting to md5");
        }
        mdEnc.update(encTarget.getBytes(), 0, encTarget.length());
        // Signum 1 makes the digest a positive number, and its hex form drops leading zeros: a
        // digest starting with byte 0x0a gives 31 characters, and the loop below adds one "0".
        String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
        while ( md5.length() < 32 ) {
            md5 = "0"+md5;
        }
        return md5;
    }

	
	/**
	 * Returns a bare file name with no directory, unlike getDbFileName, which prefixes the
	 * external files directory.
	 */
	public String getDbFileNameIfDbNotExisting(Context context){
		return "main" + getAppId(context) + ".sqlite";
	}
	
	/* ID */
	public String getAppId(Context context) {
		return new MyPreferencesManager(context).loadStringPreferences("APP_ID");
	}
	
	
	
}
