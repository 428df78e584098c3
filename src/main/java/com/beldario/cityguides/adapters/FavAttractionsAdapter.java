/*
 * RecyclerView adapter that shows each Favorite as a row with its name and a photo loaded from the
 * network. Row views are looked up once in ViewHolder and rebound in onBindViewHolder, and the row
 * count follows the list passed in.
 */
package com.beldario.cityguides.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.objects.Favorite;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FavAttractionsAdapter extends RecyclerView.Adapter<FavAttractionsAdapter.ViewHolder> {

    private static final String TAG = "FavAttractionsAdapter";

    private Context context;
    private ArrayList<Favorite> favorites = new ArrayList<>();


    public FavAttractionsAdapter(Context context, ArrayList<Favorite> favorites) {
        this.context = context;
        // The caller's list replaces the empty default and is used by reference, so it must be
        // non-null, and changes to it show once the adapter is notified.
        this.favorites = favorites;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.favorite_attractions_adapter, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Favorite favorite = favorites.get(position);

        holder.title.setText(favorite.getName());

        String icon_url = favorite.getIconUrl();

        if (icon_url != null && !icon_url.equals("")) {
            // The photo URL comes from the icon URL by replacing icon_ with 600x390_, e.g.
            // .../icon_7.jpg gives .../600x390_7.jpg.
            String url = icon_url.replace("icon_", "600x390_");
            holder.icon.setVisibility(View.VISIBLE);
            // Light grey shows while loading; success crops the photo to fill the view, and
            // failure centers the error drawable on grey.
            Picasso.with(context)
                    .load(url)
                    .placeholder(R.color.LightGrey)
                    .error(R.drawable.ic_signal_wifi_off_black_40dp)
                    .into(holder.icon, new Callback() {
                        @Override
                        public void onSuccess() {
                            holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }

                        @Override
                        public void onError() {
                            holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            holder.icon.setBackgroundColor(Color.parseColor("#D3D3D3"));
                        }
                    });
        } else {
            // With no icon URL, any pending load for a previous favorite bound to this holder is
            // cancelled before the placeholder is set.
            Picasso.with(context).cancelRequest(holder.icon);
            holder.icon.setImageResource(R.drawable.ic_photo_white_80dp);
            holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.icon.setBackgroundColor(Color.parseColor("#808080"));
        }
    }

    @Override
    public int getItemCount() {
        return favorites.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView icon;

        /**
         * Views are found once here and reused for every later bind of this holder.
         */
        public ViewHolder(View v) {
            super(v);

            title = (TextView) v.findViewById(R.id.favorite_attractions_adapter_tv);
            icon = (ImageView) v.findViewById(R.id.favorite_attractions_adapter_iv);
        }
    }
}
