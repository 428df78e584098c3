/*
 * Lets the user pick a number of day routes in a dialog and brings both the caller's RouteItem
 * list and the Firebase node routes/<userId>/<appId> to that count. The constructor keeps the
 * context and, when it implements OnRoute, uses it as the callback. showPicker records the list
 * size in currentCount, and the OK handler compares it with pickerValue. It then adds days at the
 * end, asks before removing days from the end, or seeds days into an empty list. The list is
 * changed in place, and OnRoute.updateAdapter is called after the dialog closes.
 */
package com.beldario.cityguides.helpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.beldario.cityguides.R;
import com.beldario.cityguides.interfaces.OnRoute;
import com.beldario.cityguides.objects.Route;
import com.beldario.cityguides.objects.RouteItem;

import java.util.ArrayList;

public class RoutesHelper {

    //DB
    public static final String ROUTES = "routes";
    /**
     * Root reference of the Firebase database; every write below goes under ROUTES, then userId,
     * then appId.
     */
    private DatabaseReference mDatabase;

    private Context context;
    private int pickerValue = 1;
    private String appId = "";
    @Nullable
    private String userId = null;
    /**
     * Null when the context does not implement OnRoute; each use checks for null, so without a
     * callback the helper still edits the list and the database.
     */
    private OnRoute onRoute = null;
    /**
     * Size of the list when showPicker was last called; all three OK branches compare against this
     * snapshot, not the list's live size.
     */
    private int currentCount = 0;

    public RoutesHelper(Context context, String appId, @Nullable String userId) {
        this.context = context;
        this.appId = appId;
        this.userId = userId;
        mDatabase = FirebaseDatabase.getInstance().getReference();

        try {
            onRoute = (OnRoute)context;
        } catch (ClassCastException e) {

            onRoute = null;
        }
    }

    public void showPicker (final ArrayList<RouteItem> routeItems) {

        currentCount = routeItems.size();

        final Dialog dialog = new Dialog(context);
        dialog.setTitle(context.getString(R.string.enter_number_routes));
        dialog.setContentView(R.layout.route_dialog);
        Button dialogButtonOk = (Button) dialog.findViewById(R.id.route_dialog_ok);
        Button dialogButtonCancel = (Button) dialog.findViewById(R.id.route_dialog_cancel);
        NumberPicker numberPicker = (NumberPicker) dialog.findViewById(R.id.route_dialog_picker);
        // Allows 1 to 31 days, starting at the current count.
        numberPicker.setMaxValue(31);
        numberPicker.setMinValue(1);
        // A NumberPicker limited to 1..31 cannot show 0, so an empty list opens on 1, while 4
        // existing days open on 4.
        pickerValue = Math.max(currentCount, 1);
        numberPicker.setValue(pickerValue);
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                // pickerValue starts at the current count and follows the picker.
                pickerValue = newVal;
            }
        });

        dialogButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a user there is no database path, so OK does nothing and the dialog
                // stays open.
                if (userId == null) {

                    return;
                }

                // Growing: with 3 days and 5 picked, two routes named "Day 4" and "Day 5" are
                // appended.
                if (currentCount > 0 && currentCount < pickerValue) { //ADD

                    /*
                    * Adding new routes
                    * */

                    int addDaysCount = pickerValue - currentCount;
                    for (int i = 0; i < addDaysCount; i ++ ) {

                        Route route = new Route("Day " + (currentCount + i + 1), "user");

                        // push().getKey() makes a new unique child key on the client; the same key
                        // goes into the RouteItem and names the database node, so removal can
                        // later find it.
                        String key = mDatabase.child(ROUTES).child(userId).child(appId).push().getKey();
                        RouteItem routeItem = new RouteItem(route, key);


                        routeItems.add(routeItem);
                        mDatabase.child(ROUTES).child(userId).child(appId).child(key).setValue(route);
                    }
                }
                else if (currentCount > 0 && currentCount > pickerValue) {

                    /*
                    * Need to show confirmation alert about removing items
                    * */

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("The new number of days is less than the current one. Remove " + (currentCount - pickerValue) + " days?");
                    builder.setPositiveButton(context.getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {

                            /*
                            * Removing routes
                            * */

                            int removeCount = currentCount - pickerValue;
                            // Removes from the end: with 5 days and 2 picked, the last three items
                            // and their database nodes are deleted, leaving Day 1 and Day 2.
                            for (int j = 0; j < removeCount; j++) {

                                String key = routeItems.get(routeItems.size() - 1).getKey();
                                routeItems.remove(routeItems.size() - 1);

                                mDatabase.child(ROUTES).child(userId).child(appId).child(key).removeValue();
                            }
                            dialog.dismiss();
                            if (onRoute != null) {

                                // Hands the shortened list back before asking for the redraw.
                                onRoute.setRouteItems(routeItems);
                                onRoute.updateAdapter();
                            }
                        }
                    });
                    builder.setNegativeButton(context.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {

                            dialog.dismiss();
                            if (onRoute != null) {

                                onRoute.updateAdapter();
                            }
                        }
                    });
                    builder.show();
                    // Returns so the picker stays open until the alert is answered; both alert
                    // buttons dismiss it.
                    return;
                }
                else if (currentCount == 0) {

                    /*
                    * Adding default count of routes
                    * */

                    for (int i = 0; i < pickerValue; i++) {

                        // Here currentCount is 0, so names run from "Day 1" to "Day
                        // <pickerValue>".
                        Route route = new Route("Day " + (currentCount + i + 1), "user");

                        String key = mDatabase.child(ROUTES).child(userId).child(appId).push().getKey();
                        RouteItem routeItem = new RouteItem(route, key);

                        routeItems.add(routeItem);
                        mDatabase.child(ROUTES).child(userId).child(appId).child(key).setValue(route);
                    }
                }
                // Also reached when the picked value equals the current count, which changes
                // nothing but still closes the dialog and refreshes.
                dialog.dismiss();
                if (onRoute != null) {

                    onRoute.updateAdapter();
                }
            }
        });

        dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
