/*
 * Shows hotels as rows of a name and an icon. Row 0 is a fixed search entry with its own drawable
 * and background color. Every other row loads the hotel's icon URL with Picasso, cropped to fill,
 * and switches to centered scaling on a fixed background if the load fails.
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

import com.evrotro.hotels.Hotel;
import com.beldario.cityguides.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MenuHotelAdapter extends RecyclerView.Adapter<MenuHotelAdapter.ViewHolder> {
    private Context context;
    private ArrayList<Hotel> hotels;

    /**
     * Keeps the list by reference with no setter; getItemCount reads it directly, so it must not
     * be null.
     */
    public MenuHotelAdapter(Context context, ArrayList<Hotel> hotels) {
        this.hotels = hotels;
        this.context = context;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.menu_recycler_image_adapter_text);
            imageView = (ImageView) itemView.findViewById(R.id.menu_recycler_image_adapter_icon);

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.menu_recycler_image_adapter, viewGroup, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.textView.setText(hotels.get(position).getName());
        if (position != 0) {
            // The scale type is set before loading because onSuccess leaves it untouched.
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Picasso.with(context).load(hotels.get(position).getIconUrl()).error(R.drawable.ic_signal_wifi_off_black_40dp).into(holder.imageView, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                    // On error Picasso has already placed the wifi-off drawable; CENTER_INSIDE
                    // shows it whole rather than cropped.
                    holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    holder.imageView.setBackgroundColor(Color.parseColor("#D3D3D3"));
                }
            });
        } else {
            // Cancels so a pending hotel image for this view's earlier position doesn't replace
            // the search icon.
            Picasso.with(context).cancelRequest(holder.imageView);
            holder.imageView.setImageResource(R.drawable.ic_search_white);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.imageView.setBackgroundColor(Color.parseColor("#FFA500"));
        }
    }

    @Override
    public int getItemCount() {
        return hotels.size();
    }
}
