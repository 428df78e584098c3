/*
 * Binds a list of AttrMenu entries into RecyclerView rows built from the
 * menu_recycler_image_adapter layout, using MenuAttractionsAdapter's view holder. Each row shows
 * the entry's title and an icon. The first two positions always get fixed drawables on fixed
 * backgrounds. Every other position tries a locally stored picture first, then the entry's iconUrl
 * through Picasso, then a placeholder. The appId passed to the constructor picks the subfolder
 * where local pictures are looked up.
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
import com.beldario.cityguides.objects.AttrMenu;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class NewMenuAttrAdapter extends RecyclerView.Adapter<MenuAttractionsAdapter.ViewHolder>{
    private static final String TAG="NewMenuAttrAdapter";
    private ArrayList<AttrMenu> attrMenus;
    private Context context;

    /**
     * Subfolder name under the pictures directory, used in every local icon path built in
     * onBindViewHolder.
     */
    private String appId="";

    public NewMenuAttrAdapter(Context context, ArrayList<AttrMenu> attrMenus, String appId){
        this.attrMenus = attrMenus;
        this.context=context;
        this.appId=appId;

    }

    /**
     * Replaces the backing list without notifying the RecyclerView, so the caller must signal the
     * change, for example with notifyDataSetChanged, before rows are redrawn.
     */
    public void setAttrMenus(ArrayList<AttrMenu> attrMenus) {
        this.attrMenus = attrMenus;
    }

    @Override
    public MenuAttractionsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.menu_recycler_image_adapter, parent, false);
        MenuAttractionsAdapter.ViewHolder vh = new MenuAttractionsAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final MenuAttractionsAdapter.ViewHolder holder, final int position) {

        holder.textView.setText(attrMenus.get(position).title);
        String picName = attrMenus.get(position).iconServerId;
        // The local icon path is <helper folder>pics/<appId>/204/<iconServerId>.jpg; for appId "7"
        // and iconServerId "abc" it ends in pics/7/204/abc.jpg.
        File pathPic = new File(new Helper(context).getMobotexFolder()+"pics/" + appId + "/");
        File picFile = new File(pathPic, "204/" + picName + ".jpg");
        // Holders are reused, so any Picasso load still pending for this ImageView is cancelled
        // first; otherwise an earlier row's image could arrive after this bind and replace the new
        // one.
        Picasso.with(context).cancelRequest(holder.imageView);
        // Positions 0 and 1 ignore the entry's own icon data and always show fixed drawables,
        // centred on their own background colours.
        if (position == 0) {
            holder.imageView.setImageResource(R.drawable.ic_local_activity_white_24px);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.imageView.setBackgroundColor(Color.parseColor("#FFD700"));
        } else if(position ==1) {
            holder.imageView.setImageResource(R.drawable.ic_photo_white_40dp);
            holder.imageView.setScaleType((ImageView.ScaleType.CENTER_INSIDE));
            holder.imageView.setBackgroundColor(Color.parseColor("#8A2BE2"));
        } else {
            // The neutral background is set before any load, so it shows while a picture is still
            // being fetched.
            holder.imageView.setBackgroundColor(Color.parseColor("#D3D3D3"));
            // A file already on disk is used ahead of the remote URL, so cached icons need no
            // network request.
            if (picFile.exists()) {
                Log.d(TAG, "picFile exists");
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Picasso.with(context).load(picFile)
                        .error(R.drawable.ic_photo_white_40dp)
                        .into(holder.imageView);
            } else {
                if (!attrMenus.get(position).iconUrl.isEmpty()) {
                    Log.d(TAG, "picFile NOT exists and pic NOT empty");
                    Picasso.with(context)
                            .load(attrMenus.get(position).iconUrl)
                            .error(R.drawable.ic_photo_white_40dp)
                            .into(holder.imageView, new Callback() {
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
                    // With no local file and no URL, the placeholder is shown on a darker grey
                    // than the loading background.
                    Log.d(TAG, "picFile NOT exists and pic is empty");
                    holder.imageView.setImageResource(R.drawable.ic_photo_white_40dp);
                    holder.imageView.setScaleType((ImageView.ScaleType.CENTER_INSIDE));
                    holder.imageView.setBackgroundColor(Color.parseColor("#808080"));
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // The row count follows the current list, including one swapped in through setAttrMenus.
        return attrMenus.size();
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
}
