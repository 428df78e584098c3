/*
 * Abstract list adapter that turns an array of MarkersSorted entries into restaurant rows with a
 * name, a score badge, a four-step price indicator, a photo and a distance. Each entry's item map
 * is wrapped in a Restaurant, which supplies the score, price and server id. Photos come from a
 * local cached file when one exists, and otherwise from a remote address built from the app id.
 * Row taps go to openItem, which subclasses supply along with the tapped view.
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
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.map_module.MarkersSorted;
import com.beldario.cityguides.objects.Restaurant;
import com.beldario.cityguides.utils.ColorsManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public abstract class FoursquareAdapter extends BaseAdapter {
    /**
     * This log tag is the same as the other list adapter's, so log lines from both share one tag.
     */
    private static final String TAG = "AttractionsAdapter";
    private MarkersSorted[] array;
    private Context context;
    private NativeAdsHelper nativeAdsHelper;
    private String appId = "";
    private File picsDirectory;
    /**
     * Badge background color, read once from the stored title color when the adapter is built.
     */
    private int mainColor;

    public FoursquareAdapter(Context context, MarkersSorted[] array, String appId) {
        this.context = context;
        this.array = array;

        ColorsManager colorsManager = new ColorsManager(this.context);
        this.mainColor = colorsManager.getTitleColor(new MyPreferencesManager(this.context));

        this.appId = appId;
        // Local picture cache for this app: the app's folder plus pics/<appId>/.
        this.picsDirectory = new File(new Helper(this.context).getMobotexFolder() + "pics/" + appId + "/");

        nativeAdsHelper = new NativeAdsHelper(context, false, true);
    }

    /**
     * Replaces the rows wholesale and redraws; the array must be non-null since its length is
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
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewHolder holder;
        final HashMap item = array[position].item;
        holder = new ViewHolder();

        // A recycled FrameLayout is discarded, and the restaurant row layout is inflated fresh.
        if (convertView == null || convertView instanceof FrameLayout) {
            convertView = inflater.inflate(R.layout.foursquare_adapter, parent, false);
        }

        holder.title = (TextView) convertView.findViewById(R.id.foursquare_adapter_title);
        holder.icon = (ImageView) convertView.findViewById(R.id.foursquare_adapter_icon);
        holder.scoreTv = (TextView) convertView.findViewById(R.id.foursquare_adapter_score);
        holder.distanceTv = (TextView) convertView.findViewById(R.id.foursquare_adapter_cite);
        holder.d1Iv = (ImageView) convertView.findViewById(R.id.foursquare_adapter_d1);
        holder.d2Iv = (ImageView) convertView.findViewById(R.id.foursquare_adapter_d2);
        holder.d3Iv = (ImageView) convertView.findViewById(R.id.foursquare_adapter_d3);
        holder.d4Iv = (ImageView) convertView.findViewById(R.id.foursquare_adapter_d4);

        Log.d(TAG, "name: " + (String) item.get("name") + ", server_id:" + (String) item.get("server_id"));

        Object title = item.get("name");
        if (title != null) {
            holder.title.setText(title.toString());
        } else {
            holder.title.setText("");
        }

        // Built once per bind and also captured by the row's click listener.
        final Restaurant restaurant = new Restaurant(item);

        // A rate of exactly 0 shows the no-reviews text instead of a number; either way the badge
        // takes mainColor.
        if (restaurant.getRate() == 0) {
            holder.scoreTv.setBackgroundColor(mainColor);
            holder.scoreTv.setText(context.getResources().getString(R.string.no_reviews));
        } else {
            holder.scoreTv.setBackgroundColor(mainColor);
            double res = restaurant.getRate();
            holder.scoreTv.setText(String.valueOf(res));
        }

        // Price n lights the first n icons at full opacity and dims the rest to 0.3, e.g. price 2
        // lights d1 and d2. A value outside 0..4 sets no alpha, so a recycled row keeps the
        // previous row's state.
        switch (restaurant.getPrice()) {
            case 0:
                holder.d1Iv.setAlpha(0.3f);
                holder.d2Iv.setAlpha(0.3f);
                holder.d3Iv.setAlpha(0.3f);
                holder.d4Iv.setAlpha(0.3f);

                break;
            case 1:
                holder.d1Iv.setAlpha(1f);
                holder.d2Iv.setAlpha(0.3f);
                holder.d3Iv.setAlpha(0.3f);
                holder.d4Iv.setAlpha(0.3f);

                break;
            case 2:
                holder.d1Iv.setAlpha(1f);
                holder.d2Iv.setAlpha(1f);
                holder.d3Iv.setAlpha(0.3f);
                holder.d4Iv.setAlpha(0.3f);

                break;
            case 3:
                holder.d1Iv.setAlpha(1f);
                holder.d2Iv.setAlpha(1f);
                holder.d3Iv.setAlpha(1f);
                holder.d4Iv.setAlpha(0.3f);

                break;
            case 4:
                holder.d1Iv.setAlpha(1f);
                holder.d2Iv.setAlpha(1f);
                holder.d3Iv.setAlpha(1f);
                holder.d4Iv.setAlpha(1f);

                break;
        }

        // The local file is pics/<appId>/rest_<serverId>.jpg, named from Restaurant.getServerId().
        File file = new File(picsDirectory, "rest_" + restaurant.getServerId() + ".jpg");

        if (file.exists()) {
            Picasso.with(context)
                    .load(file)
                    .error(R.drawable.ic_photo_white_80dp)
                    .into(holder.icon, new Callback() {
                        @Override
                        public void onSuccess() {
                            // Loaded photos are stretched to fill the view.
                            holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
                        }

                        @Override
                        public void onError() {
                            holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            holder.icon.setBackgroundColor(Color.parseColor("#808080"));
                        }
                    });
        } else {
            // The remote fallback is built from appId and the map's server_id. A failure from
            // either source shows the photo placeholder centered on grey.
            String url = "http://images.example/files/imgfor/" + appId + "/" + (String) item.get("server_id") + ".jpg";
            Picasso.with(context)
                    .load(url)
                    .error(R.drawable.ic_photo_white_80dp)
                    .into(holder.icon, new Callback() {
                        @Override
                        public void onSuccess() {
                            holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
                        }

                        @Override
                        public void onError() {
                            holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            holder.icon.setBackgroundColor(Color.parseColor("#808080"));
                        }
                    });
        }

        // Shown whichever source loaded the photo.
        holder.icon.setVisibility(View.VISIBLE);

        // A distance of 0 leaves the text empty. Otherwise kilometers are shown, or miles for US and GB,
        // e.g. 5.0 km shows 3.11 mi.
        if (array[position].distance != 0) {
            // Miles for US and UK, kilometers elsewhere
            if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")) {
                // Uses 1.609344 km per mile; the formatted number follows the default locale's
                // decimal separator.
                float mDistance = (float) (array[position].distance / 1.609344d);
                holder.distanceTv.setText(String.format("%.2f", mDistance) + " " + context.getString(R.string.default_mills));
            } else {
                holder.distanceTv.setText(String.format("%.2f", array[position].distance) + " " + context.getString(R.string.default_kilometers));
            }
        } else {
            // Cleared explicitly so a recycled row does not keep a previous distance.
            holder.distanceTv.setText("");
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the tapped row view along with the restaurant built for this position.
                openItem(restaurant, v);
            }
        });

        return convertView;
    }

    /**
     * Implemented by subclasses; receives the row's Restaurant and the view that was tapped.
     */
    public abstract void openItem(Restaurant restaurant, View v);

    /**
     * Re-filled with views looked up on each getView; the four d*Iv views form the price
     * indicator.
     */
    static class ViewHolder {
        TextView title;
        TextView scoreTv, distanceTv;
        ImageView icon, d1Iv, d2Iv, d3Iv, d4Iv;
    }
}
