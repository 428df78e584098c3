/*
 * Drives a search field shown inside the toolbar. It sets up the hint, cursor and clear button
 * once, then opens and closes the search container on request. Screen-level effects go through
 * OnToolbarSearch, which the context must implement. The menu given to setMenu is used to hide the
 * toolbar search action while the field is open and to show it again afterwards. isSearchClosed
 * records which state displaySearchView last applied.
 */
package com.beldario.cityguides.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.interfaces.OnToolbarSearch;

import java.lang.reflect.Field;

public class ToolbarSearch {

    private static final String LOG_TAG = "ToolbarSearch";

    private Context context;
    private Toolbar toolbar;
    private ListView searchResultsLv;
    private ProgressBar progressBar;
    private TextView noResultsTv;
    private LinearLayout searchContainer;
    private EditText toolbarSearchView;
    private ImageView searchClearButton;
    private OnToolbarSearch onToolbarSearch;
    boolean toolbarHomeButtonAnimating;
    private Menu menu;
    protected boolean isSearchClosed = true;
    private boolean isDirectionMode = false;

    public ToolbarSearch(Context context, Toolbar toolbar, LinearLayout linearLayout, EditText editText,
                         ImageView imageView, ProgressBar progressBar, ListView searchResultsLv, TextView noResultsTv)

    {

        this.context = context;
        this.toolbar = toolbar;
        this.searchContainer = linearLayout;
        this.toolbarSearchView = editText;
        this.searchClearButton = imageView;
        this.progressBar = progressBar;
        this.searchResultsLv = searchResultsLv;
        this.noResultsTv = noResultsTv;

        // Failing here with a clear message means later calls on onToolbarSearch need no null
        // check.
        try {
            onToolbarSearch = (OnToolbarSearch)context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString() + " must implement OnToolbarSearch");
        }
        setToolbar();
    }

    public void setLoaderVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    protected void setToolbar() {

        // Joins the address, category and name strings with commas, lowercasing the last two.
        String hint = context.getResources().getString(R.string.address) + ", "
                + context.getResources().getString(R.string.category).toLowerCase() + ", "
                + context.getResources().getString(R.string.name).toLowerCase();
        toolbarSearchView.setHint(hint);

        Field f = null;
        try {
            // Reflection on TextView's private cursor field applies a custom cursor; any failure,
            // such as the field not existing, is swallowed and the default cursor stays.
            f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(toolbarSearchView, R.drawable.cursor); // Use the custom cursor drawable
        } catch (Exception ignored) {
        }

        searchClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                noResultsTv.setVisibility(View.GONE);
                onToolbarSearch.searchFinished();
                // In direction mode the catalog is left as it is.
                if (!isDirectionMode) {

                    onToolbarSearch.showCatalog(false);
                }
                toolbarSearchView.setText("");
            }
        });

        // The container starts hidden, matching isSearchClosed starting true.
        searchContainer.setVisibility(View.GONE);
    }

    public boolean isSearchClosed() {
        return isSearchClosed;
    }

    public void setMenu (Menu menu) {

        Log.d(LOG_TAG, "menu.size() 2: " + menu.size());
        // Until this is called, menu is null, and both branches of displaySearchView skip the menu
        // item.
        this.menu = menu;
    }

    public void setDirectionMode(boolean isDirectionMode) {
        this.isDirectionMode = isDirectionMode;
    }

    /**
     * True hides the top circles, marks search open, hides the search action, shows the container
     * and sets the arrow icon. False reverses these steps, clears the results and text, and hides
     * the keyboard.
     */
    public void displaySearchView(boolean displaySearch) {

        if (displaySearch) {

            onToolbarSearch.hideTopCircles(true);
            isSearchClosed = false;

            if (menu != null) {

                Log.d(LOG_TAG, "menu.size() 3: " + menu.size());

                MenuItem actionSearchItem = menu.findItem(R.id.action_bar_search);
                if (actionSearchItem != null) {

                    actionSearchItem.setVisible(false);
                }
            }

            searchContainer.setVisibility(View.VISIBLE);
            onToolbarSearch.setArrowIconToBar();

            // Focus the search field and simulate a tap on it
            toolbarSearchView.requestFocus();
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // with one, normally the UI thread. The synthetic down/up pair at (0,0) fires 200 ms
            // later.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    toolbarSearchView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                    toolbarSearchView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                }
            }, 200);
        }

        /* Close search view */
        else {

            Log.d(LOG_TAG, "Close search view");

            onToolbarSearch.showTouristMode("displaySearchView");
            onToolbarSearch.showRouteInfo();
            onToolbarSearch.showTopCircles(false);

            isSearchClosed = true;

            /* Hide list with search result */
            searchResultsLv.setAdapter(null);
            // Removing the adapter along with hiding the list drops the old results before the
            // next search.
            searchResultsLv.setVisibility(View.GONE);

            toolbarSearchView.setText("");
            searchContainer.setVisibility(View.GONE);

            if (menu != null) {

                MenuItem actionSearchItem = menu.findItem(R.id.action_bar_search);
                if (actionSearchItem != null) {

                    actionSearchItem.setVisible(true);
                }
            }

            onToolbarSearch.setToolbarMenuVisibility(true);

            onToolbarSearch.setDefIconToBar();
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the field's window token to hide the keyboard that the simulated tap on opening
            // may have raised.
            imm.hideSoftInputFromWindow(toolbarSearchView.getWindowToken(), 0);
        }
    }
}
