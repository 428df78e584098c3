/*
 * Shows an array of ZimMenu entries as colored cards, each with the menu title and an icon that
 * TypeHelper picks from the menu's type. The background color comes from a fixed palette indexed
 * by position, and the icon is tinted by a color filter. A null array gives an empty list, and
 * setGuideMenus swaps the array without notifying the view.
 */
package com.beldario.cityguides.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.mobotex.zim.TypeHelper;
import com.mobotex.zim.objects.ZimMenu;

public class MenuGuideAdapter extends RecyclerView.Adapter<MenuGuideAdapter.ViewHolder> {
    private ZimMenu[] zimMenus;
    private static final String TAG = "MenuGuideAdapter";
    /**
     * Built once in the constructor; its length sets how often the background colors repeat.
     */
    private String[] colorsArray;
    public MenuGuideAdapter(ZimMenu[] zimMenus) {
        this.zimMenus = zimMenus;
        colorsArray = new String[]{"#8A2BE2","#0000FF","#87CEEB", "#FFD700", "#FFA500", "#008000", "#40E0D0","#8A2BE2","#0000FF","#87CEEB", "#FFD700", "#FFA500", "#008000", "#40E0D0","#8A2BE2","#0000FF","#87CEEB", "#FFD700", "#FFA500", "#008000", "#40E0D0"};
    }
    /**
     * Stores only the reference; the RecyclerView shows the new entries after the caller notifies
     * it.
     */
    public void setGuideMenus(ZimMenu[] zimMenus){
        this.zimMenus = zimMenus;
    }
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public CardView cardView;
        public ImageView imageView;
        public FrameLayout bg;

        public ViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.menu_recycler_adapter_text);
            cardView = (CardView) itemView.findViewById(R.id.menu_recycler_adapter_card);
            imageView = (ImageView) itemView.findViewById(R.id.menu_recycler_adapter_icon);
            bg = (FrameLayout) itemView.findViewById(R.id.menu_recycler_adapter_bg);
        }
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.menu_recycler_adapter, viewGroup, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.textView.setText(zimMenus[position].getTitle());
        // Every row gets a background and icon. From row 21 on, the palette starts over.
        if (colorsArray.length > 0) {
            // The modulo keeps the index in range for any row count: with 21 colors, row 23 uses
            // 23 % 21 = 2, the same color as row 2.
            holder.bg.setBackgroundColor(Color.parseColor(colorsArray[position % colorsArray.length]));
            String type = zimMenus[position].getType();
            // The mapping from type string to drawable id lives in TypeHelper; this adapter sets
            // whatever id it returns.
            int iconId = TypeHelper.getIconByType(type);
            // SRC_ATOP with white paints every opaque pixel of the icon white and leaves
            // transparent areas alone, so each icon shows in one color on the card background.
            PorterDuffColorFilter xferMode = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            holder.imageView.setColorFilter(xferMode);
            holder.imageView.setImageResource(iconId);
            Log.d(TAG, "type = " + type);
            Log.d(TAG, "name = " + zimMenus[position].getTitle());
        }
    }

    @Override
    public int getItemCount() {
        if (zimMenus == null){
            return 0;
        }
        return zimMenus.length;
    }
}
