/*
 * Abstract list adapter that turns an array of MarkersSorted entries into attraction rows with a
 * title, a photo, a distance and a favorite star. Each row's data is the entry's item map, read by
 * the keys name, server_id and icon_url. Favorite state lives in a HashSet of server ids that the
 * caller hands in through setServerIdSet; star taps change that same set and save the change
 * through FavoriteHelper. Taps on a row go to openItem, which subclasses supply.
 */
package com.beldario.cityguides.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.ads.NativeAdsHelper;
import com.beldario.cityguides.helper.Helper;
import com.beldario.cityguides.interfaces.OnNoSignIn;
import com.beldario.cityguides.map_module.FavoriteHelper;
import com.beldario.cityguides.map_module.MarkersSorted;
import com.beldario.cityguides.objects.Attraction;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public abstract class AttractionsAdapter extends BaseAdapter {
    private static final String TAG = "AttractionsAdapter";
    /**
     * Current rows; must be non-null because getCount and refreshListView read its length.
     */
    private MarkersSorted[] array;
    private Context context;
    private NativeAdsHelper nativeAdsHelper;
    private File picsDirectory;
    private OnNoSignIn onNoSignIn;

    /**
     * Server ids marked as favorite. The set is stored by reference, so star taps change the
     * caller's set. While it is null, stars show as empty and taps do nothing.
     */
    private HashSet<String> serverIdSet = null;
    private String userId = "";

    private FavoriteHelper favoriteHelper;


    public AttractionsAdapter(Context context, MarkersSorted[] array, String userId, String appId) {
        this.context = context;
        try {
            // A host context that does not implement OnNoSignIn leaves this null, which lets star
            // taps through without a sign-in check.
            this.onNoSignIn = (OnNoSignIn) this.context;
        } catch (ClassCastException e) {
            this.onNoSignIn = null;
        }

        this.array = array;
        this.userId = userId;

        // Local cache root for this app's pictures: the app's folder plus pics/<appId>/.
        this.picsDirectory = new File(new Helper(this.context).getMobotexFolder() + "pics/" + appId + "/");

        this.favoriteHelper = new FavoriteHelper(this.context, R.drawable.ic_star_white_36dp, R.drawable.ic_star_border_white_36dp);
        this.favoriteHelper.setStarColorWhite(true);

        nativeAdsHelper = new NativeAdsHelper(this.context, false, true);
    }

    public void setServerIdSet(HashSet<String> serverIdSet) {
        this.serverIdSet = serverIdSet;
    }

    /**
     * Replaces the rows wholesale and redraws; the new array must be non-null since its length is
     * logged.
     */
    public void refreshListView(MarkersSorted[] array) {
        this.array = array;
        Log.d(TAG, "array.length 2 = " + array.length);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return array.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewHolder holder;
        final HashMap item = array[position].item;
        holder = new ViewHolder();

        // A recycled FrameLayout is not reused; a fresh row layout is inflated instead.
        if (convertView == null || convertView instanceof FrameLayout) {
            convertView = inflater.inflate(R.layout.attractions_adapter, parent, false);
        }

        holder.title = (TextView) convertView.findViewById(R.id.attractions_adapter_title);
        holder.ratingTv = (TextView) convertView.findViewById(R.id.attractions_adapter_rating);
        holder.icon = (ImageView) convertView.findViewById(R.id.attractions_adapter_icon);
        holder.favoriteButton = (ImageView) convertView.findViewById(R.id.attractions_adapter_favorite);
        holder.distanceTv = (TextView) convertView.findViewById(R.id.attractions_adapter_cite);

        Log.d(TAG, "name: " + (String) item.get("name") + ", server_id:" + (String) item.get("server_id"));

        Object title = item.get("name");
        if (title != null) {
            holder.title.setText(title.toString());
        } else {
            holder.title.setText("");
        }

        String icon_url = (String) item.get("icon_url");
        Log.d(TAG, "iconUrl: " + icon_url);

        if (icon_url != null && !icon_url.equals("")) {
            // A local copy at pics/<appId>/690/<server_id>.jpg is preferred over the network.
            File file = new File(picsDirectory, "690/" + (String) item.get("server_id") + ".jpg");
            if (file.exists()) {
                Picasso.with(context)
                        .load(file)
                        .error(R.drawable.ic_signal_wifi_off_black_40dp)
                        .into(holder.icon, new Callback() {
                            @Override
                            public void onSuccess() {
                                // A loaded photo is stretched to fill the view; a failed one shows
                                // the error drawable centered on light grey.
                                holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
                            }

                            @Override
                            public void onError() {
                                holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                holder.icon.setBackgroundColor(Color.parseColor("#D3D3D3"));
                            }
                        });
            } else {
                Log.d(TAG, "File NOT exist: " + file.getAbsolutePath());
                // The remote photo URL is derived from the icon URL, e.g. .../icon_12.jpg becomes
                // .../600x390_12.jpg; every occurrence of icon_ is replaced.
                String url = icon_url.replace("icon_", "600x390_");
                Picasso.with(context)
                        .load(url)
                        .error(R.drawable.ic_signal_wifi_off_black_40dp)
                        .into(holder.icon, new Callback() {
                            @Override
                            public void onSuccess() {
                                holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
                            }

                            @Override
                            public void onError() {
                                holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                holder.icon.setBackgroundColor(Color.parseColor("#D3D3D3"));
                            }
                        });
            }
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            // Cancelling first stops a pending load for the previous row bound to this recycled
            // view from replacing the placeholder.
            Picasso.with(context).cancelRequest(holder.icon);
            holder.icon.setImageResource(R.drawable.ic_photo_white_80dp);
            holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.icon.setBackgroundColor(Color.parseColor("#808080"));
        }

        // A distance of exactly 0 leaves the distance text empty.
        holder.distanceTv.setText("");
        if (array[position].distance != 0) {
            // Miles for US and UK, kilometers elsewhere
            if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")) {
                // Uses 1.609344 km per mile, e.g. 8.0467 km shows 5.00. String.format uses the
                // default locale, so the decimal separator can be a comma.
                float mDistance = (float) (array[position].distance / 1.609344d);
                holder.distanceTv.setText(String.format("%.2f", mDistance) + " " + context.getString(R.string.default_mills));
            } else {
                holder.distanceTv.setText(String.format("%.2f", array[position].distance) + " " + context.getString(R.string.default_kilometers));
            }
        }

        // Built once per bind and captured by both click listeners below.
        final Attraction attraction = new Attraction(item);
        // Hands this row's star view to the shared FavoriteHelper before its image is set.
        this.favoriteHelper.setFavBtn(holder.favoriteButton);
        // The star is drawn filled only when this row's server_id is in the set.
        if (this.serverIdSet != null && this.serverIdSet.contains(item.get("server_id"))) {
            holder.favoriteButton.setImageResource(R.drawable.ic_star_white_36dp);
        } else {
            holder.favoriteButton.setImageResource(R.drawable.ic_star_border_white_36dp);
        }

        holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling is allowed for a non-empty userId, or when there is no OnNoSignIn host;
                // otherwise the host shows its sign-in snackbar.
                if ((userId != null && !userId.isEmpty()) || onNoSignIn == null) {
                    if (serverIdSet != null) {
                        // Removes or adds the id, then saves the new state for this user: false on
                        // removal, true on addition.
                        if (serverIdSet.contains(item.get("server_id"))) {
                            serverIdSet.remove(item.get("server_id"));
                            AttractionsAdapter.this.favoriteHelper.setAttractionsStatus(userId, attraction, false);
                        } else {
                            serverIdSet.add((String) item.get("server_id"));
                            AttractionsAdapter.this.favoriteHelper.setAttractionsStatus(userId, attraction, true);
                        }

                        // Redraws all rows so each star reflects the changed set.
                        AttractionsAdapter.this.notifyDataSetChanged();
                    }
                } else {
                    onNoSignIn.showNoEnterSnackBar();
                }
            }
        });


        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openItem(attraction);
            }
        });

        return convertView;
    }

    /**
     * Called with the row's Attraction when the row is tapped.
     */
    public abstract void openItem(Attraction attraction);

    /**
     * Filled with freshly looked-up views on every getView call; it is not kept on the row view.
     */
    static class ViewHolder {
        TextView title;
        TextView ratingTv, distanceTv;
        ImageView icon, favoriteButton;
    }
}
