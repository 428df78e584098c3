/*
 * Shows an address search screen whose results come either from web geocoding services or from the
 * app's local SQLite tables, chosen by two radio buttons that the fragment keeps mutually
 * exclusive. Until the user types, the list shows saved user points, newest first. Each text
 * change stores the query in myTextQuery, and once it is longer than three characters it starts an
 * offline AsyncTask or an online request through MyTaskGet. Online responses come back through
 * parseYandexRequest or parseBingAddress, which fill addressItems and call setAddressAdapter,
 * while offline results are bound to the list in onPostExecute. searchActivity is set in onAttach
 * and is used everywhere afterwards, so the fragment depends on being attached before its view is
 * created.
 */
package com.beldario.cityguides.map_module;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.beldario.cityguides.R;
import com.beldario.cityguides.database.AddressTable;
import com.beldario.cityguides.database.AddressVirtualTable;
import com.beldario.cityguides.database.MarkersTable;
import com.beldario.cityguides.database.UserTable;
import com.beldario.cityguides.database.VersionTable;
import com.beldario.cityguides.helper.BingKeys;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.MyTaskGet;
import com.beldario.cityguides.map_module.search.AddressItem;
import com.beldario.cityguides.network.address_search.BingResultParser;
import com.beldario.cityguides.utils.ColorsManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class AddressSearchFragment extends Fragment
{
	final String LOG_TAG = "AddressSearchFragment";

	SearchActivity searchActivity;
	View fragmentView;
	EditText editText;
	ListView listView;
	TextView hintView;
	ProgressBar loader;
	LinearLayout typeChooser, toolbar;
	RadioButton offlineRadio, onlineRadio;

	String myTextQuery;

	/**
	 * Kept as a String because it is passed straight through as the LIMIT argument of every table
	 * select in this class, capping each query at 250 rows.
	 */
	final String SEARCH_BY_NAME_LIMIT = "250";

	AddressSearchAnimation addressSearchAnimation;
	/**
	 * Read from the version table in searchAddressOfflineWithoutVirtualTable and kept between
	 * searches; it starts at 0, so the older msa_address query is used until a version of 5 or
	 * more has been read.
	 */
	int currentVersion;
	/**
	 * Shared result list: the two parse methods replace it and setAddressAdapter reads it, so a
	 * later online response overwrites an earlier one.
	 */
	ArrayList<AddressItem> addressItems;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		Log.d(LOG_TAG, "onAttach");
		// The cast requires the hosting activity to be a SearchActivity; any other host throws
		// ClassCastException here.
		searchActivity = (SearchActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		searchActivity.sendEvent("search", "address search", "loads");
		// A view kept from an earlier onCreateView may still be attached to its old container, so
		// it is detached before a new view is inflated and returned.
		if (fragmentView != null)
		{
			ViewGroup parent = (ViewGroup) fragmentView.getParent();
			if (parent != null)
				parent.removeView(fragmentView);
		}
		try
		{
			fragmentView = inflater.inflate(R.layout.search_by_address, container, false);
		}
		catch (InflateException e)
		{
			//ignore
		}

		if (fragmentView != null)
		{
			editText = (EditText) fragmentView.findViewById(R.id.search_by_address_edit_text);
			listView = (ListView) fragmentView.findViewById(R.id.search_by_address_listview);
			hintView = (TextView) fragmentView.findViewById(R.id.search_by_address_hint);
			loader = (ProgressBar) fragmentView.findViewById(R.id.search_by_address_loader);

			offlineRadio = (RadioButton) fragmentView.findViewById(R.id.search_by_address_offline_radio);
			onlineRadio = (RadioButton) fragmentView.findViewById(R.id.search_by_address_online_radio);

			// Online starts highlighted, and each radio listener sets both buttons' checked state
			// and background itself instead of relying on a radio group.
			onlineRadio.setBackgroundColor(getResources().getColor(R.color.Lavender));
			offlineRadio.setText(getString(R.string.default_offline));

			offlineRadio.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					searchActivity.sendEvent("search", "address search", "offline check");
					onlineRadio.setChecked(false);
					offlineRadio.setBackgroundColor(getResources().getColor(R.color.Lavender));
					onlineRadio.setBackgroundColor(Color.WHITE);
					offlineRadio.setChecked(true);
				}
			});

			onlineRadio.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					searchActivity.sendEvent("search", "address search", "online check");
					onlineRadio.setChecked(true);
					onlineRadio.setBackgroundColor(getResources().getColor(R.color.Lavender));
					offlineRadio.setBackgroundColor(Color.WHITE);
					offlineRadio.setChecked(false);
				}
			});

			typeChooser = (LinearLayout) fragmentView.findViewById(R.id.search_by_address_choose_type);
			addressSearchAnimation = new AddressSearchAnimation(searchActivity, typeChooser, listView);

			toolbar = (LinearLayout) fragmentView.findViewById(R.id.search_by_address_toolbar);
			ColorsManager colorsManager = new ColorsManager(searchActivity);
			MyPreferencesManager preferencesManager = new MyPreferencesManager(searchActivity);
			toolbar.setBackgroundColor(colorsManager.getTitleColor(preferencesManager));

			UserTable userTable = new UserTable(searchActivity);
			// Loads rows flagged user_point=1 in descending id order, so the newest saved point is
			// shown first; the database is closed straight after the synchronous select.
			SparseArray<HashMap<String, String>> result = userTable.select(new String[]{"name", "latitude", "longitude", "server_id"}, "user_point=?", new String[]{"1"}, null, null, "id DESC", null);
			userTable.closeDatabase();

			SearchByAddressHistoryAdapter searchByAddressHistoryAdapter = new SearchByAddressHistoryAdapter(searchActivity, result, searchActivity.myLocationManager);
			listView.setAdapter(searchByAddressHistoryAdapter);

			editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// Only the Done action hides the keyboard and consumes the event; any other
					// action returns false so default handling continues. getCurrentFocus()
					// supplies the window token, so the activity needs a focused view at that
					// moment.
					if (actionId == EditorInfo.IME_ACTION_DONE)
					{
						InputMethodManager imm = (InputMethodManager) searchActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchActivity.getCurrentFocus().getWindowToken(), 0);
						return true;
					}
					return false;
				}
			});

			editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					// Runs on focus gain and on focus loss alike, as long as the field is
					// focusable in touch mode.
					if (editText.isFocusableInTouchMode())
						addressSearchAnimation.slideDown();
				}
			});

			editText.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// Stored before searching because both search paths read myTextQuery instead
					// of taking the text as an argument.
					myTextQuery = s.toString();

					// The event fires whenever the length becomes exactly 6, so typing past six
					// characters and deleting back to six sends it again.
					if (myTextQuery.length() == 6)
						searchActivity.sendEvent("search", "address search by name", myTextQuery);

					// Four or more characters are needed; every keystroke beyond that starts a new
					// search, for example typing "abcdef" triggers searches at "abcd", "abcde" and
					// "abcdef".
					if (myTextQuery.length()>3)
					{
						if (offlineRadio.isChecked())
							searchByAddressOffline();
						else
							searchByAddressOnline();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after){}
				@Override
				public void afterTextChanged(Editable s){}
			});
		}
		return fragmentView;
	}
	/**
	 * Walks response.GeoObjectCollection.featureMember and builds one AddressItem per GeoObject
	 * from GeocoderMetaData.text and Point.pos. A null input returns without touching the list,
	 * while unparsable JSON still reaches setAddressAdapter with addressItems unchanged from the
	 * previous search.
	 */
	public void parseYandexRequest(String result)
	{
		if(result == null)
		{
			return;
		}
		JsonParser parser = new JsonParser();
		JsonObject json = null;
		try
		{
			json = parser.parse(result).getAsJsonObject();
		}
		catch (JsonParseException | IllegalStateException e)
		{
			Log.d(LOG_TAG, "Unparsable geocoder response");
		}
		if(json != null)
		{
			Log.d(LOG_TAG, "json= "+json);
			JsonObject response = json.getAsJsonObject("response");
			if(response != null)
			{
				JsonObject geoObjectCollection = response.getAsJsonObject("GeoObjectCollection");
				if(geoObjectCollection != null)
				{
					JsonArray featureMember = geoObjectCollection.getAsJsonArray("featureMember");
					if(featureMember != null)
					{
						// A fresh list is created only when featureMember exists, so an item
						// without Point still gets added, just with an address and no coordinates.
						addressItems = new ArrayList<>();
						for(int i=0; i<featureMember.size(); i++)
						{
							JsonObject elObject = featureMember.get(i).getAsJsonObject();
							if(elObject != null)
							{
								JsonObject geoObject = elObject.get("GeoObject").getAsJsonObject();
								if(geoObject != null)
								{
									AddressItem addressItem = new AddressItem();
									JsonObject metaDataProperty = geoObject.get("metaDataProperty").getAsJsonObject();
									if(metaDataProperty != null)
									{
										JsonObject geocoderMetaData = metaDataProperty.get("GeocoderMetaData").getAsJsonObject();
										if(geocoderMetaData != null)
										{
											String address = geocoderMetaData.get("text").getAsString();
											addressItem.setAddress(address);
										}
									}

									JsonObject point = geoObject.getAsJsonObject("Point");
									if(point != null)
									{
										String pos = point.get("pos").getAsString();
										if(pos != null)
										{
											// "pos" holds longitude and latitude separated by a space
											String latitudeString = "";
											String longitudeString = "";
											boolean latitude = false;
											// Every character before the first space goes to
											// longitude and every one after it to latitude; for
											// "30.31 59.94" this gives longitude "30.31" and
											// latitude "59.94".
											for(int j=0; j<pos.length(); j++)
											{
												char symbol = pos.charAt(j);
												if(symbol == ' ')
												{
													latitude = true;
													continue;
												}
												if(!latitude)
													longitudeString+=symbol;
												else
													latitudeString+=symbol;
											}
											Log.d(LOG_TAG, "longitudeString= "+longitudeString);
											Log.d(LOG_TAG, "latitudeString= "+latitudeString);

											// A coordinate that fails to parse stays 0 rather than
											// aborting the item, so a bad half of "pos" yields a
											// point on the equator or the prime meridian.
											double latitudeDouble = 0;
											try
											{
												latitudeDouble = Double.parseDouble(latitudeString);
											}
											catch (NumberFormatException ignored){}
											double longitudeDouble = 0;
											try
											{
												longitudeDouble = Double.parseDouble(longitudeString);
											}
											catch (NumberFormatException ignored){}
											addressItem.setLatitude(latitudeDouble);
											addressItem.setLongitude(longitudeDouble);
										}
									}
									addressItems.add(addressItem);
								}
							}
						}
					}
				}
			}
		}
		setAddressAdapter();
	}
	/**
	 * Parsing is delegated to BingResultParser, whose returned list replaces addressItems; a null
	 * response leaves the current list on screen.
	 */
	public void parseBingAddress(String result)
	{
		if(result!=null)
		{
			BingResultParser bingResultParser = new BingResultParser();
			addressItems = bingResultParser.parseBingAddress(result);

			setAddressAdapter();
		}
	}
	/**
	 * Uses the saved map center rather than the device location as the search bias. The first
	 * service is used only when the start language preference is "ru" and the device language is
	 * Russian or English; every other case goes to the second service.
	 */
	protected void searchByAddressOnline()
	{
		MyPreferencesManager preferencesManager = new MyPreferencesManager(searchActivity);
		String latitude = preferencesManager.loadStringPreferences("latitude_center");
		String longitude = preferencesManager.loadStringPreferences("longitude_center");
		String language = Locale.getDefault().getLanguage();
		String startDefaultLanguage = preferencesManager.loadStringPreferences("start_default_language");
		// startDefaultLanguage must not be null here, since equals is called on it directly.
		if(startDefaultLanguage.equals("ru") && (language.equals("ru") || language.equals("en")))
		{
			String lang = "en_US";
			// Device language "ru" maps to ru_RU and "en" to en_US; no other language reaches this
			// branch.
			if(language.equals("ru"))
				lang = "ru_RU";
			String encodeQuery = "";
			try
			{
				// The query is URL-encoded as UTF-8 so spaces and Cyrillic letters survive in the
				// GET string; the encoding exception cannot occur for UTF-8 but would end the
				// search silently.
				encodeQuery = URLEncoder.encode(myTextQuery, "utf-8");
			}
			catch (UnsupportedEncodingException e)
			{
				return;
			}
			// This service takes the center as longitude,latitude in ll, searches within a span of
			// 5 by 5 degrees and returns at most 2 results; the task tag names the request as a
			// Yandex lookup.
			new MyTaskGet(searchActivity, "AddressSearchFragment_Yandex").execute("http://geocode-maps.yandex.ru/1.x/?geocode="+encodeQuery+"&format=json" +
					"&ll="+longitude+","+latitude+"&spn=5,5&lang="+lang+"&results=2");
		}
		else
		{
			String encodeQuery = "";
			try
			{
				encodeQuery = URLEncoder.encode(myTextQuery, "utf-8");
			}
			catch (UnsupportedEncodingException e)
			{
				return;
			}
			// Here the center is sent as latitude,longitude in userLocation, the opposite order
			// from the other request, and results are limited to 2.
			new MyTaskGet(searchActivity, "AddressSearchFragment_Bing").execute("http://dev.virtualearth.net/REST/v1/Locations/?query="+encodeQuery+"&key="
					+ BingKeys.getKey() + "&userLocation="+latitude+","+longitude+"&culture="+Locale.getDefault().getLanguage()+"&maxResults=2");
		}
	}
	/**
	 * Any non-zero resultCode is treated as a failed request and opens a dialog; OK just closes
	 * it, while Try again repeats searchByAddressOnline with the current myTextQuery. A zero code
	 * does nothing but log.
	 */
	public void loadResults(Object object, int resultCode)
	{
		Log.d(LOG_TAG, "object= "+object);
		if(resultCode!=0)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(searchActivity);
			alert.setMessage(getResources().getString(R.string.start_no_internet_connection));

			alert.setPositiveButton(getResources().getString(R.string.default_ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
				}
			});

			alert.setNegativeButton(getResources().getString(R.string.default_try_again), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					searchByAddressOnline();

				}});
			alert.show();
		}
	}
	private void setAddressAdapter()
	{
		Log.d("Test", "searchActivity = "+searchActivity);
		Log.d("Test", "listView = "+listView);
		// A null or empty list clears the results and shows the hint; otherwise the hint is hidden
		// and a SearchByAddressAdapter is built.
		if(addressItems != null && addressItems.size()>0)
		{
			if(hintView != null)
				hintView.setVisibility(View.GONE);

			Location location = null;
			// The location stays null when the activity or its location manager is missing, and
			// the adapter receives that null.
			if(searchActivity != null && searchActivity.myLocationManager != null)
				location = searchActivity.myLocationManager.getLocation();

			SearchByAddressAdapter searchByAddressAdapter = new SearchByAddressAdapter(getContext(), addressItems, myTextQuery, null, location);
			listView.setAdapter(searchByAddressAdapter);
		}
		else
		{
			listView.setAdapter(null);
			if(hintView != null)
				hintView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Offline search used when no full-text table exists. It reads the data version first, then
	 * queries the address table by msa_search (version 5 or later) or msa_address, and falls back
	 * to the markers table's address column when the address table is absent. Both tables are
	 * closed before returning.
	 */
	private SparseArray<HashMap<String,String>> searchAddressOfflineWithoutVirtualTable()
	{
		// Spaces become underscores, which LIKE treats as a single-character wildcard, so "nevsky
		// 28" also matches "nevsky-28".
		String newQuery = myTextQuery.toLowerCase().replace(" ", "_");
		String capitalizedQuery = "";
		if (!newQuery.equals(""))
		{
			// A variant with its first letter upper-cased, for example "lenina" becomes "Lenina";
			// SQLite's default LIKE ignores case only for ASCII letters, so this variant lets
			// Cyrillic names match with a capital.
			capitalizedQuery = (newQuery.substring(0, 1).toUpperCase() + newQuery.substring(1)).replace(" ", "_");
			Log.d(LOG_TAG, "newQuery= " + capitalizedQuery);
		}

		VersionTable versionTable = new VersionTable(searchActivity, searchActivity.mainDbFileName);
		if (versionTable.isTableExists())
		{
			SparseArray<HashMap<String, String>> result = versionTable.select(new String[]{"sqlite"});
			if (result != null && result.size() != 0)
				currentVersion = Integer.valueOf(result.get(0).get("sqlite"));
		}
		versionTable.closeDatabase();

		SparseArray<HashMap<String, String>> result;
		MarkersTable markersTable = new MarkersTable(searchActivity, searchActivity.mainDbFileName);
		AddressTable addressTable = new AddressTable(searchActivity, searchActivity.mainDbFileName);
		if (addressTable.isTableExists())
		{
			if(currentVersion >= 5)
			{
				// strip street type words so only the meaningful parts of the address are matched
				String query = myTextQuery.toLowerCase().replace("-", "").replace(" проспект ", " ").replace(" улица ", " ").replace(" набережная ", " ").replace(" набережная ", " ").replace(" аллея ", " ").replace(" бульвар ", " ")
						.replace(" дорога ", " ").replace(" линия ", " ").replace(" луч ", " ").replace(" переулок ", " ").replace(" площадь ", " ").replace(" проезд ", " ")
						.replace(" разъезд ", " ").replace(" ряд ", " ").replace(" территория ", " ").replace(" тракт ", " ").replace(" тупик ", " ").replace(" шоссе ", " ")
						.replace(" alley ", " ").replace(" lane ", " ").replace(" road ", " ").replace(" avenue ", " ").replace(" street ", " ").replace(" straße ", " ").replace(" calle ", " ").replace(" rua ", " ").replace(" rue ", " ");
				// Splits the cleaned query on spaces into words; a space seen while no word is
				// pending is kept as part of the next word.
				ArrayList<String> queryByWords = new ArrayList<>();
				String tempQuery = "";
				for (int i = 0; i < query.toCharArray().length; i++)
				{
					if (query.toCharArray()[i] == ' ')
					{
						Log.d(LOG_TAG, "tempQuery= " + tempQuery);
						if (!tempQuery.equals(""))
						{
							queryByWords.add(tempQuery);
							tempQuery = "";
							continue;
						}
					}
					tempQuery += query.toCharArray()[i];
				}
				if (!tempQuery.equals(""))
				{
					queryByWords.add(tempQuery);
				}

				if (queryByWords.size() == 1)
				{
					Log.d(LOG_TAG, "One word in query");
					// One word: first try rows whose msa_search ends with the word, and only if
					// none come back, rows that contain it anywhere.
					result = addressTable.select(new String[]{"latitude", "longitude", "msa_address"}, "msa_search LIKE ?", new String[]{"%" + queryByWords.get(0)}, null, null, null, SEARCH_BY_NAME_LIMIT);
					if (result.size() == 0)
					{
						result = addressTable.select(new String[]{"latitude", "longitude", "msa_address"}, "msa_search LIKE ?", new String[]{"%" + queryByWords.get(0) + "%"}, null, null, null, SEARCH_BY_NAME_LIMIT);
					}
				}
				else if (queryByWords.size() == 2)
				{
					Log.d(LOG_TAG, "Two words in query");
					// Two words are joined with no separator in both orders, so "lenina 5" tries
					// "%lenina5" and "%5lenina", then the same with a trailing % if nothing
					// matched.
					result = addressTable.select(new String[]{"latitude", "longitude", "msa_address"}, "msa_search LIKE ? OR msa_search LIKE ?", new String[]{"%" + queryByWords.get(0) +
							queryByWords.get(1), "%" + queryByWords.get(1) + queryByWords.get(0)}, null, null, null, SEARCH_BY_NAME_LIMIT);
					if (result.size() == 0)
					{
						result = addressTable.select(new String[]{"latitude", "longitude", "msa_address"}, "msa_search LIKE ? OR msa_search LIKE ?", new String[]{"%" + queryByWords.get(0) +
								queryByWords.get(1) + "%", "%" + queryByWords.get(1) + queryByWords.get(0) + "%"}, null, null, null, SEARCH_BY_NAME_LIMIT);
					}
				}
				else if (queryByWords.size() == 3)
				{
					Log.d(LOG_TAG, "Three words in query");
					// Three words: all six orderings are joined without separators and matched as
					// suffixes, then as substrings if the first query returns no rows.
					result = addressTable.select(new String[]{"latitude", "longitude", "msa_address"}, "msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ?" +
							"OR msa_search LIKE ?", new String[]{"%" + queryByWords.get(0) + queryByWords.get(1) + queryByWords.get(2),
							"%" + queryByWords.get(2) + queryByWords.get(1) + queryByWords.get(0), "%" + queryByWords.get(1) + queryByWords.get(0) + queryByWords.get(2),
							"%" + queryByWords.get(0) + queryByWords.get(2) + queryByWords.get(1), "%" + queryByWords.get(1) + queryByWords.get(2) + queryByWords.get(0),
							"%" + queryByWords.get(2) + queryByWords.get(0) + queryByWords.get(1)}, null, null, null, SEARCH_BY_NAME_LIMIT);
					if (result.size() == 0)
					{
						result = addressTable.select(new String[]{"latitude", "longitude", "msa_address"}, "msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ?" +
								"OR msa_search LIKE ?", new String[]{"%" + queryByWords.get(0) + queryByWords.get(1) + queryByWords.get(2) + "%",
								"%" + queryByWords.get(2) + queryByWords.get(1) + queryByWords.get(0) + "%", "%" + queryByWords.get(1) + queryByWords.get(0) + queryByWords.get(2) + "%",
								"%" + queryByWords.get(0) + queryByWords.get(2) + queryByWords.get(1) + "%", "%" + queryByWords.get(1) + queryByWords.get(2) + queryByWords.get(0) + "%",
								"%" + queryByWords.get(2) + queryByWords.get(0) + queryByWords.get(1) + "%"}, null, null, null, SEARCH_BY_NAME_LIMIT);
					}
				}
				else if (queryByWords.size() == 4)
				{
					// Four words: only the first three are permuted and the fourth always stays
					// last, as in a house number after a street name; the fallback also allows any
					// text between the third and fourth words.
					result = addressTable.select(new String[]{"latitude", "longitude", "msa_address"}, "msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ?" +
							"OR msa_search LIKE ?", new String[]{"%" + queryByWords.get(0) + queryByWords.get(1) + queryByWords.get(2) + queryByWords.get(3),
							"%" + queryByWords.get(2) + queryByWords.get(1) + queryByWords.get(0) + queryByWords.get(3), "%" + queryByWords.get(1) + queryByWords.get(0) + queryByWords.get(2) + queryByWords.get(3),
							"%" + queryByWords.get(0) + queryByWords.get(2) + queryByWords.get(1) + queryByWords.get(3), "%" + queryByWords.get(1) + queryByWords.get(2) + queryByWords.get(0) + queryByWords.get(3),
							"%" + queryByWords.get(2) + queryByWords.get(0) + queryByWords.get(1) + queryByWords.get(3)}, null, null, null, SEARCH_BY_NAME_LIMIT);
					if (result.size() == 0)
					{
						result = addressTable.select(new String[]{"latitude", "longitude", "msa_address"}, "msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ?" +
								"OR msa_search LIKE ?", new String[]{"%" + queryByWords.get(0) + queryByWords.get(1) + queryByWords.get(2) + "%" + queryByWords.get(3),
								"%" + queryByWords.get(2) + queryByWords.get(1) + queryByWords.get(0) + "%" + queryByWords.get(3), "%" + queryByWords.get(1) + queryByWords.get(0) + queryByWords.get(2) + "%" + queryByWords.get(3),
								"%" + queryByWords.get(0) + queryByWords.get(2) + queryByWords.get(1) + "%" + queryByWords.get(3), "%" + queryByWords.get(1) + queryByWords.get(2) + queryByWords.get(0) + "%" + queryByWords.get(3),
								"%" + queryByWords.get(2) + queryByWords.get(0) + queryByWords.get(1) + "%" + queryByWords.get(3)}, null, null, null, SEARCH_BY_NAME_LIMIT);
					}
				}
				else
				{
					// Five or more words skip the word logic and match the underscore query or its
					// capitalized form anywhere in msa_search.
					result = addressTable.select(new String[]{"latitude", "longitude", "msa_address"}, "msa_search LIKE ? OR msa_search LIKE ?",
							new String[]{"%" + newQuery + "%", "%" + capitalizedQuery + "%"}, null, null, null, SEARCH_BY_NAME_LIMIT);
				}

			}
			else {
				// Versions before 5 match against msa_address instead of msa_search.
				result = addressTable.select(new String[]{"latitude", "longitude", "msa_address"}, "msa_address LIKE ? OR msa_address LIKE ?", new String[]{"%" + newQuery + "%", "%" + capitalizedQuery + "%"}, null, null, null, SEARCH_BY_NAME_LIMIT);
			}
		}
		else {
			// Marker rows carry no msa_address column, which is how onPostExecute tells these rows
			// apart from address rows.
			result = markersTable.select(new String[]{"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url", "favorite", "id", "map_id", "map_name", "address"}, "address LIKE ? OR address LIKE ?", new String[]{"%" + newQuery + "%", "%" + capitalizedQuery + "%"}, null, null, null, SEARCH_BY_NAME_LIMIT);
		}
		addressTable.closeDatabase();
		markersTable.closeDatabase();
		return result;
	}
	/**
	 * Each qualifying keystroke starts its own task. On API 11 and later they run one after another
	 * on the serial executor, and each one replaces the adapter when it finishes.
	 */
	private void searchByAddressOffline()
	{
		Log.d(LOG_TAG, "Start search by address offline");
		AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> asyncTask = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>()
		{
			@Override
			protected void onPreExecute()
			{
				if(hintView != null)
					hintView.setVisibility(View.GONE);
				loader.setVisibility(View.VISIBLE);
			}
			@Override
			protected SparseArray<HashMap<String, String>> doInBackground(Void... params)
			{
				// Runs on a worker thread; the virtual table is only checked, not created, and is
				// closed after either search path finishes.
				AddressVirtualTable addressVirtualTable = new  AddressVirtualTable(searchActivity, searchActivity.mainDbFileName);
				SparseArray<HashMap<String, String>> result;
				if(addressVirtualTable.isTableExistsWithoutCreating())
				{
					Log.d(LOG_TAG, "Virtual table exist");
					result = searchByAddressOfflineVirtualTableExisting(addressVirtualTable);
				}
				else
				{
					Log.d(LOG_TAG, "Virtual table NOT exist");
					result = searchAddressOfflineWithoutVirtualTable();
				}
				addressVirtualTable.closeDatabase();
				return result;
			}
			@Override
			protected void onPostExecute(SparseArray<HashMap<String, String>> result)
			{
				// Hidden before the result is checked, so the spinner disappears whether or not
				// anything was found.
				loader.setVisibility(View.GONE);

				MyPreferencesManager myPreferencesManager = new MyPreferencesManager(searchActivity);
				MapHelper mapHelper = new MapHelper(myPreferencesManager);

				if(result != null && result.size()>0)
				{
					// Only the first row is inspected to pick the adapter, because a single query
					// returns rows from just one table.
					if (result.get(0).get("msa_address") != null)
					{
						Log.d(LOG_TAG, "result.size() = " + result.size());
						// Rows are reordered by MapHelper.sortData using the current location
						// before binding; the location manager must be non-null here, unlike in
						// setAddressAdapter.
						SearchAddressOwnTableAdapter searchAddressAdapter = new SearchAddressOwnTableAdapter(searchActivity, mapHelper.sortData(searchActivity.myLocationManager.getLocation(), result));
						listView.setAdapter(searchAddressAdapter);
					}
					else
					{
						SearchAddressOfflineAdapter searchAddressOfflineAdapter = new SearchAddressOfflineAdapter(searchActivity, mapHelper.sortData(searchActivity.myLocationManager.getLocation(), result));
						listView.setAdapter(searchAddressOfflineAdapter);
					}
				}
				else
				{
					// An empty result only clears the list; the hint hidden in onPreExecute stays
					// hidden.
					setError();
				}
			}
		};
		if (Build.VERSION.SDK_INT >= 11)
			asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		else
			asyncTask.execute();
	}
	/**
	 * Builds one full-text MATCH expression in which each word ends with *, SQLite's prefix
	 * operator, so "main str" becomes "main* str*" and matches rows containing words that start
	 * with both terms.
	 */
	private SparseArray<HashMap<String,String>> searchByAddressOfflineVirtualTableExisting(AddressVirtualTable addressVirtualTable)
	{
		ArrayList<String> queryByWords = separateQueryByWords(myTextQuery);
		Log.d(LOG_TAG, "queryByWords= " + queryByWords);

		String[] queryValues = new String[1];
		// get(0) is always available here, because the caller only runs with more than three
		// characters and any non-empty string yields at least one word.
		queryValues[0] = queryByWords.get(0)+"*";
		for (int i = 1; i < queryByWords.size(); i++)
		{
			queryValues[0] = queryValues[0]+" "+queryByWords.get(i)+"*";
		}

		Log.d(LOG_TAG, "queryValues= " + queryValues[0]);

		return addressVirtualTable.select(new String[]{"latitude", "longitude", "msa_address"}, "msa_search MATCH ?", queryValues, null, null, null, SEARCH_BY_NAME_LIMIT);
	}
	/**
	 * Splits on single spaces, so "main street 5" gives "main", "street" and "5"; a space met
	 * while no word is pending is added to the next word instead of being skipped.
	 */
	private ArrayList<String> separateQueryByWords(String stringQuery)
	{
		ArrayList<String> queryByWords = new ArrayList<>();
		String tempQuery = "";
		for (int i = 0; i < stringQuery.toCharArray().length; i++)
		{
			if (stringQuery.toCharArray()[i] == ' ' && !tempQuery.equals(""))
			{
				queryByWords.add(tempQuery);
				tempQuery = "";
			}
			else
				tempQuery += stringQuery.toCharArray()[i];
		}
		if(!tempQuery.equals(""))
		{
			queryByWords.add(tempQuery);
		}
		return queryByWords;
	}
	private void setError()
	{
		// Only clears the adapter; hint and loader visibility are left as they are.
		listView.setAdapter(null);
	}
	@Override
	public void onResume()
	{
		super.onResume();
	}
	@Override
	public void onPause()
	{
		super.onPause();
		// Hides the keyboard whenever the fragment leaves the foreground, so it does not stay open
		// over the next screen.
		searchActivity.hideSoftKeyboard();
	}

}
