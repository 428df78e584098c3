/*
 * Shows a day-by-day forecast in a RecyclerView, where row n is today plus n days, with its date
 * and the highest and lowest temperature found for that day. Temperatures from MyWeather are
 * treated as kelvin and converted to Celsius or Fahrenheit depending on isF, which setIsF can
 * switch. The row count is the size of the MyWeather list. Rows are matched to entries by day of
 * month rather than by index.
 */
package com.beldario.cityguides.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.objects.MyWeather;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WeatherAdapter extends RecyclerView.Adapter<WeatherAdapter.ViewHolder>{

    private static final String TAG="WeatherAdapter";

    private ArrayList<MyWeather> myWeathers;
    private Context context;
    private int titleColor=0;
    private boolean isF=false; // Fahrenheit

    /**
     * Full weekday name, day number and month name, in the device's locale.
     */
    private SimpleDateFormat sdf;

    public WeatherAdapter(Context context, ArrayList<MyWeather> myWeathers, int titleColor, boolean isF){
        this.myWeathers = myWeathers;
        this.context=context;
        this.titleColor=titleColor;
        this.isF=isF;
        sdf = new SimpleDateFormat("EEEE, d MMMM", Locale.getDefault());
    }

    public void setIsF(boolean isF){
        this.isF=isF;
    }

    public void setWeather(ArrayList<MyWeather> myWeathers){
        this.myWeathers=myWeathers;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView temp1Tv;
        TextView temp2Tv;
        TextView dateTv;
        LinearLayout ll;
        public ViewHolder(View itemView) {
            super(itemView);
            temp1Tv= (TextView) itemView.findViewById(R.id.weather_adapter_temp_1);
            temp2Tv = (TextView) itemView.findViewById(R.id.weather_adapter_temp_2);
            dateTv=(TextView)itemView.findViewById(R.id.weather_adapter_date);
            ll=(LinearLayout)itemView.findViewById(R.id.weather_adapter_ll);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.weather_adapter, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.ll.setBackgroundColor(titleColor);
        // 0 and 1000 are the starting values for the max and min searches and also act as "no
        // data" markers. If no entry matches the day they stay unchanged, and toC/toF print " - ".
        float maxTemp=0;
        float minTemp=1000;
        Calendar calendar = Calendar.getInstance();
        // Rows are offset from the current date, so position 0 is today and position 1 is
        // tomorrow; Calendar handles the crossing of month and year ends.
        calendar.add(Calendar.DAY_OF_YEAR, position);
        Date date=calendar.getTime();
        holder.dateTv.setText(sdf.format(date));
        holder.temp2Tv.setVisibility(View.VISIBLE);

        // Entries are matched on day of month alone; the first match supplies all temperatures and
        // the loop stops.
        int day=calendar.get(Calendar.DAY_OF_MONTH);
        for(MyWeather weather:myWeathers){
            if(day==weather.getDay()){
                Log.d(TAG,"day = "+day);
                for(Float temp:weather.getTemps()){
                    if(temp<minTemp){
                        minTemp=temp;
                    }
                    if(temp>maxTemp){
                        maxTemp=temp;
                    }
                }
                break;
            }
        }
        holder.temp1Tv.setText(getTemp(maxTemp));
        holder.temp2Tv.setText(getTemp(minTemp));
    }

    private String getTemp(float t){
        if(isF){
            return String.format("%s\u00B0F",toF(t));
        }else{
            return String.format("%s\u00B0C",toC(t));
        }
    }

    /**
     * Converts kelvin to Fahrenheit, rounded to a whole number: 293.15 becomes
     * (293.15-273.15)*1.8+32 = 68.
     */
    private String toF(float t){
        if(t==0 || t==1000){
            return " - ";
        }else{
            double timel =(t-273.15F)*1.8+32;
            DecimalFormat df = new DecimalFormat("#");
            return df.format(timel);
        }
    }

    /**
     * Converts kelvin to Celsius, rounded to a whole number by DecimalFormat: 293.15 becomes "20",
     * so the row reads 20°C. A reading of exactly 0 or 1000 matches a marker value and also prints
     * " - ".
     */
    private String toC(float t){
        if(t==0 || t==1000){
            return " - ";
        }else{
            DecimalFormat df = new DecimalFormat("#");
            return df.format(t-273.15F);
        }
    }

    @Override
    public int getItemCount() {
        return myWeathers.size();
    }
}
