/*
 * Supplies a list widget with one text row per GuideMenu, taking the rows from whatever list was
 * last passed to setNewData. The context given at construction is used only to get a layout
 * inflater, and each row shows the menu's name in an inflated guide_adapter layout.
 */
package com.beldario.cityguides.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.objects.GuideMenu;

import java.util.ArrayList;

public class GuideAdapter extends BaseAdapter{
    // Constant for logging
    static final String TAG = "GuideAdapter";
    private Context context;
    /**
     * Null until setNewData is called; getCount treats that as zero rows.
     */
    private ArrayList<GuideMenu> guideMenus;
    public GuideAdapter(Context context){
        this.context = context;
    }
    /**
     * Stores the caller's list reference; nothing here calls notifyDataSetChanged, so shown rows
     * change only when the caller triggers a refresh.
     */
    public void setNewData(ArrayList<GuideMenu> guideMenus){
        this.guideMenus = guideMenus;
    }
    @Override
    public int getCount() {
        if (guideMenus != null){
            return guideMenus.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row view is reused as it is; only a missing one is inflated, using parent for
        // layout params without attaching to it.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.guide_adapter, parent, false);
        }
            holder.title = (TextView) convertView.findViewById(R.id.guide_adapter_text);
        // The list widget asks only for positions below getCount, which is nonzero only once
        // guideMenus is set.
        GuideMenu guideMenu = guideMenus.get(position);
        holder.title.setText(guideMenu.getName());
        return convertView;
    }
    static class ViewHolder {
        TextView title;
    }
}
