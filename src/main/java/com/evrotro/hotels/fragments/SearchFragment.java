/*
 * Lets the user pick a city. At first it shows a default list parsed from the "hotel_cities_array"
 * argument. Once the host has supplied an EditText through setEditText, each change that leaves
 * three or more characters sends a signed query to a remote city search API on a background task.
 * The parsed results replace the adapter's data on the UI thread. Tapping a row hands the chosen
 * City to the host through closeSearchFragment, and the footer button asks the host to open a
 * store page. The field cities stays null until results arrive, and that null decides whether a
 * click position indexes cities or defCities.
 */
package com.evrotro.hotels.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.evrotro.hotels.City;
import com.evrotro.hotels.R;
import com.evrotro.hotels.activities.FragmentHelperActivity;
import com.evrotro.hotels.adapters.SearchAdapter;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

public class SearchFragment extends Fragment{

    static final String TAG = "SearchFragment";
    private EditText editText;
    private ArrayList<City> cities;
    private ArrayList<City> defCities;
    private SearchAdapter searchAdapter;
    FragmentHelperActivity.OnActionListener onFragmentManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnActionListener; if it does not, attaching fails here
        // with a descriptive ClassCastException.
        try {
            onFragmentManager = (FragmentHelperActivity.OnActionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Each call adds another watcher to the given field. Until this is called, no searches are
     * sent.
     */
    public void setEditText(EditText editText) {
        this.editText = editText;
        this.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // With fewer than three characters, nothing is sent and the list keeps its current
                // contents.
                if(s.length() >= 3) {
                    senRequest(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Expects a JSON array of objects with optional "id", "name" and "count" fields. A missing
     * field becomes "" or 0, and the country is always "". Text that is not a JSON array of
     * objects makes the parser or the getAs calls throw.
     */
    private ArrayList<City> getDefCities() {
        ArrayList<City> cities = new ArrayList<>();
        Bundle arguments = getArguments();
        if(arguments != null){
            String str = arguments.getString("hotel_cities_array");
            if(str != null && !str.isEmpty()){
                JsonParser parser = new JsonParser();
                JsonArray array = parser.parse(str).getAsJsonArray();
                String id;
                String name;
                int count;
                for(int i = 0; i < array.size(); ++i) {
                    JsonObject object = array.get(i).getAsJsonObject();
                    id = "";
                    JsonElement idElem = object.get("id");
                    if(idElem != null) {
                        id = idElem.getAsString();
                    }

                    name = "";
                    JsonElement nameElem = object.get("name");
                    if(nameElem != null) {
                        name = nameElem.getAsString();
                    }
                    count = 0;
                    JsonElement countElem = object.get("count");
                    if(countElem != null) {
                        count = countElem.getAsInt();
                    }
                    cities.add(new City(id, name, "", count));
                }
            }
        }
        return cities;
    }
    /**
     * Builds the query URL for the typed text and fetches it off the main thread, and the result
     * goes to parseJsonElement.
     */
    private void senRequest(String request) {
        Log.d(TAG, "sendRequest");
        String encodeRequest = "";
        try {
            encodeRequest = URLEncoder.encode(request, "UTF-8");
        } catch (UnsupportedEncodingException e) {}
        final String KEY = "YOUR_API_KEY";
        final int ID = 20066;
        String lang = Locale.getDefault().getLanguage();
        Log.d(TAG, "lang = " + lang);
        // Only these six languages are sent. Any other default language, such as "pt", is replaced
        // with "en".
        if(    !lang.equals("en")
            && !lang.equals("ru")
            && !lang.equals("de")
            && !lang.equals("es")
            && !lang.equals("fr")
            && !lang.equals("it")
        ) {
            lang = "en";
        }
        // The signature is the MD5 hex of "ID:lang:search:KEY" and uses the encoded search term.
        // For a search of "rome" in English, the hashed text is "20066:en:rome:" followed by KEY.
        String url = "http://poiskvill.ru/api/citySearch?"
                + "key=" + KEY
                + "&id=" + ID
                + "&lang=" + lang
                + "&search=" + encodeRequest
                + "&signature=" + getMD5EncryptedString(ID + ":" + lang + ":" + encodeRequest + ":" + KEY);

        AsyncTask<String, Void, JsonElement> asyncTask = new AsyncTask<String, Void, JsonElement>(){

            @Override
            protected JsonElement doInBackground(String... params) {
                OkHttpClient client = new OkHttpClient();
                try {
                    Request request = new Request.Builder()
                            .url(params[0])
                            .build();
                    Response response = client.newCall(request).execute();
                    if (!response.isSuccessful()) {
                        // The body is closed on the failure path so the connection is released.
                        response.body().close();
                        return null;
                    } else {
                        String result = response.body().string();
                        Log.d(TAG, "result = " + result);
                        JsonParser parser = new JsonParser();
                        JsonElement element = parser.parse(result);
                        return element;
                    }
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JsonElement jsonElement) {
                super.onPostExecute(jsonElement);
                if(jsonElement != null && !jsonElement.isJsonNull()) {
                    parseJsonElement(jsonElement);
                }
            }
        };
        asyncTask.execute(url);
    }

    /**
     * Expects the shape {"data":{"response":[{"name","cityId","country","count"},...]}}. If "data"
     * or "response" is missing, the current list is kept. Missing fields in an entry default to ""
     * or 0.
     */
    private void parseJsonElement(JsonElement element) {
        JsonObject object = element.getAsJsonObject();
        object = object.getAsJsonObject("data");
        if(object != null) {
            JsonArray jsonArray = object.getAsJsonArray("response");
            if(jsonArray != null) {
                ArrayList<City> tmpCities = new ArrayList<>();
                String cityName;
                String cityCode;
                String cityCountry;
                int cityCount;
                for(int i = 0; i < jsonArray.size(); ++i) {
                    JsonObject object1 = jsonArray.get(i).getAsJsonObject();
                    if(object1 != null) {
                        cityName = "";
                        cityCode = "";
                        cityCountry = "";
                        cityCount = 0;
                        JsonPrimitive primitive;
                        primitive = object1.getAsJsonPrimitive("name");
                        if(primitive != null) {
                            cityName = primitive.getAsString();
                        }
                        primitive = object1.getAsJsonPrimitive("cityId");
                        if(primitive != null) {
                            cityCode = primitive.getAsString();
                        }
                        primitive = object1.getAsJsonPrimitive("country");
                        if(primitive != null) {
                            cityCountry = primitive.getAsString();
                        }
                        JsonElement cityCountElement = object1.get("count");
                        if(cityCountElement != null) {
                            cityCount = cityCountElement.getAsInt();
                        }
                        tmpCities.add(new City(cityCode, cityName, cityCountry, cityCount));
                    }
                }
                // cities is replaced only when an adapter exists. Once it holds a list, even an
                // empty one, the click handler uses cities whenever it is non-empty.
                if(searchAdapter != null) {
                    cities = tmpCities;
                    searchAdapter.setNewData(cities);
                    searchAdapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Returns the lowercase hex MD5 of the string.
     */
    private String getMD5EncryptedString(String encTarget){
        MessageDigest mdEnc = null;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Exception while encrypting to md5");
            e.printStackTrace();
        }
        if(mdEnc != null) {
            mdEnc.update(encTarget.getBytes(), 0, encTarget.length());
        }
        // BigInteger drops leading zero digits. A digest that starts with the byte 0x0a prints 31
        // hex characters, so the loop below pads it to 32.
        String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
        while ( md5.length() < 32 ) {
            md5 = "0"+md5;
        }
        return md5;
    }

    /**
     * Builds the footer button, which asks the host to open the store listing for the given
     * package.
     */
    private View getFooter() {
        Button button = new Button(getActivity());
        button.setText(getResources().getString(R.string.show_all_cities));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFragmentManager.openAppInStore("com.evrotro.myhotels");
            }
        });
        return button;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.hotel_search, container, false);
        ListView listView = (ListView) view.findViewById(R.id.hotel_search_lv);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                City city = null;
                // Results win over defaults when they are non-empty. If both lists are empty or
                // null, the host receives a null city.
                if(cities != null && cities.size() != 0) {
                    city = cities.get(position);
                } else if(defCities != null && defCities.size() != 0) {
                    city = defCities.get(position);
                }
                onFragmentManager.closeSearchFragment(city);
            }
        });
        // cities is reset to null on each view creation, so clicks index the defaults until a
        // search returns.
        defCities = getDefCities();
        cities = null;
        searchAdapter = new SearchAdapter(getActivity(), defCities);
        listView.setAdapter(searchAdapter);
        // The footer is added only when there are default cities.
        if(defCities != null && !defCities.isEmpty()) {
            listView.addFooterView(getFooter());
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This cast requires the host to be an AppCompatActivity. The menu is cleared only when a
        // support action bar exists, so in that case the fragment shows no menu items.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if(activity.getSupportActionBar() != null) {
            menu.clear();
        }
    }
}
