/*
 * Renders a ListView of tips held as Gson JsonObjects. Each row shows the tip text, the author's
 * name and an author photo loaded by Picasso. getView reads the "text" member directly and passes
 * the optional "user" object to two helpers. These build the display name and the photo URL, and
 * each copes with absent members.
 */
package com.beldario.cityguides.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.beldario.cityguides.R;
import com.beldario.cityguides.ads.NativeAdsHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class TipsAdapter extends BaseAdapter {

    private ArrayList<JsonObject> arrayList;

    private Context context;
    private static final String TAG="TipsAdapter";

    private NativeAdsHelper nativeAdsHelper;

    private int titleColor;

    public TipsAdapter(Context context, ArrayList<JsonObject> arrayList, int titleColor){
        this.context=context;
        this.titleColor=titleColor;
        this.arrayList=arrayList;
        nativeAdsHelper=new NativeAdsHelper(this.context,false,false);
    }

    @Override
    public int getCount() {
        return arrayList.size();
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
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.tips_adapter, parent, false);
        }

        // Each element must carry a "text" member: get returns null when it is absent, and
        // getAsString would then fail.
        JsonObject json=arrayList.get(position).getAsJsonObject();
        String text=json.get("text").getAsString();

        holder.textView = (TextView) convertView
                .findViewById(R.id.tips_adapter_tv);
        holder.textView.setText(text);
        holder.authorTv=(TextView)convertView.findViewById(R.id.tips_adapter_author);
        holder.authorTv.setText(getName(json.get("user")));
        holder.authorIv=(ImageView)convertView.findViewById(R.id.tips_adapter_iv);
        String picUrl=getPicUrl(json.get("user"));
        Log.d(TAG,"picUrl:"+picUrl);
        // Without a photo URL the image is cleared, so a reused row does not keep an earlier
        // author's picture.
        if(picUrl!=null){
            Picasso.with(context).load(picUrl).into(holder.authorIv);
        }else{
            holder.authorIv.setImageDrawable(null);
        }

        return convertView;
    }

    /**
     * Builds the photo URL by placing the fixed segment "100x100" between photo.prefix and
     * photo.suffix, so prefix "P/" and suffix "/a.jpg" give "P/100x100/a.jpg". A missing user,
     * photo, prefix or suffix yields null.
     */
    private String getPicUrl(JsonElement json){
        if(json!=null){
            JsonObject object=json.getAsJsonObject();
            JsonElement photo=object.get("photo");
            if(photo!=null){
                JsonObject jsonObject=photo.getAsJsonObject();
                JsonElement prefix=jsonObject.get("prefix");
                JsonElement suffix=jsonObject.get("suffix");
                if(prefix!=null && suffix != null){
                    return prefix.getAsString()+"100x100"+suffix.getAsString();
                }
            }
        }
        return null;
    }

    /**
     * Joins firstName and lastName with one space, using an empty string for either missing part,
     * so a first name alone ends with a trailing space. A null user gives an empty name.
     */
    private String getName(JsonElement json){
        String name="";
        if(json!=null){
            JsonObject object=json.getAsJsonObject();
            JsonElement firstName=object.get("firstName");
            JsonElement lastName=object.get("lastName");
            String firName="";
            String lasName="";
            if(firstName!=null){
                firName=firstName.getAsString();
            }
            if(lastName!=null){
                lasName=lastName.getAsString();
            }
            name=firName+" "+lasName;
            return name;
        }
        return name;
    }

    static class ViewHolder {
        TextView textView;
        TextView authorTv;
        ImageView authorIv;
    }
}
