/*
 * Shows restaurants as rows of a name and an icon, reusing MenuAttractionsAdapter's holder and
 * layout. Row 0 is a fixed entry with its own drawable and color. Every other row first looks for
 * a local rest_<serverId>.jpg under pics/<appId>/ in the Helper folder and loads it with Picasso.
 * Without that file, the row loads a remote image whose address is built from appId and the server
 * id, and callbacks adjust scaling once the result is known.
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
import com.beldario.cityguides.helper.Helper;
import com.beldario.cityguides.objects.Restaurant;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class MenuRestaurantsAdapter extends RecyclerView.Adapter<MenuAttractionsAdapter.ViewHolder> {
    private Context context;
    private ArrayList<Restaurant> restaurants;
    private static String TAG = "MenuRestaurantsAdapter";
    /**
     * Used in both the local folder path and the remote image address, so one value selects
     * pictures in both places.
     */
    private String appId;

    /**
     * Keeps the list by reference; getItemCount has no null check, so a null list throws when the
     * RecyclerView asks for the count.
     */
    public MenuRestaurantsAdapter(Context context, ArrayList<Restaurant> restaurants, String appId) {
        this.restaurants = restaurants;
        this.context = context;
        this.appId = appId;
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
    public MenuAttractionsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.menu_recycler_image_adapter, viewGroup, false);
        MenuAttractionsAdapter.ViewHolder vh = new MenuAttractionsAdapter.ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(final MenuAttractionsAdapter.ViewHolder holder, int position) {
        holder.textView.setText(restaurants.get(position).getName());
        // Position 0 uses only the restaurant's name, never its picture data.
        if (position == 0) {
            // Cancels first so an earlier image request on this recycled view cannot overwrite the
            // fixed icon.
            Picasso.with(context).cancelRequest(holder.imageView);
            holder.imageView.setImageResource(R.drawable.ic_restaurant_menu_white_40dp);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.imageView.setBackgroundColor(Color.parseColor("#fa4778"));
        } else {
            File picsFolderPath = new File(new Helper(context).getMobotexFolder() + "pics/" + appId + "/");
            // Example: appId "12" and server id 5 give the Helper folder string followed by
            // pics/12/rest_5.jpg, with no "204/" subfolder as the attractions path has.
            File picFile = new File(picsFolderPath, "rest_" + restaurants.get(position).getServerId() + ".jpg");
            if (picFile.exists()) {
                // Scale type and background are set before the load because this call has no
                // callback to set them afterwards.
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.imageView.setBackgroundColor(Color.parseColor("#D3D3D3"));
                Picasso.with(context).load(picFile).error(R.drawable.ic_signal_wifi_off_black_40dp).into(holder.imageView);
            } else {
                // The remote file name is the bare server id with no "rest_" prefix, unlike the
                // local file name.
                String iconPath = "http://img.guidehost.example/files/imgfor/" + appId + "/" + restaurants.get(position).getServerId() + ".jpg";
                Picasso.with(context).load(iconPath).error(R.drawable.ic_signal_wifi_off_black_40dp).into(holder.imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        holder.imageView.setBackgroundColor(Color.parseColor("#D3D3D3"));
                    }

                    @Override
                    public void onError() {
                        // On failure the wifi-off drawable appears, and CENTER_INSIDE shows it
                        // whole; both outcomes set the same background.
                        holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        holder.imageView.setBackgroundColor(Color.parseColor("#D3D3D3"));
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return restaurants.size();
    }
}
