/*
 * Shows the markers of one map as a list and on the map, loads them from local tables on a
 * background task and filters them by name from a toolbar search box. getAllMarkersAsync runs
 * getAllMarkers, which fills the inherited data; onPostExecute then refreshes the fragments, and
 * setMyAdapter builds a MarkersAdapter from data sorted by distance to lastLocation. Favorite ids
 * come from the Firebase "favorites" branch. Tapping a marker toggles a bottom info window;
 * opening a marker stacks a contact page. Both are added to the back stack and removed with
 * popBackStack. textQuery, currentMarker and markerClosedOnSave carry the search and the open
 * marker across these steps and across state saving.
 */
package com.beldario.cityguides.map_module;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonElement;
import com.evrotro.hotels.interfaces.DesignActivityInterface;
import com.beldario.cityguides.R;
import com.beldario.cityguides.database.DbManager;
import com.beldario.cityguides.database.EasySearchTable;
import com.beldario.cityguides.database.MarkersTable;
import com.beldario.cityguides.database.UserTable;
import com.beldario.cityguides.fragments.ContactPageFragment;
import com.beldario.cityguides.fragments.InfoWindowFragment;
import com.beldario.cityguides.helper.Helper;
import com.beldario.cityguides.helper.MyAsyncTask;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.interfaces.OnDesign;
import com.beldario.cityguides.interfaces.OnEventSend;
import com.beldario.cityguides.interfaces.OnMarkerControl;
import com.beldario.cityguides.interfaces.OnNoSignIn;
import com.beldario.cityguides.objects.Marker;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;

public class MapActivity extends SuperDirectionsActivity implements 
		OnNoSignIn,
		OnEventSend, 
		OnDesign, 
		View.OnClickListener,
        DesignActivityInterface, OnMarkerControl {

	private static final String TAG = "MapActivity";
	/**
	 * Copied into the inherited mapType by the constructor, so it is set before onCreate runs.
	 */
	public final String MAP_TYPE = "Normal";

    private InfoWindowFragment infoWindowFragment;
    private ContactPageFragment contactPageFragment;

    /**
     * Read from the intent in onCreate. When true, getAllMarkers reads every row of
     * EasySearchTable ordered by _id and ignores textQuery and mapId.
     */
    private boolean isNeedGetFromSearchTable = false;

    /**
     * Null or empty means no name filter. It is set by applyFilter and cleared by openDetailMarker
     * and by a tap on the routing info bar. setTextQueryToToolbar shows it in routingSize.
     */
    public String textQuery = null;
	
	protected MarkersAdapter markersAdapter;
	protected Location lastLocation;

	private LinearLayout searchContainer;
	private EditText toolbarSearchView;

	/**
	 * Marker of the open contact page. It is null once closeMarkerDetailFragment runs, and
	 * onSaveInstanceState stores it as "current_marker".
	 */
	private Marker currentMarker = null;

	/**
	 * Set only when onSaveInstanceState closes an open contact page. onResume reopens that marker
	 * once and clears the field.
	 */
	private Marker markerClosedOnSave = null;

	/** Counts the marker loads started, so that a load older than the last one assigns nothing. */
	private volatile int markerLoads = 0;

    public MapActivity() {
        mapType = MAP_TYPE;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the flag is already set for any override the superclass
        // calls while it creates the activity.
        if (getIntent() != null) {
            isNeedGetFromSearchTable = getIntent().getBooleanExtra("isNeedGetFromSearchTable", false);
        }

		super.onCreate(savedInstanceState);
        setBarParams();
        prepareToolbar();

        // Built after super.onCreate and uses titleColor, appId and userId as they stand at that
        // point.
        infoWindowFragment = InfoWindowFragment.newInstance(titleColor, appId, userId);
        contactPageFragment = new ContactPageFragment();

        // Must come last, because openDetailMarker reads searchContainer and contactPageFragment,
        // which are set on the lines above.
        restoreFragments(savedInstanceState);
	}


    private void prepareToolbar() {
        searchContainer = (LinearLayout) findViewById(R.id.map_search_container);
        toolbarSearchView = (EditText) findViewById(R.id.map_search_view);

        String title = getIntent().getStringExtra("title");
        Log.d(TAG, "title: " + title);
        if (title != null) {
            toolbarSearchView.setHint(getString(R.string.search) + ": " + title);
        }

        //filter markers while the user types
        toolbarSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG, "phrase = " + s);
                // Filtering starts at three characters: "ca" does nothing, while "caf" calls
                // applyFilter("caf"). Shorter text, including an emptied box, leaves the last
                // filter in place.
                if (s.length() > 2) {
                    applyFilter(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        toolbarSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key hides the box and shows the query in the routing info bar.
                // Returning true consumes the action, so the default IME handling does not run.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    displaySearchView(false);
                    setTextQueryToToolbar();
                    return true;
                }
                return false;
            }

        });

        ImageView searchClear = (ImageView) findViewById(R.id.map_search_clear);
        // Any exception here, such as the field being absent on some platform version, is
        // swallowed and the default cursor stays.
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(toolbarSearchView,R.drawable.cursor); //sets a custom cursor drawable through reflection
        } catch (Exception e) {}
        searchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onTextChanged ignores text shorter than three characters, so the filter is
                // cleared here.
                toolbarSearchView.setText("");
                applyFilter(null);
            }
        });
    }


    @Override
    public boolean isInfoWindowAdded() {
        // The null check lets callers ask before onCreate has built the fragment.
        return (infoWindowFragment != null) && infoWindowFragment.isAdded();
    }

	/**
	 * Stores the query and reloads all markers. Passing null returns getAllMarkers to the plain
	 * map_id select.
	 */
	private void applyFilter(String query) {
        textQuery = query;
		getAllMarkersAsync();
	}

    private void restoreFragments(Bundle savedInstanceState) {
        if (savedInstanceState == null) return; //nothing restore

        //restore detail contact page
        Serializable markerCall = savedInstanceState.getSerializable("current_marker");
        // Reopens the contact page that onSaveInstanceState closed before the activity was
        // recreated.
        if (markerCall != null) {
            openDetailMarker((Marker) markerCall);
        }
    }

    private void setTextQueryToToolbar() {
        // Skipped when routingInfo is null. Otherwise it shows the bar with the query text and
        // makes this activity its click handler, so a tap on it clears the filter in onClick.
        if (routingInfo != null) {
            routingInfo.setVisibility(View.VISIBLE);
            deleteIcon.setVisibility(View.VISIBLE);
            routingSize.setVisibility(View.VISIBLE);
            routingSize.setText(textQuery);
            routingInfo.setOnClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("FavoriteMapActivity", "onResume");
        if (markersAdapter != null) {
            // Re-sorts the current data against lastLocation, so the list order follows the last
            // known position.
            markersAdapter.refreshListView(getList(lastLocation));
        }
        if (markerClosedOnSave != null) {
            Marker marker = markerClosedOnSave;
            // Cleared before reopening so the marker is restored only once, even if onResume runs
            // again.
            markerClosedOnSave = null;
            openDetailMarker(marker);
        }
    }

	@Override
	protected BaseAdapter getMarkersAdapter() {
		return markersAdapter;
	}

	@Override
	protected void showInfoWindow(HashMap<String, String> markerHashMap, View infoWindow, GoogleMap googleMap) {
		// Works as a toggle: a marker tap while the info window is shown only hides it and does
		// not open the tapped marker.
		if (infoWindowFragment.isAdded()) {
            hideInfoWindow();
        } else {
            openInfoWindowFragment(markerHashMap);
        }
	}

	public void openInfoWindowFragment(HashMap<String, String> map) {
		closeNativeAd();
        infoWindowFragment.setMarker(new Marker(map));

        // The slide animations run both when the window is added and when it is popped. Adding to
        // the back stack is what lets hideInfoWindow remove it with popBackStack.
        // commitAllowingStateLoss commits without throwing even after state has been saved.
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom,
                R.anim.slide_in_bottom, R.anim.slide_out_bottom);
        ft.add(R.id.map_frame_container, infoWindowFragment);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
	}

	@Override
	public void hideInfoWindow() {
		if (infoWindowFragment.isAdded()) {
            // Pops the most recent back-stack entry, which is the info window as long as nothing
            // was pushed after it.
            fm.popBackStack();
		}

        // The native ad is shown again even when no info window was open.
        showNativeAd();
	}

	/**
	 * sets adapter for display data in ListView
	 */
	@Override
	protected void setMyAdapter(Location lastLocation, CircleView circleView, CircleSmallView circleSmallView) {
		// Keeps the location so onResume can re-sort the list later. The adapter is built only
		// when data has rows and the list view exists; after that, the favorite ids are fetched.
		this.lastLocation = lastLocation;
		
		if (data != null && data.size() > 0) {
			hideCircles();
			showBigCircle(1);
			if (lv != null) {
				setAdapter(lastLocation, circleView, circleSmallView);
                getHashSetAndUpdate();
			}
		}
	}
	
	private void setAdapter(Location lastLocation, CircleView circleView, CircleSmallView circleSmallView) {
		createAdapter(lastLocation, circleView, circleSmallView);
		lv.setAdapter(markersAdapter);
	}

    private void getHashSetAndUpdate() {
        // Skipped for a null or empty userId, so without a signed-in user the adapter gets no
        // favorite ids.
        if (userId != null && !userId.isEmpty()) {
            FirebaseDatabase.getInstance().getReference().child("favorites")
                    .child(userId).child(appId).child("poi").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The child keys under favorites/userId/appId/poi are taken as server ids, and
                    // their values are ignored. The adapter is updated only if it exists when the
                    // single read returns.
                    HashSet<String> serverIdSet = new HashSet<>();
                    //Get only serverId from all markers, without favorite flag
                    for (DataSnapshot dataSnapshotM : dataSnapshot.getChildren()) {
                        serverIdSet.add(dataSnapshotM.getKey());
                    }
                    if (markersAdapter != null) {
                        markersAdapter.setServerIdSet(serverIdSet);
                        markersAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    Log.d("Database","Database error = " + firebaseError.getDetails());
                }
            });
        }
    }

	private void createAdapter( Location lastLocation, CircleView circleView, CircleSmallView circleSmallView) {
		// The anonymous subclass sends every item tap to openDetailMarker, so the list and the map
		// open the same contact page.
		markersAdapter = new MarkersAdapter(this, getList(lastLocation), circleView, circleSmallView, userId, lang, appId){
			
			@Override
			public void openItem(Marker marker) {
				openDetailMarker(marker);
			}

		};
	}

	private MarkersSorted[] getList(Location lastLocation) {
		return mapHelper.sortData(lastLocation, data);
	}

	private MarkersSorted[] getListWithAds(MarkersSorted[] list) {
		// The count is ((n + n/7)/7)+1, and an empty MarkersSorted goes at every index divisible
		// by 7 until that count runs out. For n=10 the count is (10+1)/7+1 = 2 and the length is
		// 12: ads sit at 0 and 7, list[0..5] at 1..6 and list[6..9] at 8..11. For n=0 the result
		// holds a single ad.
		int adsCounter = ((list.length + list.length / 7) / 7) + 1;

		MarkersSorted[] listWithAds = new MarkersSorted[list.length + adsCounter];
		
		int offset = 0;
		for (int i = 0; i < listWithAds.length; i++) {
			
			if (i % 7 == 0) {
				if (adsCounter == 0) {
					listWithAds[i] = list[i - offset];
				} else {
					listWithAds[i] =  new MarkersSorted(null, 0, false);
					offset++;
					adsCounter--;
                    Log.d("FavoriteMapActivity", "adsCounter = " + adsCounter);
                    Log.d("FavoriteMapActivity", "offset = " + offset);
				}
			} else {
				listWithAds[i] = list[i - offset];
			}
		}
		return listWithAds;
	}

	public void displaySearchView(boolean show) {
		if (show) {
            // Opening hides the routing info bar and the search menu item, then shows and focuses
            // the box. After 200 ms a down/up touch pair at (0,0) is dispatched to the box to
            // bring up the keyboard.
            routingInfo.setVisibility(View.GONE);

            MenuItem searchIcon = menu.findItem(R.id.map_favorite_list_action_bar_search);
            if (searchIcon != null) {
                searchIcon.setVisible(false);
            }

            searchContainer.setVisibility(View.VISIBLE);
            toolbarSearchView.requestFocus();

			new Handler().postDelayed(new Runnable() {
				// open keyboard
				@Override
				public void run() {
					long downTime = SystemClock.uptimeMillis();
					long eventTime = SystemClock.uptimeMillis();
					int metaState = 0;

					MotionEvent motionEventDown = MotionEvent.obtain(downTime,	eventTime, MotionEvent.ACTION_DOWN, 0, 0, metaState);
					MotionEvent motionEventUp = MotionEvent.obtain(downTime,	eventTime, MotionEvent.ACTION_UP, 0, 0, metaState);

					toolbarSearchView.dispatchTouchEvent(motionEventDown);
					toolbarSearchView.dispatchTouchEvent(motionEventUp);
				}
			}, 200);
		} else {
			// Closing hides the keyboard at once, but clears the text, hides the box and restores
			// the search icon only after 200 ms.
			toolbarSearchView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The empty text fires onTextChanged with length 0, which never reaches
                    // applyFilter. textQuery therefore keeps the last query for
                    // setTextQueryToToolbar.
                    toolbarSearchView.setText("");
                    searchContainer.setVisibility(View.GONE);

                    MenuItem searchIcon = menu.findItem(R.id.map_favorite_list_action_bar_search);
                    if (searchIcon != null) {
                        searchIcon.setVisible(true);
                    }
                }
            }, 200);

			closeKeyboard();
		}
	}

	private void closeKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the window token of the search box, so it hides the keyboard that the box opened.
		inputManager.hideSoftInputFromWindow(toolbarSearchView.getWindowToken(), 0);
	}

    @Override
    public void setTag(){}

	
	public void setActionBarTitle(String title) {
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setTitle(title);
		}
	}

	@Override
    protected SparseArray<HashMap<String, String>> getAllMarkers() {
        // Runs on the background thread of getAllMarkersAsync. Each branch assigns the inherited
        // data and also returns it.
        if (isNeedGetFromSearchTable) {
            EasySearchTable easyTable = new EasySearchTable(this);
            data = easyTable.select(easyTable.ALL_COLUMNS, "_id ASC");

            easyTable.closeDatabase();
        } else {

            boolean isNoItemsMode;

            if (textQuery != null && !textQuery.equals("")) {
                isNoItemsMode = true;
            } else {
                isNoItemsMode = false;
            }

            String dbFileName = new Settings().getDbFileName(this, appId, "FavoriteMapActivity");
            DbManager markersTable = new MarkersTable(this, dbFileName);
            DbManager usersTable = new UserTable(this);

            //get all points
            String[] selectedColumns = new String[]{"latitude", "longitude",
                    "name", "icon_url", "server_id",
                    "more_info_url", "favorite", "id",
                    "map_id", "map_name", "recommended",
                    "description", "tel_ext", "website",
                    "opening_hours", "email", "address",
                    "descriptionAuthor", "descriptionUrl"};

            if (isNoItemsMode) {
                // textQuery is known to be non-empty here, so substring(0, 1) is safe. The second
                // pattern capitalizes the first letter: "caf" is searched as "%caf%" or "%Caf%".
                String specialSearchString = textQuery.substring(0, 1).toUpperCase() + textQuery.substring(1);
                data = markersTable.select(selectedColumns,
                        "map_id=? AND (name LIKE ? OR name LIKE ?)",
                        new String[]{mapId, "%" + textQuery + "%", "%" + specialSearchString + "%"},
                        null, null, "id", null);
            } else {
                data = markersTable.select(selectedColumns,
                        "map_id=?", new String[]{mapId}, null, null, "id", null);

                // An empty category without a filter is reported as an "errors" event together
                // with the app id from Settings.
                if (data.size() == 0) {
                    String appId = new Settings().getAppId(this);
                    sendEvent("errors", "no points in category", appId);
                }
            }

            markersTable.closeDatabase();
            usersTable.closeDatabase();
        }

		return data;
	}
	
	@Override
	protected void getAllMarkersAsync() {
		Log.d("FavoriteMapActivity", "getAllMarkersAsync");
		// On THREAD_POOL_EXECUTOR, loads started by fast typing can run in parallel. Only the last
		// one started assigns data, so it decides what is shown.
		final int load = ++markerLoads;
		new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				
				// Locking on the activity serializes the loads so only one writes data at a time.
				// A load whose number is no longer the latest skips the query entirely.
				synchronized (MapActivity.this) {
					if (load == markerLoads) getAllMarkers();
				}
				
				try {
					// Every task, even one that skipped its query, waits 500 ms and then runs
					// onPostExecute, so the UI refresh always follows the load by at least half a
					// second.
					Thread.sleep(500);
				} catch (InterruptedException e) {}
				return null;
			}
			
			protected void onPostExecute(Void param) {
                // The no-items text is rechecked only while the list fragment is visible.
                if (mapListViewFragment != null && mapListViewFragment.isVisible()) {
                    mapListViewFragment.checkNoItemsText();
                }
				refreshAllPossibleFragments(false, false, true);
			};
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR ,(Void[]) null);
	}

    /**
     * Stays null until onCreateOptionsMenu runs; displaySearchView reads the search item from it.
     */
    private Menu menu;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.map_listview, menu);
        this.menu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The home button tries three things in order: close the contact page; close an open
			// search box, showing the query bar when a query exists; finish the activity only when
			// neither is open.
			case android.R.id.home :
				if (contactPageFragment.isAdded()) {
					closeMarkerDetailFragment();
				} else {
					if (textQuery != null && searchContainer.getVisibility() == View.VISIBLE) {
						displaySearchView(false);
						setTextQueryToToolbar();
						closeKeyboard();
					} else if (searchContainer.getVisibility() == View.VISIBLE) {
						displaySearchView(false);
					} else {
						finish();
					}
				}
				return true;

			case R.id.map_favorite_list_action_bar_search:
				displaySearchView(true);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

    /**
     * sets action bar params during creating
     */
    @Override
    public void setBarParams() {
        // Called in onCreate after super.onCreate. It uses the title extra and titleColor, and
        // setting the elevation to 0 removes the bar shadow.
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(titleColor));

            String title = getIntent().getStringExtra("title");
            if (title != null) {
                actionBar.setTitle(title);
            }

            actionBar.setElevation(0);
        }
    }

	@Override
	public void openDetailMarker(Marker marker) {
		Log.d("MapActivity", "openDetailAttraction");
        // Opening a marker from an active search hides the box, drops the query and reloads every
        // marker of the map.
        if (searchContainer.getVisibility() == View.VISIBLE) {
            displaySearchView(false);
            textQuery = null;
            getAllMarkersAsync();
        }
        // A contact page that is already resumed means a marker is open, so a second tap does not
        // rebuild it.
        if (contactPageFragment.isResumed()) return;

		if (contactPageFragment.isResumed()) return;

        // Whichever map fragment is added gets its highlighted marker restored before the page
        // opens.
        if (mapOsmForgeFragment != null && mapOsmForgeFragment.isAdded()) {
            mapOsmForgeFragment.returnMarkerBitmap();
        }

        if (myMapFragment != null && myMapFragment.isAdded()) {
            myMapFragment.restoreMarker("rest");
        }

        if (contactPageFragment.isResumed()) return;

        // The info window is popped first, so its back-stack entry is not left under the contact
        // page.
        hideInfoWindow();

        currentMarker = marker;

		switcherLayout.setVisibility(View.GONE);
		changeHomeIndicatorToClose();
		toolbar.setTitle("");

		// The circles are hidden one second later, after the fade-in has started.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				hideCircles();					
			}
		}, 1000);

		hideActionBarBackground();
        getAddInfoForMarker(marker.getMoreInfoUrl());

		// The old arguments are cleared and replaced with a new bundle that holds only this
		// marker.
		Bundle bundle = contactPageFragment.getArguments();
		if (bundle != null) {
			bundle.clear();
		}		
		bundle = new Bundle();
		bundle.putSerializable("marker", marker);
		contactPageFragment.setArguments(bundle);

        setStatusBarBgVisibility(View.VISIBLE);

        String dbFileName = new Settings().getDbFileName(MapActivity.this, appId, "MapActivity");
        contactPageFragment.setDbFileName(dbFileName);

		// The page is added only when it is not already attached, so an attached page just
		// receives the new arguments.
		if (!contactPageFragment.isAdded()) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
			ft.add(R.id.map_fragment_container, contactPageFragment);
			ft.addToBackStack(null);
			ft.commitAllowingStateLoss();
		}
	}

    private void getAddInfoForMarker(String url) {
        // Markers with no more-info URL open without extra info. Otherwise the JSON result is
        // handed to the contact page, which then reloads its view.
        if (url == null || url.isEmpty()) return;

        MyAsyncTask myAsyncTask = new MyAsyncTask() {
            @Override
            public void onSuccess(JsonElement jsonElement) {

                contactPageFragment.setAdditionalInfo(jsonElement);
                contactPageFragment.loadMyView();
            }

            @Override
            public void onError() {
                showNetworkErrorToast();
            }
        };

        myAsyncTask.execute(url);
    }

    private void showNetworkErrorToast() {
        Helper helper = new Helper(this);
        // The toast is shown only when Helper reports a connection, so there is no message while
        // offline.
        if (helper.isInternetAvailable()) {
            Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show();
        }
    }

	@Override
	public void closeMarkerDetailFragment() {
        // Reloads the favorite ids and clears currentMarker, then restores the switcher, the bar
        // icon, the intent title and the title color before popping the page.
        getHashSetAndUpdate();
        currentMarker = null;

		showBigCircle(1);
		switcherLayout.setVisibility(View.VISIBLE);
		setDefIconToBar();

		String title = getIntent().getStringExtra("title");
		toolbar.setTitle(title);
		toolbar.setBackgroundColor(titleColor);

		fm.popBackStack();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // the contact page is closed here and reopened from "current_marker" in restoreFragments,
        // or in onResume when the activity was not recreated
        if (currentMarker != null) {
            // Must run before closeMarkerDetailFragment, which sets currentMarker to null.
            outState.putSerializable("current_marker", currentMarker);
        }

        if (contactPageFragment.isAdded()) {
            // Copied before closing for the same reason. onResume uses this copy when the activity
            // survives without being recreated.
            markerClosedOnSave = currentMarker;
            closeMarkerDetailFragment();
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void changeToolbarAlpha(int alpha) {
        // Keeps the RGB of titleColor and replaces only the alpha. For example, alpha 128 with
        // 0xFF336699 gives 0x80336699.
        int newColor = Color.argb(alpha, Color.red(titleColor), Color.green(titleColor), Color.blue(titleColor));
        // setBackground exists from API 16; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            toolbar.setBackground(new ColorDrawable(newColor));
        } else {
            toolbar.setBackgroundDrawable(new ColorDrawable(newColor));
        }
    }

    @Override
    public void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    @Override
    public void onClick(View v) {
        // A tap on the routing info bar removes the name filter, hides the bar and reloads every
        // marker.
        if (v.getId() == R.id.map_routing_info) {
            textQuery = null;
            if (routingInfo != null) {
                routingInfo.setVisibility(View.GONE);
            }
            getAllMarkersAsync();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open contact page first, and only falls through to the default behaviour
        // when none is open.
        if (contactPageFragment != null && contactPageFragment.isAdded()) {
            closeMarkerDetailFragment();
            return;
        }

        super.onBackPressed();
    }

}
