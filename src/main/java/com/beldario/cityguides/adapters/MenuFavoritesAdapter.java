/*
 * Shows favorites as rows of a name and an icon, reusing MenuAttractionsAdapter's row holder and
 * the menu_recycler_image_adapter layout. Row 0 always shows a fixed favorite drawable on a fixed
 * color. Every other row loads its icon URL through Picasso or, when that URL is empty, shows a
 * photo placeholder. No local file is checked, and a null list just yields no rows.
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

public class MenuFavoritesAdapter extends RecyclerView.Adapter<MenuAttractionsAdapter.ViewHolder> {
    private Context context;
    private ArrayList<Favorite> favorites;

    public MenuFavoritesAdapter(Context context, ArrayList<Favorite> favorites) {
        this.favorites = favorites;
        this.context = context;
    }

    /**
     * Replaces the favorites reference; no notify call is made, so the caller must trigger the
     * refresh.
     */
    public void setAttractions(ArrayList<Favorite> favorites) {
        this.favorites = favorites;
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
    public void onBindViewHolder(final MenuAttractionsAdapter.ViewHolder holder, final int position) {
        holder.textView.setText(favorites.get(position).getName());
        // Position 0 is the header entry whatever Favorite sits there; only its name is used.
        if (position != 0) {
            if (!favorites.get(position).getIconUrl().isEmpty()) {
                // On a failed load Picasso shows the wifi-off drawable, and onError switches to
                // CENTER_INSIDE, which scales without cropping.
                Picasso.with(context).load(favorites.get(position).getIconUrl()).error(R.drawable.ic_signal_wifi_off_black_40dp).into(holder.imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        holder.imageView.setBackgroundColor(Color.parseColor("#D3D3D3"));
                    }

                    @Override
                    public void onError() {
                        holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        holder.imageView.setBackgroundColor(Color.parseColor("#D3D3D3"));
                    }
                });
            } else {
                // Cancels so a load still pending from this view's previous position can't replace
                // the placeholder.
                Picasso.with(context).cancelRequest(holder.imageView);
                holder.imageView.setImageResource(R.drawable.ic_photo_white_40dp);
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.imageView.setBackgroundColor(Color.parseColor("#808080"));
            }
        } else {
            Picasso.with(context).cancelRequest(holder.imageView);
            holder.imageView.setImageResource(R.drawable.ic_favorite_white_24px);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.imageView.setBackgroundColor(Color.parseColor("#0000FF"));
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so onBindViewHolder is never called on it.
        if (favorites == null) {
            return 0;
        }
        return favorites.size();
    }
}
