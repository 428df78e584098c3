/*
 * Loads city guide content as JSON arrays of entries and turns those arrays into menu items and
 * detail blocks. Guide JSON can come from three places: saveJsonFromWeb downloads it on a
 * background thread, caches the raw body in app-private storage as page.txt and then notifies
 * listeners; getJsonFromFile rereads that cache; getJsonFromAsset reads the bundled copy for a
 * language. getMainMenu picks the level-2 entries of such an array, and getDetailType walks from a
 * given index through the deeper entries that follow it. All file, asset and settings access goes
 * through the Context passed to the constructor.
 */
package com.beldario.cityguides.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.beldario.cityguides.helper.Helper;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.interfaces.OnGuideManager;
import com.beldario.cityguides.interfaces.OnMainListener;
import com.beldario.cityguides.objects.GuideMenu;
import com.beldario.cityguides.objects.GuideSelectedArray;
import com.beldario.cityguides.objects.Pic;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class GuideHelper {
    static final String TAG = "GuideHelper";
    /**
     * Supplies the app settings, the private files directory and the asset manager used by the
     * loading methods.
     */
    Context context;
    int dp240;
    int dp16;
    /**
     * Converts 16 and 240 density-independent pixels to device pixels once, dropping any fraction
     * through the int cast.
     */
    public GuideHelper(Context context){
        this.context = context;
        Helper helper = new Helper(context);
        dp16 = (int) helper.dipToPixel(16);
        dp240 = (int)helper.dipToPixel(240);
    }
    /**
     * Reads the preference "guide_page_id", expected to hold a JSON object that maps page names to
     * ids, and returns the id for pageName as a string. Returns an empty string when the
     * preference is missing or empty, when it is not a JSON object, or when pageName is not a key.
     * For example, {"paris":"12"} with pageName "paris" gives "12".
     */
    public String getPageIdFromPref(String pageName, MyPreferencesManager prefManager){
        String pageId = "";
        String pageObject = prefManager.loadStringPreferences("guide_page_id");
        Log.d(TAG, "pageObject: "+pageObject);
        if(pageObject!=null && !pageObject.isEmpty()) {
            JsonParser parser = new JsonParser();
            JsonElement jsonTree = parser.parse(pageObject);
            if (jsonTree != null && jsonTree.isJsonObject()) {
                JsonObject jsonObject = jsonTree.getAsJsonObject();
                JsonElement pageElement = jsonObject.get(pageName);
                if (pageElement != null)
                    pageId = pageElement.getAsString();
            }
        }
        return pageId;
    }
    public enum DetailTypes{FULL, SIMPLE}
    // Collects the entry at start and the following entries of a deeper level
    public GuideSelectedArray getDetailType(int start, JSONArray main){
        DetailTypes types = null;
        JSONArray selectedArray = new JSONArray();
        ArrayList<Pic> pics = new ArrayList<>();
        ArrayList<String> texts= new ArrayList<>();
        String picTitle = "";
        // levelFrom is the level of the start entry, and a later entry whose level is equal or
        // lower ends the block. A missing level counts as 0, so it always ends the block. Example:
        // levels 2,3,3,2 scanned from start 0 collect indices 0 to 2 and stop at index 3.
        long levelFrom = 0, levelNext = 0;
        int picTotal = 0, textTotal = 0;
        if(main!=null) {
            for (int z = start; z < main.size(); z++) {
                JSONObject valueObj = (JSONObject) main.get(z);
                // Levels are cast to Long, which json-simple produces for integer numbers; a
                // decimal level would throw ClassCastException.
                Object level = valueObj.get("level");
                if (level != null)
                    levelNext = (Long)level;
                else
                    levelNext = 0;
                if (z == start)
                    levelFrom = levelNext;
                else if (levelFrom >= levelNext)
                    break;
                Object title = valueObj.get("title");
                // Only the start entry's title becomes picTitle, the heading for the collected
                // pictures.
                if(title!=null && z == start){
                    picTitle = title.toString();
                }

                Object dataObj = valueObj.get("data");
                // Entries without a data key are kept as they are. An empty data array drops the
                // entry, but the scan goes on to the next one.
                if(dataObj!=null) {
                    JSONArray dataArray = (JSONArray) dataObj;
                    if(dataArray.size()==0)
                        continue;

                    // Entries with neither text nor tables are skipped
                    boolean textShort = true;
                    for (int y = 0; y < dataArray.size(); y++) {
                        JSONObject dataItem;
                        try {
                            // Items that are not JSON objects are ignored instead of aborting the
                            // scan.
                            dataItem = (JSONObject) dataArray.get(y);
                        } catch (ClassCastException ex) {
                            continue;
                        }

                        Object images = dataItem.get("images");
                        // Images are gathered even when the entry is later dropped for lacking
                        // text and tables, so pics can hold pictures of entries that are absent
                        // from selectedArray. Missing image fields become empty strings.
                        if (images != null) {
                            JSONArray imagesArray = (JSONArray) images;
                            for (int x = 0; x < imagesArray.size(); x++) {
                                JSONObject image = (JSONObject) imagesArray.get(x);
                                Object u = image.get("url");
                                String url = "";
                                if(u!=null)
                                    url = u.toString();

                                Object us = image.get("user");
                                String user = "";
                                if(us!=null)
                                    user = us.toString();

                                Object d = image.get("description");
                                String description = "";
                                if(d!=null)
                                    description = d.toString();

                                Object c = image.get("commons");
                                String commons = "";
                                if(c!=null)
                                    commons = c.toString();
                                Pic pic = new Pic(url, user, description, commons);
                                pics.add(pic);

                                picTotal++;
                            }
                        }

                        Object text = dataItem.get("text");
                        if(text!=null)
                            textShort = false;

                        Object tables = dataItem.get("tables");
                        if(tables!=null)
                            textShort = false;
                    }

                    if(textShort)
                        continue;
                }

                // texts receives the entry titles, not their data text. An entry without a title
                // is still added to selectedArray but is not counted.
                Object text = valueObj.get("title");
                if(text!=null) {
                    String textString = text.toString();
                    texts.add(textString);
                    textTotal++;
                }

                selectedArray.add(valueObj);
            }
        }

        // Two or more titled entries make the block FULL; one titled entry or none gives SIMPLE.
        if (textTotal >= 2 && picTotal >= 0)
            types = DetailTypes.FULL;
        else
            types = DetailTypes.SIMPLE;

        // Both arrays keep the order in which entries and images were met.
        String[] textsArray = texts.toArray(new String[texts.size()]);
        return new GuideSelectedArray(types, selectedArray, pics.toArray(new Pic[pics.size()]), textsArray, picTitle);
    }

    /**
     * Returns one GuideMenu for each top-level array entry whose level is exactly 2, keeping that
     * entry's index in the array together with its title and type (empty strings if absent).
     * Entries with no level or another level are left out, and a null array gives an empty list.
     */
    public ArrayList<GuideMenu> getMainMenu(JSONArray array){
        ArrayList<GuideMenu> guideMenuList = new ArrayList<>();
        if(array!=null) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject valueObj = (JSONObject) array.get(i);

                Object t1 = valueObj.get("title");
                String title = "";
                if(t1!=null)
                    title = t1.toString();

                Object t2 = valueObj.get("type");
                String type = "";
                if(t2!=null)
                    type = t2.toString();

                Object levelObject = valueObj.get("level");
                Log.d(TAG, "levelObject: "+levelObject);

                if(levelObject!=null) {
                    long level = (Long) levelObject;
                    if (level == 2) {
                        GuideMenu guideMenu = new GuideMenu(title, i, type);
                        guideMenuList.add(guideMenu);
                    }
                }
            }
        }
        return guideMenuList;
    }

    /**
     * Returns the entry's text field as a string, or an empty string when obj is null or has no
     * text.
     */
    public String getText(JSONObject obj){
        String text = "";
        if(obj!=null) {
            Object t = obj.get("text");
            if (t != null)
                text = t.toString();
        }
        return  text;
    }

    /**
     * Builds the request from the app id, language and page id, then runs the download off the
     * main thread. The method returns at once, and results arrive only through the two listeners.
     */
    public void saveJsonFromWeb(final String lang, final String page, final OnGuideManager onGuideManager, final OnMainListener onMainListener){
        String appId = new Settings().getAppId(context);
        String addr = "http://guides.example/api/getGuide?"+
                "appId="+appId+
                "&lang="+lang+
                "&id="+page;

        new AsyncTask<String, Void, Object >(){
            @Override
            protected Object doInBackground(String... strings) {
                String url = strings[0];
                OkHttpClient client = new OkHttpClient();
                Response response;
                Log.d(TAG, "url = "+url);
                try {
                    Request request = new Request.Builder()
                            .url(url)
                            .build();
                    // This call blocks, which is allowed here because doInBackground runs on a
                    // worker thread.
                    response = client.newCall(request).execute();
                    // A failed HTTP status closes the body and leaves any earlier cached file for
                    // this page untouched.
                    if(!response.isSuccessful()) {
                        response.body().close();
                        return null;
                    } else {
                        String text = response.body().string();
                        // The raw body is written before parsing and overwrites page.txt. An
                        // unparsable reply therefore still replaces the cache, and a later
                        // getJsonFromFile returns null for it.
                        FileOutputStream outputStream = context.openFileOutput(page+".txt", Context.MODE_PRIVATE);
                        outputStream.write(text.getBytes());
                        outputStream.close();

                        JSONParser parser = new JSONParser();
                        try {
                            return parser.parse(text);
                        } catch (ParseException e) {
                            return null;
                        }
                    }
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                Log.d(TAG, "onGuideManager = "+onGuideManager);
                Log.d(TAG, "obj = "+o);
                if(onGuideManager!=null)
                    onGuideManager.openMenuFragment((JSONArray)o);
                if(onMainListener!=null)
                    onMainListener.updateGuideJsonArray();
            }
        }.execute(addr);
    }

    /**
     * Reads page.txt from the app files directory, where saveJsonFromWeb writes it, and parses it
     * with json-simple. Returns null when the file is missing, unreadable or not valid JSON; the
     * caller must cast the result.
     */
    public Object getJsonFromFile(String page){
        StringBuilder text = new StringBuilder();
        BufferedReader br = null;
        try {
            File f = new File(context.getFilesDir(), page + ".txt");
            FileInputStream inputStream = new FileInputStream(f);
            br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            // Lines are joined without separators. JSON treats newlines only as whitespace between
            // tokens, so the parse result is the same.
            while ((line = br.readLine()) != null)
                text.append(line);
            String t = text.toString();

            JSONParser parser = new JSONParser();
            return parser.parse(t);
        }
        catch (IOException e) {
            Log.d(TAG, "IOException");
        }
        catch (ParseException e){
            Log.d(TAG, "ParseException");
        }
        finally {
            // The reader is closed on every path, including after a successful return.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Log.d(TAG, "IOException 2");
                }
            }
        }
        return null;
    }
    /**
     * Reads the bundled guide for page from the assets under a language folder and parses it.
     * Returns null if the asset does not exist or does not parse. lang must not be null, since
     * equals is called on it.
     */
    public Object getJsonFromAsset(String page, String lang){
        StringBuilder text = new StringBuilder();
        BufferedReader reader = null;
        try {
            String path = "";
            // Languages without their own asset folder fall back to English
            if(lang.equals("ru")||lang.equals("de")||lang.equals("fr")||lang.equals("es")||lang.equals("pt")||
                    lang.equals("it")||lang.equals("ja")||lang.equals("zh")||lang.equals("ko")){
                // For example, lang "de" and page "berlin" open de/berlin.txt, while lang "pl"
                // opens en/berlin.txt.
                path = lang+"/"+page+".txt";
            }
            else{
                path = "en/"+page+".txt";
            }

            InputStream is = context.getAssets().open(path);
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            String line;
            while((line = reader.readLine()) != null)
                text.append(line);

            String t = text.toString();

            JSONParser parser = new JSONParser();
            return parser.parse(t);
        } catch (IOException e) {
            Log.d(TAG, "IOException");
        } catch (ParseException e){
            Log.d(TAG, "ParseException");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.d(TAG, "IOException 2");
                }
            }
        }
        return null;
    }
}
