/*
 * Shows a fixed map menu of three entries, or four when isMetro is true, with no backing data
 * list. Each position picks a string resource for its label and indexes a color palette and an
 * icon array. Labels, colors and icons stay matched only while positions 0 to 3 keep the same
 * order in all three.
 */
package com.beldario.cityguides.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.cityguides.R;

public class MenuMapAdapter extends RecyclerView.Adapter<MenuMapAdapter.ViewHolder> {
    private String[] colorsArray;
    /**
     * Indexed by position; holds four drawable ids, matching the largest count getItemCount
     * returns.
     */
    private int[] iconPath;
    private Context context;
    /**
     * Fixed at construction; decides both whether a fourth row exists and whether it gets a label.
     */
    private boolean isMetro = false;

    public MenuMapAdapter(Context context, boolean isMetro) {
        this.context = context;
        this.isMetro = isMetro;
        colorsArray = new String[]{"#008000", "#FFA500", "#8A2BE2", "#0000FF", "#87CEEB", "#FFD700", "#FFA500", "#40E0D0"};
        iconPath = new int[]{R.drawable.ic_map_white_24px, R.drawable.ic_directions_white_24px, R.drawable.ic_search_white, R.drawable.ic_directions_subway_white_40dp};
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
    public void onBindViewHolder(MenuMapAdapter.ViewHolder holder, int position) {
        // Starts empty so a position not matched below shows blank text.
        String name = "";
        if (position == 0) {
            name = context.getString(R.string.offline_map);
        }
        if (position == 1) {
            name = context.getString(R.string.routing_get_directions);
        }
        if (position == 2) {
            name = context.getString(R.string.default_search);
        }
        // getItemCount returns 4 only when isMetro is true, so position 3 is bound only in that
        // case.
        if ((position == 3) && isMetro) {
            name = context.getString(R.string.metro);
        }
        holder.textView.setText(name);
        // Only the first four of the eight palette entries are reached, since position never
        // exceeds 3.
        holder.bg.setBackgroundColor(Color.parseColor(colorsArray[position]));
        holder.imageView.setImageResource(iconPath[position]);
    }

    @Override
    public int getItemCount() {
        // Example: with metro the rows are offline map, directions, search and metro; without it
        // the last row is dropped, giving 3.
        if (isMetro) {
            return 4;
        }
        return 3;
    }
}
