/*
 * Checks the city photo gallery. MapGalleryActivity is built and the looper is run until it starts
 * GalleryActivity, whose intent is then used to build the gallery. The test reads the page
 * counter, moves the ViewPager to the second photo, and taps its author line to check the dialog's
 * title and licence text.
 */
package com.beldario.cityguides.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.map_module.MapGalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The city's photo gallery as the main menu opens it (MainActivity.openGallery): the photo list
 * from the stand-in server, paged with its counter, and each photo's author dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    @Test
    public void photosPageWithTheirCounterAndAuthor() throws Exception {
        Application app = ContentCity.install();
        final MapGalleryActivity loader = Robolectric.buildActivity(MapGalleryActivity.class).setup().get();
        // An array slot lets the lambda keep the intent it takes. getNextStartedActivity removes
        // the intent from the queue, so it must be stored on the first hit.
        final Intent[] next = {null};
        ContentCity.waitFor(() -> (next[0] = shadowOf(loader).getNextStartedActivity()) != null);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, next[0]).setup().visible().get();
        TextView counter = (TextView) gallery.findViewById(R.id.gallery_activity_text);
        assertEquals("1/2", counter.getText().toString());

        ViewPager pager = (ViewPager) gallery.findViewById(R.id.map_gallery_activity_pager);
        pager.setCurrentItem(1);
        // The condition is true at once, so waitFor only idles the main looper one pass, letting
        // the page change reach the counter.
        ContentCity.waitFor(() -> true);
        assertEquals("2/2", counter.getText().toString());
        // The second page lies right of the first.
        android.view.View second = pager.getChildAt(0);
        // Child order need not match page order, so the loop keeps whichever child starts furthest
        // right.
        for (int i = 1; i < pager.getChildCount(); i++) {
            second = pager.getChildAt(i).getLeft() > second.getLeft() ? pager.getChildAt(i) : second;
        }
        TextView owner = (TextView) second.findViewById(R.id.pic_fragment_owner);
        assertEquals("Photo: M. Ivanova", owner.getText().toString());
        owner.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The expected title is the pic_owner string with the author's name filled in.
        assertEquals(app.getString(R.string.pic_owner, "M. Ivanova"), shadowOf(dialog).getTitle().toString());
        assertEquals("CC BY 2.0", shadowOf(dialog).getMessage().toString());
    }
}
