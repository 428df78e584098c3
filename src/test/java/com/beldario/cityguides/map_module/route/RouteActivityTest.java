/*
 * Signs a Google credential into Firebase Auth and stores APP_ID "7", so RouteActivity keeps its
 * days under routes/<uid>/7, then changes the day count through the picker dialog. Each change is
 * checked twice: in the list adapter's count, and in the database, where storedDays counts the
 * children of that node. Shrinking goes through a confirmation AlertDialog. A second activity
 * built at the end shows that the count is read back from storage.
 */
package com.beldario.cityguides.map_module.route;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.beldario.cityguides.R;
import com.beldario.cityguides.helper.FirebaseUtil;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The day routes (RouteActivity with RoutesHelper's day count picker): the picker starts at the
 * current count, more days are added under routes/<uid>/<appId>, fewer are removed after asking.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteActivityTest {

    /**
     * Written by the listener in storedDays on the main looper and read after idling; it is a
     * field because the anonymous class cannot assign a local variable.
     */
    private long stored;

    @Test
    public void dayPickerAddsAndRemovesDaysInTheDatabase() {
        // Must be the same "7" that storedDays uses as the child key.
        new MyPreferencesManager(RuntimeEnvironment.getApplication()).saveStringPreferences("APP_ID", "7");
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("user@example.org", null));
        RouteActivity activity = Robolectric.buildActivity(RouteActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.route_list);

        // From the initial state, picking 3 adds days without asking; both the list and the stored
        // node then hold 3.
        pick(activity, 3);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(3, storedDays());

        // the picker opens at the current count: OK alone changes nothing
        NumberPicker picker = openPicker(activity);
        assertEquals(3, picker.getValue());
        ShadowDialog.getLatestDialog().findViewById(R.id.route_dialog_ok).performClick();
        assertEquals(3, storedDays());

        // Going from 3 to 1 opens a confirmation that names the difference, 3 - 1 = 2 days, and
        // nothing is removed until its positive button is pressed.
        pick(activity, 1);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("The new number of days is less than the current one. Remove 2 days?",
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The removal completes through database callbacks, so the looper runs before the counts
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, storedDays());

        // reopened, the screen reads the stored days
        RouteActivity reopened = Robolectric.buildActivity(RouteActivity.class).setup().get();
        // Lets the load from the database arrive before the new screen's adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ListView) reopened.findViewById(R.id.route_list)).getAdapter().getCount());
    }

    private static NumberPicker openPicker(RouteActivity activity) {
        activity.findViewById(R.id.route_days).performClick();
        // The picker is looked up in the latest dialog rather than the activity, because it lives
        // in the dialog's window.
        return ShadowDialog.getLatestDialog().findViewById(R.id.route_dialog_picker);
    }

    private static void pick(RouteActivity activity, int days) {
        NumberPicker picker = openPicker(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        picker.setValue(days);
        // NumberPicker.setValue does not notify the change listener, so the listener is called by
        // hand with old value 1 and the new count, as a user scroll would.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 1, days);
        dialog.findViewById(R.id.route_dialog_ok).performClick();
    }

    private long storedDays() {
        // Reads the node once and counts its direct children, one per stored day; if the read is
        // cancelled, stored keeps its previous value.
        FirebaseDatabase.getInstance().getReference().child("routes").child(FirebaseUtil.getUserId()).child("7")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        stored = 0;
                        for (DataSnapshot ignored : snapshot.getChildren()) {
                            stored++;
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        // The single-value callback is posted to the main looper, so this idle is what makes
        // stored current before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return stored;
    }
}
