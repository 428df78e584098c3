/*
 * Shows attractions as rows of a name and an icon in a RecyclerView. The first two rows get fixed
 * drawables on fixed colors. Each later row looks for a locally stored picture keyed by appId and
 * the attraction's server id, then falls back to the attraction's icon URL, and otherwise shows a
 * placeholder. Picasso does all image loading, and each bind first cancels any pending request on
 * the reused image view.
 */
package com.beldario.cityguides.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.helper.Helper;
import com.beldario.cityguides.objects.Attraction;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class MenuAttractionsAdapter extends RecyclerView.Adapter<MenuAttractionsAdapter.ViewHolder> {
    private Context context;
    private ArrayList<Attraction> attractions;
    private static final String TAG = "MenuAttractionsAdapter";
    /**
     * Set by the constructor and used only to build the local picture folder path.
     */
    private String appId = "";
    public MenuAttractionsAdapter(Context context, ArrayList<Attraction> attractions, String appId) {
        this.attractions = attractions;
        this.context = context;
        this.appId = appId;
    }
    /**
     * Swaps the list reference without notifying the RecyclerView; getItemCount and binding read
     * the new list from then on.
     */
    public void setAttractions(ArrayList<Attraction> attractions){
        this.attractions = attractions;
    }
    /**
     * Holds the row's text and icon views, found once when the row is created so binding does not
     * search the layout again.
     */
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
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.textView.setText(attractions.get(position).getName());
        String serverId = attractions.get(position).getServerId();
        // Example: appId "12" and serverId "7" give the Helper folder string followed by
        // pics/12/204/7.jpg; the folder string is joined with no separator added.
        File picsFolderPath = new File(new Helper(context).getMobotexFolder() + "pics/" + appId + "/");
        File picFile = new File(picsFolderPath, "204/" + serverId + ".jpg");
        // Cancelling before any branch keeps a slower load started for this view's earlier
        // position from overwriting the icon set below.
        Picasso.with(context).cancelRequest(holder.imageView);
        // Rows 0 and 1 are fixed entries whose icons never depend on the attraction data; their
        // names still come from the list.
        if (position == 0) {
            holder.imageView.setImageResource(R.drawable.ic_local_activity_white_24px);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.imageView.setBackgroundColor(Color.parseColor("#FFD700"));
        } else if (position == 1) {
            holder.imageView.setImageResource(R.drawable.ic_photo_white_40dp);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.imageView.setBackgroundColor(Color.parseColor("#8A2BE2"));
        } else {
            // Resets the background, since a recycled view may still carry a color set for rows 0
            // or 1 or by a callback.
            holder.imageView.setBackgroundColor(Color.parseColor("#ffffff"));
            // A local file is preferred over the network; if it fails to decode, Picasso shows the
            // photo placeholder.
            if (picFile.exists()){
                Log.d(TAG, "picFile exists");
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Picasso.with(context).load(picFile).error(R.drawable.ic_photo_white_40dp).into(holder.imageView);
                }else if (!attractions.get(position).getIconUrl().isEmpty()){
               Log.d(TAG, "picFile NOT exists and pic NOT empty");
                Picasso.with(context).load(attractions.get(position).getIconUrl()).error(R.drawable.ic_photo_white_40dp).into(holder.imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // These callbacks run once the load finishes, so the scale type and
                        // background reflect the actual result.
                        holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        holder.imageView.setBackgroundColor(Color.parseColor("#D3D3D3"));
                    }

                    @Override
                    public void onError() {
                        holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        holder.imageView.setBackgroundColor(Color.parseColor("#D3D3D3"));
                    }
                });

            } else{
                Log.d(TAG, "picFile NOT exists and pic is empty");
                holder.imageView.setImageResource(R.drawable.ic_photo_white_40dp);
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.imageView.setBackgroundColor(Color.parseColor("#808080"));
            }
        }
    }
    @Override
    public int getItemCount() {
        // There is no null check, so the list given to the constructor or setter must not be null.
        return attractions.size();
    }
}
