/*
 * Gives named, typed access to individual app settings, each stored under a fixed key through
 * PrefsIoUtil's string-key methods. PrefsIoUtil reads the default shared preferences of the
 * application instance and writes with apply. A write is therefore visible to later reads at once,
 * while the disk write finishes in the background. Absent keys read as "", false or 0. Per-map
 * values use a key made of a prefix plus the caller's zimPrefixId.
 */
package com.beldario.cityguides.helper;

public class Prefs {
    /**
     * The four map border keys are only read here; each getter returns the stored string, or ""
     * when it is absent.
     */
    private static final String BOTTOM_BORDER = "map_border_bottom";
    private static final String RIGHT_BORDER = "map_border_right";
    private static final String LEFT_BORDER = "map_border_left";
    private static final String TOP_BORDER = "map_border_top";
    private static final String UUID_PREF = "uuid_pref";
    private static final String OFFLINE_MAP_NAME = "offline_map_name";
    /**
     * Prefix key: for zimPrefixId "abc", the server map date is stored under
     * "map_build_date_v3_server_abc".
     */
    private static final String MAP_DATE_SERVER_PREFIX = "map_build_date_v3_server_";
    private static final String OFFLINE_MAP_ACCESS = "offline_map_access";
    private static final String IS_POPUP_DONT_SHOW = "is_pop_up_dont_show";
    private static final String IS_STORAGE_REQUESTED_PREF = "is_storage_requested";
    /**
     * The to-check and checked values for one zimPrefixId live under separate keys, so storing one
     * leaves the other unchanged.
     */
    private static final String ZIMS_MD5_TO_CHECK = "zim_langs_array_";
    private static final String ZIMS_MD5_CHECKED = "zim_langs_array_checked_";
    private static final String PRICE_PREF = "price_pref";
    private static final String GDPR_SEND_ANALYTICS_PREF = "gdpr_can_send_analytics";
    private static final String IS_GUIDE_PAID_PREF = "is_guide_paid";
    private static final String GDPR_ANALYTICS_PREF = "gdpr_analytics_pref";
    private static final String TAILOR_ADS_PREF = "tailor_ads_pref";
    private static final String TAILOR_ADS_STATUS_PREF = "tailor_ads_status_pref";

    public static void setStorageRequested(boolean requested) {
        PrefsIoUtil.setBoolean(IS_STORAGE_REQUESTED_PREF, requested);
    }

    /**
     * False until setStorageRequested(true) has been called.
     */
    public static boolean isStorageRequested() {
        return PrefsIoUtil.getBoolean(IS_STORAGE_REQUESTED_PREF, false);
    }

    public static void savePrice(String prise) {
        PrefsIoUtil.setString(PRICE_PREF, prise);
    }

    public static String getPrice() {
        return PrefsIoUtil.getString(PRICE_PREF, "");
    }

    /**
     * Returns "" when no UUID has been saved.
     */
    public static String getUUID() {
        return PrefsIoUtil.getString(UUID_PREF, "");
    }

    public static void setUUID(String uuid) {
        PrefsIoUtil.setString(UUID_PREF, uuid);
    }

    public static String getOfflineMapName() {
        return PrefsIoUtil.getString(OFFLINE_MAP_NAME, "");
    }

    public static void setMapDateFromServer(String zimPrefixId, String mapDate) {
        PrefsIoUtil.setString(MAP_DATE_SERVER_PREFIX + zimPrefixId, mapDate);
    }

    public static String getMapDateFromServer(String zimPrefixId) {
        return PrefsIoUtil.getString(MAP_DATE_SERVER_PREFIX + zimPrefixId, "");
    }

    public static boolean isDontShowPopUp() {
        return PrefsIoUtil.getBoolean(IS_POPUP_DONT_SHOW, false);
    }

    /**
     * Only a stored 1 counts as premium; an absent key or any other number reads as not premium.
     */
    public static boolean isUserPremium() {
        return PrefsIoUtil.getInt(OFFLINE_MAP_ACCESS, 0) == 1;
    }

    /**
     * This setter and the next write 1 and 0 to the same int key that isUserPremium tests.
     */
    public static void setUserAsPremium() {
        PrefsIoUtil.setInt(OFFLINE_MAP_ACCESS, 1);
    }

    public static void setUserAsNotPremium() {
        PrefsIoUtil.setInt(OFFLINE_MAP_ACCESS, 0);
    }

    public static String getLeftBorder() {
        return PrefsIoUtil.getString(LEFT_BORDER, "");
    }

    public static String getBottomBorder() {
        return PrefsIoUtil.getString(BOTTOM_BORDER, "");
    }

    public static String getRightBorder() {
        return PrefsIoUtil.getString(RIGHT_BORDER, "");
    }

    public static String getTopBorder() {
        return PrefsIoUtil.getString(TOP_BORDER, "");
    }

    public static String getZimsMd5Checked(String zimPrefixId) {
        return PrefsIoUtil.getString(ZIMS_MD5_CHECKED + zimPrefixId, "");
    }

    public static void setZimsMd5Checked(String zimsMd5, String zimPrefixId) {
        PrefsIoUtil.setString(ZIMS_MD5_CHECKED + zimPrefixId, zimsMd5);
    }

    public static void setZimsMd5ToCheck(String zimsMd5, String zimPrefixId) {
        PrefsIoUtil.setString(ZIMS_MD5_TO_CHECK + zimPrefixId, zimsMd5);
    }

    public static String getZimsMd5ToCheck(String zimPrefixId) {
        return PrefsIoUtil.getString(ZIMS_MD5_TO_CHECK + zimPrefixId, "");
    }

    /**
     * Defaults to false, so analytics are not allowed until setCanUserSendAnalytics(true) is
     * called.
     */
    public static boolean isCanSendAnalytics() {
        return PrefsIoUtil.getBoolean(GDPR_SEND_ANALYTICS_PREF, false);
    }

    public static void setCanUserSendAnalytics(boolean canSendAnalytics) {
        PrefsIoUtil.setBoolean(GDPR_SEND_ANALYTICS_PREF, canSendAnalytics);
    }

    public static void setPaidAppStatus(int status) {
        PrefsIoUtil.setInt(IS_GUIDE_PAID_PREF, status);
    }

    /**
     * The status is an int code stored as given; it reads as 0 when never set.
     */
    public static int getPaidAppStatus() {
        return PrefsIoUtil.getInt(IS_GUIDE_PAID_PREF, 0);
    }

    /**
     * Reads an int under a key separate from the boolean read by isCanSendAnalytics; the two are
     * not kept in step here.
     */
    public static int getAnalyticsConsentStatus() {
        return PrefsIoUtil.getInt(GDPR_ANALYTICS_PREF, 0);
    }

    public static void setAnalyticsConsentStatus(int status) {
        PrefsIoUtil.setInt(GDPR_ANALYTICS_PREF, status);
    }

    public static boolean isTailorAds() {
        return PrefsIoUtil.getBoolean(TAILOR_ADS_PREF, false);
    }

    public static void setTailorAds(boolean isTailorAds) {
        PrefsIoUtil.setBoolean(TAILOR_ADS_PREF, isTailorAds);
    }

}
