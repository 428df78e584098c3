/*
 * Backs a ListView of search results or history entries, one PointItem per row in the
 * action_bar_search layout. For each row, getView chooses between an icon and a distance label. It
 * then takes the title from the first non-empty of name, address, or the raw coordinates. getCount
 * treats a null list as empty.
 */
package com.beldario.cityguides.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.map_module.search.PointItem;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class SearchAdapter extends BaseAdapter {
    private ArrayList<PointItem> data;
    private boolean isHistory;
    private static final String TAG="SearchAdapter";
    private Context context;

    public SearchAdapter(Context context,ArrayList<PointItem> data, boolean isHistory){
        this.data=data;
        this.isHistory=isHistory;
        this.context=context;
    }

    @Override
    public int getCount() {
        if(data != null) {
            return data.size();
        }else{
            return 0;
        }
    }

    @Override
    public Object getItem(int position){
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder = new ViewHolder();

        // A new row is inflated only when none is offered for reuse; the child views are still
        // looked up on every call.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.action_bar_search, parent, false);
        }

        holder.title = (TextView) convertView
                .findViewById(R.id.action_bar_search_tv);
        holder.icon = (ImageView) convertView
                .findViewById(R.id.action_bar_search_icon);
        holder.distance=(TextView) convertView.findViewById(R.id.action_bar_search_distance);
        PointItem pointItem = data.get(position);
        String mapId = pointItem.getMapId();
        String name = pointItem.getName();
        String address = pointItem.getAddress();
        double latitude = pointItem.getLatitude();
        double longitude = pointItem.getLongitude();
        // Items tied to a map (non-empty mapId) always show the layers icon and never a distance.
        if (!mapId.isEmpty()){
            holder.icon.setVisibility(View.VISIBLE);
            holder.distance.setVisibility(View.GONE);
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_layers_black_24dp));
        }else{
            // A distance of exactly 0 is treated as unknown, so the place icon shows instead of "0
            // km".
            if(pointItem.getDistance()!=0){

                holder.icon.setVisibility(View.GONE);
                holder.distance.setVisibility(View.VISIBLE);
                // The distance is divided by 1000 and shown with at most two decimals, with
                // trailing zeros dropped: 1234 gives "1.23 km" and 1500 gives "1.5 km". The
                // decimal separator follows the default locale.
                String distStr= new DecimalFormat("#.##").format(pointItem.getDistance() / 1000.0F);
                holder.distance.setText(String.format("%s km",distStr));
            }else{
                holder.icon.setVisibility(View.VISIBLE);
                holder.distance.setVisibility(View.GONE);
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_place_black_24dp));
            }
        }
        // The title falls back from name to address, then to "latitude,longitude" as plain double
        // text, for example "52.52,13.405".
        if(!name.equals("")) {
            holder.title.setText(name);
        }else{
            if(!address.equals("")) {
                holder.title.setText(address);
            }else {
                holder.title.setText(latitude + "," + longitude);
            }
        }
        return convertView;
    }

    static class ViewHolder {
        TextView title;
        ImageView icon;
        TextView distance;
    }
}
