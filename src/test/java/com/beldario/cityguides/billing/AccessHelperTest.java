package com.beldario.cityguides.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.beldario.cityguides.helper.MyPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The offline-map trial as FavoritesActivity and MoreInfoFragment apply it on each offline open.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final MyPreferencesManager prefs = new MyPreferencesManager(context);
    private final AccessHelper accessHelper = new AccessHelper();

    /**
     * One offline open: the remaining count shown, or -1 when the online map opens instead.
     */
    private int offlineOpen() {
        if (!accessHelper.isNeedShowBuyAlert(prefs)) {
            return Integer.MAX_VALUE;
        }
        int count = accessHelper.addCounter(prefs);
        boolean blocked = accessHelper.isAccessBlockThroughFile(context);
        return count < 5 && !blocked ? 5 - count : -1;
    }

    @Test
    public void fiveFreeOfflineOpensThenBlockedForGood() {
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            shown.add(offlineOpen());
        }
        assertEquals("[5, 4, 3, 2, 1, -1, -1]", shown.toString());
        assertTrue(accessHelper.isAccessDenied(context, prefs));

        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        assertEquals(-1, offlineOpen());
    }

    @Test
    public void boughtAccessIsNeverCountedOrDenied() {
        prefs.saveIntPreferences("offline_map_access", 1);
        for (int i = 0; i < 7; i++) {
            assertEquals(Integer.MAX_VALUE, offlineOpen());
        }
        assertFalse(accessHelper.isAccessDenied(context, prefs));
    }
}
