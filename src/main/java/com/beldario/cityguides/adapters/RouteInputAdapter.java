/*
 * Shows a fixed list of three route-input choices in a RecyclerView, each a localized label with
 * an icon. Labels are resolved once in the constructor and icons are picked by position in
 * onBindViewHolder, so the two must stay in the same order.
 */
package com.beldario.cityguides.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.cityguides.R;

public class RouteInputAdapter extends RecyclerView.Adapter<RouteInputAdapter.ViewHolder> {

    private String[] items;
    private Context context;

    public RouteInputAdapter(Context context){
        this.context=context;
        // The order here is the contract with the switch in onBindViewHolder: index 0 is my
        // location, 1 is search, 2 is favorite.
        items=new String[]{context.getString(R.string.routing_my_location),
                            context.getString(R.string.default_search),
                            context.getString(R.string.default_favorite)};
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.route_input_adapter, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.textView.setText(items[position]);

        // Icons map to the same indices as items, and getItemCount is always three, so these cases
        // cover every row.
        switch(position){
            case 0:
                holder.imageView.setImageResource(R.drawable.ic_my_location_black_24dp);
                break;
            case 1:
                holder.imageView.setImageResource(R.drawable.ic_search_black_24dp);
                break;
            case 2:
                holder.imageView.setImageResource(R.drawable.ic_favorite_black_24dp);
                break;
        }

    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public ImageView imageView;
        public ViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.route_input_adapter_tv);
            imageView = (ImageView) itemView.findViewById(R.id.route_input_adapter_iv);

        }
    }
}
