/*
 * Lists up to four tips for a venue whose server id comes from the fragment arguments, fetched as
 * JSON from a remote venues API on a background task. onCreateView builds the list with a header
 * placeholder of the same height as the screen's top area and a footer button that opens the
 * venue's web page; onActivityCreated then starts the download and sets up the footer. parseTips
 * walks the response/tips/items path, cutArray picks tips in the device language first, then
 * English, then any others, and applyAdapter binds them with an empty view that reports "No
 * internet" or "No reviews". Scroll events and header taps are forwarded to an OnMyScrollListener.
 */
package com.beldario.cityguides.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrotro.hotels.views.OnMyScrollListener;
import com.beldario.cityguides.R;
import com.beldario.cityguides.adapters.TipsAdapter;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class TipsFragment extends Fragment implements AbsListView.OnScrollListener {

    private static final String TAG = "TipsFragment";
    private ListView listView;
    private OnMyScrollListener onMyScrollListener;
    /**
     * Shown by the list when it has no tips; its icon and text are changed only by setNoItemsView.
     */
    private View emptyView;
    private View footerView;
    private int titleColor;


    public TipsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        //starter settings
        FrameLayout background = (FrameLayout) view.findViewById(R.id.fragment_list_background);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) background.getLayoutParams();
        int dp40 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getContext().getResources().getDisplayMetrics());
        int dp200 = (int) getContext().getResources().getDimension(R.dimen.dp200);
        // The offset is 40dp in pixels plus the dp200 dimension; for example at density 2.0 with
        // dp200 at 400px, t is 480px, which is used both as the background's top margin and the
        // header's height.
        int t = dp40 + dp200;
        params.setMargins(0, t, 0, 0);
        background.setLayoutParams(params);

        listView = (ListView) view.findViewById(R.id.fragment_list_listView);

        //header
        View header = inflater.inflate(R.layout.view_header_placeholder, listView, false);
        FrameLayout header_frame = (FrameLayout) header.findViewById(R.id.view_header_placeholder_fl);
        LinearLayout.LayoutParams header_params = (LinearLayout.LayoutParams) header_frame.getLayoutParams();
        // The header placeholder is exactly t tall, so the first tip starts under the area covered
        // by the top margin.
        header_params.height = t;
        header_frame.setLayoutParams(header_params);
        listView.addHeaderView(header);

        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header is the only header view, so it is position 0; taps on tips or the
                // footer do nothing here.
                if (position == 0) {
                    onMyScrollListener.onHeaderClick();
                }
            }
        });

        emptyView = view.findViewById(R.id.fragment_list_no_items);
        // The footer's root must be a Button, because setupFooter casts it to one.
        footerView = inflater.inflate(R.layout.tips_footer, null, false);
        listView.addFooterView(footerView);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
        Bundle arguments = getArguments();
        if (arguments != null) {
            final String serverId = arguments.getString("serverId");
            titleColor = arguments.getInt("titleColor");
            // onCreateView has already run at this point, so listView, emptyView and footerView
            // exist for the load and the footer; without arguments neither happens.
            loadTips(serverId, titleColor);
            setupFooter(serverId);
        }

    }

    private void setupFooter(final String serverId) {
        Button button = (Button) footerView;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The venue page link is made from the server id taken from the arguments.
                openLink("http://foursquare.com/v/" + serverId + "?ref=YOUR_FOURSQUARE_CLIENT_ID");
            }
        });
        button.setTextColor(titleColor);
    }

    private void openLink(String url) {
        // An empty url opens nothing; any other string is handed to ACTION_VIEW.
        if (!url.isEmpty()) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getContext().startActivity(i);
        }
    }

    private void loadTips(String serverId, final int titleColor) {
        Log.d(TAG, "serverId: " + serverId);

        // The server id is placed directly in the path of the tips request.
        String request_url = "https://api.foursquare.com/v2/venues/" + serverId + "/tips?client_id=YOUR_FOURSQUARE_CLIENT_ID&client_secret=YOUR_FOURSQUARE_CLIENT_SECRET&v=20170823";

        AsyncTask<String, Void, JsonElement> task = new AsyncTask<String, Void, JsonElement>() {
            @Override
            protected JsonElement doInBackground(String... params) {
                OkHttpClient okHttpClient = new OkHttpClient();
                try {
                    String url = params[0];
                    Request request = new Request.Builder().url(url).build();
                    Response response = okHttpClient.newCall(request).execute();
                    // A non-2xx response closes the body and returns null, which parseTips treats
                    // the same as a network failure.
                    if (!response.isSuccessful()) {
                        response.body().close();
                        return null;
                    } else {
                        String responseStr = response.body().string();
                        JsonParser parser = new JsonParser();
                        JsonElement jsonElement = parser.parse(responseStr);
                        return jsonElement;
                    }
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JsonElement jsonElement) {
                super.onPostExecute(jsonElement);
                Log.d(TAG, "jsonElement: " + jsonElement);
                // onPostExecute runs on the main thread, so parseTips can update the views
                // directly.
                parseTips(jsonElement, titleColor);
            }
        };
        task.execute(request_url);

    }

    private void parseTips(JsonElement jsonElement, int titleColor) {
        ArrayList<JsonObject> tips = new ArrayList<>();
        // A null result shows the "No internet" state; if the response lacks response, tips or
        // items, the list stays empty and the empty view keeps its layout's default icon and text.
        if (jsonElement != null) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            JsonElement response = jsonObject.get("response");
            if (response != null) {
                JsonObject asJsonObject1 = response.getAsJsonObject();
                JsonElement tips_element = asJsonObject1.get("tips");
                if (tips_element != null) {
                    JsonObject asJsonObject2 = tips_element.getAsJsonObject();
                    JsonElement items_element = asJsonObject2.get("items");
                    if (items_element != null) {
                        tips = cutArray(items_element.getAsJsonArray());
                        if (tips.size() == 0) setNoItemsView(R.drawable.ic_speaker_notes_off_black_24dp, "No reviews");
                    }
                }
            }
        } else {
            setNoItemsView(R.drawable.ic_signal_wifi_off_black_24dp, "No internet");
        }
        // The adapter is applied in every case, so the list and its empty view are always set even
        // when there are no tips.
        applyAdapter(tips, titleColor);
    }

    private void setNoItemsView(@DrawableRes int icon, String text) {
        ImageView imageView = (ImageView) emptyView.findViewById(R.id.fragment_iv);
        imageView.setImageResource(icon);
        TextView textView = (TextView) emptyView.findViewById(R.id.fragment_tv);
        textView.setText(text);
    }

    //cuts reviews to 4 items
    private ArrayList<JsonObject> cutArray(JsonArray jsonArray) {
        ArrayList<JsonObject> tips = new ArrayList<>();
        JsonObject asJsonObject;
        JsonElement lang_element;
        String lang;
        // Tips are taken in three passes, and each pass returns as soon as four are collected.
        for (int i = 0; i < jsonArray.size(); i++) {
            asJsonObject = jsonArray.get(i).getAsJsonObject();
            lang_element = asJsonObject.get("lang");
            if (lang_element != null) {
                lang = lang_element.getAsString();
                Log.d(TAG, "lang: " + lang);
                String lang_def = Locale.getDefault().getLanguage();
                // For langs [fr, en, de, en, fr, ru] with device language "fr", this pass takes
                // indices 0 and 4, the next takes 1 and 3, and the list returns with four tips.
                if (lang_def.equals(lang)) {
                    Log.d(TAG, "lang is def lang");
                    tips.add(asJsonObject);
                }
            }
            if (tips.size() >= 4) {
                return tips;
            }
        }
        for (int i = 0; i < jsonArray.size(); i++) {
            asJsonObject = jsonArray.get(i).getAsJsonObject();
            lang_element = asJsonObject.get("lang");
            if (lang_element != null) {
                lang = lang_element.getAsString();
                // The contains check keeps tips already taken in the first pass from being added
                // twice, which matters when the device language is also "en".
                if (lang.equals("en") && !tips.contains(asJsonObject)) {
                    tips.add(asJsonObject);
                }
            }
            if (tips.size() >= 4) {
                return tips;
            }
        }

        for (int i = 0; i < jsonArray.size(); i++) {
            asJsonObject = jsonArray.get(i).getAsJsonObject();
            // The last pass fills remaining slots with any other tips, including those without a
            // lang field, in array order.
            if (!tips.contains(asJsonObject)) {
                tips.add(asJsonObject);
            }
            if (tips.size() >= 4) {
                return tips;
            }
        }
        // Reached only when fewer than four tips exist in total; an empty array gives an empty
        // list.
        return tips;
    }

    private void applyAdapter(ArrayList<JsonObject> tips, int titleColor) {
        TipsAdapter adapter = new TipsAdapter(getContext(), tips, titleColor);
        // The empty view is set alongside the adapter, so it can only appear after the download
        // has finished.
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
    }

    public void setOnMyScrollListener(OnMyScrollListener onMyScrollListener) {
        this.onMyScrollListener = onMyScrollListener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (onMyScrollListener != null) {
            // Scroll positions are forwarded with 0 as the extra last argument, and only when a
            // listener has been set.
            onMyScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, 0);
        }
    }

}
