/*
 * Holds the start point, end point and travel mode chosen on the routing screen and turns them
 * into the result returned to the caller. The constructor keeps the three buttons and attaches its
 * own click listeners to them. The start and end buttons open a three-choice dialog. Picking the
 * current location fills the point directly, while search and favorites launch another activity
 * for a result, with request codes 464 and 741; the hosting activity feeds those answers back
 * through the public setters. The generate button first checks access and offers a purchase when
 * it is denied. It then requires both points and finishes the hosting RoutingActivity with the
 * coordinates, names and mode as extras.
 */
package com.beldario.cityguides.map_module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.beldario.cityguides.R;
import com.beldario.cityguides.billing.AccessHelper;
import com.beldario.cityguides.billing.BillingHelper;
import com.beldario.cityguides.helper.FlurryUtil;
import com.beldario.cityguides.helper.MyPreferencesManager;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public class RoutingHelper
{
    final String LOG_TAG = "RoutingHelper";

    Context context;
    /**
     * The most recently shown start or end choice dialog. It is kept so that the dialog's item
     * click handler can dismiss it once a choice is made.
     */
    AlertDialog alertDialog;
    MyPreferencesManager myPreferencesManager;
    MyLocationManager myLocationManager;
    AccessHelper accessHelper;
    BillingHelper billingHelper;

    Button startPoint, endPoint, generate;

    /**
     * A coordinate of exactly 0 counts as unset. clickAtGenerateButton refuses to route while
     * either point has a zero latitude or longitude.
     */
    double startLat = 0, startLng = 0, endLat = 0, endLng = 0;
    /**
     * Names are copied into the result extras. They are cleared when a point is taken from the
     * current location.
     */
    String startName = "", endName = "";
    /**
     * Car is the default until setRouteType is called from the activity's radio buttons.
     */
    boolean isByCar = true;

    public RoutingHelper(Context context,
                         MyPreferencesManager myPreferencesManager,
                         MyLocationManager myLocationManager,
                         Button startPoint,
                         Button endPoint,
                         Button generate,
                         BillingHelper billingHelper,
                         AccessHelper accessHelper)
    {
        this.context = context;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.myPreferencesManager = myPreferencesManager;
        this.myLocationManager = myLocationManager;
        this.generate = generate;
        this.billingHelper = billingHelper;
        this.accessHelper = accessHelper;

        // The listeners are attached here, so the buttons passed in must already be looked up and
        // must not be replaced afterwards.
        setStartClickListener();
        setEndClickListener();
        setGenerateClickListener();
    }

    private void setEndClickListener()
    {
        endPoint.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clickAtEndButton();
            }
        });
    }

    private void setStartClickListener()
    {
        startPoint.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clickAtStartButton();
            }
        });
    }

    private void setGenerateClickListener()
    {
        generate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clickAtGenerateButton();
            }
        });
    }

    private void clickAtGenerateButton()
    {
        // When access is denied, a non-cancelable dialog offers a purchase instead of building a
        // route. The Buy button calls buyPressed(false), Cancel only closes the dialog, and
        // queryIsUserPremium is handed the shown dialog.
        if (accessHelper.isAccessDenied(context, myPreferencesManager))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setMessage(context.getString(R.string.click_buy));
            builder.setPositiveButton(context.getString(R.string.buy), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    billingHelper.buyPressed(false);
                }
            });

            builder.setNegativeButton(context.getString(R.string.default_cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });

            AlertDialog dialog = builder.show();

            billingHelper.queryIsUserPremium(dialog);
        }
        else
        {
            // Validation checks the start point before the end point, so only the first missing
            // point is reported. Each message quotes the button's label followed by the "field is
            // required" text.
            if (startLat == 0 || startLng == 0)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("\"" + context.getString(R.string.routing_from) + "\" - " + context.getString(R.string.field_is_required));
                builder.setPositiveButton(context.getString(R.string.default_ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                });
                builder.show();
            }
            else if (endLat == 0 || endLng == 0)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("\"" + context.getString(R.string.routing_to) + "\" - " + context.getString(R.string.field_is_required));
                builder.setPositiveButton(context.getString(R.string.default_ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                });
                builder.show();
            }
            else
            {
                // start routing

                Intent intent = new Intent();

                intent.putExtra("startLat", startLat);
                intent.putExtra("startLng", startLng);
                intent.putExtra("endLat", endLat);
                intent.putExtra("endLng", endLng);
                intent.putExtra("startName", startName);
                intent.putExtra("endName", endName);

                // isByCar becomes routingType "car" or "foot", and a matching analytics event is
                // logged under "routing"/"generate".
                String routeType = "";
                if (isByCar)
                {
                    Log.d(LOG_TAG, "car");
                    routeType = "car";
                    sendEvent("routing", "generate", "car");
                }
                else
                {
                    Log.d(LOG_TAG, "foot");
                    routeType = "foot";
                    sendEvent("routing", "generate", "foot");
                }

                intent.putExtra("routingType", routeType);

                // The result is delivered only when the context is a RoutingActivity. In any other
                // context the intent is built but never used.
                if (context instanceof RoutingActivity)
                {
                    RoutingActivity routingActivity = (RoutingActivity) context;
                    routingActivity.setResult(Activity.RESULT_OK, intent);
                    routingActivity.finish();
                }
            }
        }
    }

    /**
     * Shows a single-choice list with nothing preselected (-1). Index 0 uses the current location,
     * 1 opens SearchActivity in routing mode and 2 opens FavoriteListActivity, both with request
     * code 464. Any choice closes the dialog afterwards.
     */
    private void clickAtStartButton()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final String[] values = new String[]{context.getString(R.string.routing_my_location),
                context.getString(R.string.default_search),
                context.getString(R.string.default_favorite)};
        builder.setSingleChoiceItems(values,
                -1,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        sendEvent("routing", "start point", "loads");

                        // 0 my location
                        // 1 search
                        // 2 favourite

                        if (which == 1)
                        {
                            sendEvent("routing", "start point", "by search");

                            // open search
                            Intent intent = new Intent(context, SearchActivity.class);
                            intent.putExtra("master_type", "routing");
                            ((Activity) context).startActivityForResult(intent, 464);
                        }
                        else if (which == 0)
                        {
                            sendEvent("routing", "start point", "my location");

                            Location location = myLocationManager.getLocation();

                            if (location != null)
                            {
                                // A fix outside the map area is replaced by the map center stored
                                // in latitude_center and longitude_center, and a long toast is
                                // shown. If those preferences are empty, the point stays 0 and
                                // generating later reports the start as missing.
                                if (!MapHelper.isPointInMap(location.getLatitude(), location.getLongitude()))
                                {
                                    startLat = getLatitudeCenter();
                                    startLng = getLongitudeCenter();

                                    Toast toast = Toast.makeText(context, context.getString(R.string.location_outside_the_map), Toast.LENGTH_LONG);
                                    toast.show();
                                }
                                else
                                {
                                    startLat = location.getLatitude();
                                    startLng = location.getLongitude();
                                }

                                // Clearing the name makes the result carry an empty startName. The
                                // button shows the coordinates rounded to four places, so
                                // 48.856613 becomes "48.8566".
                                startName = "";

                                startPoint.setText(round(startLat, 4) + ", " + round(startLng, 4));
                            }
                            else
                            {
                                sendEvent("routing", "start point", "my location not found");
                                Toast toast = Toast.makeText(context, context.getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                        else
                        {
                            sendEvent("routing", "start point", "favorite");

                            Intent intent = new Intent(context, FavoriteListActivity.class);
                            ((Activity) context).startActivityForResult(intent, 464);
                        }

                        if (alertDialog != null)
                        {
                            alertDialog.dismiss();
                        }
                    }
                });

        alertDialog = builder.show();
    }
    /**
     * Works like clickAtStartButton but fills the end fields and uses request code 741, so that
     * onActivityResult can tell the two pickers apart.
     */
    private void clickAtEndButton()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final String[] values = new String[]{context.getString(R.string.routing_my_location),
                context.getString(R.string.default_search),
                context.getString(R.string.default_favorite)};
        builder.setSingleChoiceItems(values,
                -1,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        sendEvent("routing", "end point", "loads");
                        
                        // 0 my location
                        // 1 search
                        // 2 favourite

                        if (which == 1)
                        {
                            sendEvent("routing", "end point", "by search");
                            // open search
                            Intent intent = new Intent(context, SearchActivity.class);
                            intent.putExtra("master_type", "routing");
                            ((Activity) context).startActivityForResult(intent, 741);
                        }
                        else if (which == 0)
                        {
                            sendEvent("routing", "end point", "my location");

                            Location location = myLocationManager.getLocation();

                            if (location != null)
                            {
                                // This uses the same fallback as the start point: outside the map,
                                // the stored map center is used, or 0 when none is stored.
                                if (!MapHelper.isPointInMap(location.getLatitude(), location.getLongitude()))
                                {
                                    endLat = getLatitudeCenter();
                                    endLng = getLongitudeCenter();

                                    Toast toast = Toast.makeText(context, context.getString(R.string.location_outside_the_map), Toast.LENGTH_LONG);
                                    toast.show();
                                }
                                else
                                {
                                    endLat = location.getLatitude();
                                    endLng = location.getLongitude();
                                }

                                endName = "";

                                endPoint.setText(round(endLat, 4) + ", " + round(endLng, 4));
                            }
                            else
                            {
                                sendEvent("routing", "end point", "my location not found");
                                Toast toast = Toast.makeText(context, context.getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                        else
                        {
                            sendEvent("routing", "end point", "favorite");

                            Intent intent = new Intent(context, FavoriteListActivity.class);
                            ((Activity) context).startActivityForResult(intent, 741);
                        }

                        if (alertDialog != null)
                        {
                            alertDialog.dismiss();
                        }
                    }
                });
        alertDialog = builder.show();
    }

    /**
     * Rounds half up to the given number of decimal places, starting from the double's decimal
     * string, so 12.34565 becomes 12.3457 regardless of how the double is stored in binary. The
     * result is narrowed to float for display.
     */
    private float round(double value, int signs)
    {
        return new BigDecimal(Double.toString(value)).setScale(signs, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    public void setRouteType(boolean isByCar)
    {
        this.isByCar = isByCar;
    }

    /**
     * Sets the coordinates only. The button text changes in setStartName, so that call must come
     * afterwards for the new coordinates to be shown.
     */
    public void setStartCoordinates(double lat, double lng)
    {
        this.startLat = lat;
        this.startLng = lng;
    }

    /**
     * A non-empty name is stored and shown. A null or empty name leaves the previous startName
     * unchanged and shows the rounded coordinates instead, for example "48.8566, 2.3522".
     */
    public void setStartName(String startName)
    {
        if (startName != null && !startName.equals(""))
        {
            this.startName = startName;
            startPoint.setText(startName);
        }
        else
        {
            startPoint.setText(round(startLat, 4) + ", " + round(startLng, 4));
        }
    }

    /**
     * Follows the same rule as setStartName: only a non-empty name replaces endName, and otherwise
     * the button shows the rounded end coordinates.
     */
    public void setEndName(String endName)
    {
        if (endName != null && !endName.equals(""))
        {
            this.endName = endName;
            endPoint.setText(endName);
        }
        else
        {
            endPoint.setText(round(endLat, 4) + ", " + round(endLng, 4));
        }
    }

    public void setEndCoordinates(double lat, double lng)
    {
        this.endLat = lat;
        this.endLng = lng;
    }

    /**
     * Parses the stored map-center latitude and returns 0 when the preference is empty. Text that
     * isn't a number makes Double.valueOf throw NumberFormatException.
     */
    private double getLatitudeCenter()
    {
        String centerLatitudeString = myPreferencesManager.loadStringPreferences("latitude_center"); // load string
        Log.d("RoutingHelper", "centerLatitudeString= " + centerLatitudeString);

        if (!centerLatitudeString.equals("")) // but no need if string is empty
        {
            return Double.valueOf(centerLatitudeString); // parse string to double
        }

        return 0;
    }

    /**
     * Does the same for the map-center longitude, with the same empty and non-numeric cases as
     * getLatitudeCenter.
     */
    private double getLongitudeCenter()
    {
        String centerLongitudeString = myPreferencesManager.loadStringPreferences("longitude_center"); // load string
        Log.d("RoutingHelper", "centerLongitudeString= " + centerLongitudeString);

        if (!centerLongitudeString.equals("")) // but no need if string is empty
        {
            return Double.valueOf(centerLongitudeString); // parse string to double
        }

        return 0;
    }

    /**
     * Logs one analytics event under the category, with a single parameter that maps the action to
     * the label. A null or empty label becomes "load", so ("routing", "start point", null) logs
     * {"start point": "load"}.
     */
    public void sendEvent(String category, String action, String label) {
        label = label == null || label.isEmpty() ? "load" : label;
        Map<String, String> params = new HashMap<String, String>();
        params.put(action, label);
        FlurryUtil.logEvent(category, params);
    }
}
