/*
 * Shows the room offers passed in the fragment arguments as a list. A transparent header row sits
 * above the list, and its height matches the top offset of the background, so the first row begins
 * at the background's top edge. onCreateView builds the list and adds the header, and
 * onActivityCreated then fills the adapter. A row that opens a hotel search on the booking site is
 * always placed first. Scroll events are passed on to the OnMyScrollListener, and a tap on the
 * header becomes onHeaderClick. Both listeners should be set through the setters before
 * onActivityCreated, because the detail listener is handed to the adapter there.
 */
package com.evrotro.hotels.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evrotro.hotels.R;
import com.evrotro.hotels.Room;
import com.evrotro.hotels.adapters.RoomsAdapter;
import com.evrotro.hotels.interfaces.OnDetailHotelListener;
import com.evrotro.hotels.views.OnMyScrollListener;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

public class PricesFragment extends Fragment implements AbsListView.OnScrollListener{

    static final String TAG = "PricesFragment";
    OnDetailHotelListener onDetailHotelListener;
    OnMyScrollListener onMyScrollListener;
    RoomsAdapter roomsAdapter;
    ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        FrameLayout fl = (FrameLayout) view.findViewById(R.id.fragment_list_background);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fl.getLayoutParams();
        // Converts 40 dp to pixels for the current screen; at density 2.0 this gives 80 px.
        int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getContext().getResources().getDisplayMetrics());
        int paddingTop = (int) getContext().getResources().getDimension(R.dimen.dp200);
        // The background is pushed down by this offset and the header placeholder gets the same
        // height; for example, an 80 px margin plus a 400 px dimension gives 480 px for both.
        int totalTop = paddingTop + marginTop;
        params.setMargins(0, totalTop, 0, 0);
        fl.setLayoutParams(params);

        listView = (ListView) view.findViewById(R.id.fragment_list_listView);
        // The root view is inflated against the list but not attached, so the list can take it as
        // a header.
        View v = inflater.inflate(R.layout.view_header_placeholder, listView, false);
        FrameLayout plFrameLayout = (FrameLayout) v.findViewById(R.id.view_header_placeholder_fl);
        // This cast requires the placeholder FrameLayout's parent in its layout to be a
        // LinearLayout.
        LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams) plFrameLayout.getLayoutParams();
        headerParams.height = totalTop;
        plFrameLayout.setLayoutParams(headerParams);

        // The header is added here, before setAdapter runs in onActivityCreated; on older Android
        // versions, adding a header after an adapter is set throws.
        listView.addHeaderView(v);
        listView.setOnScrollListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions include the header, so position 0 is the placeholder; taps on room
                // rows are not handled in this listener.
                if(position == 0) {
                    onMyScrollListener.onHeaderClick();
                }

            }
        });

        return view;
    }

    public void setOnDetailHotelListener(OnDetailHotelListener onDetailHotelListener) {
        this.onDetailHotelListener = onDetailHotelListener;
    }
    public void setOnMyScrollListener(OnMyScrollListener onMyScrollListener) {
        this.onMyScrollListener = onMyScrollListener;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null) {
            // "rooms" must hold an array whose elements are all Room objects; any other shape
            // fails on the casts below.
            Serializable serializable = bundle.getSerializable("rooms");
            if(serializable != null) {
                ArrayList<Room> rooms = new ArrayList<>();
                for(Object room : (Object[]) serializable) {
                    rooms.add((Room) room);
                }
                int mainColor = bundle.getInt("main_color");
                String selectedCurrencyCode = bundle.getString("currency");
                // This is computed before the booking row is inserted, so it is true only when the
                // arguments held no rooms.
                boolean isReserve = rooms.size() == 0;
                Room room = new Room();
                room.setAgentName("Booking.com");
                room.setPrice(0);
                room.setDescription(getString(R.string.search_hotel_on_booking));
                // The dates are passed in the method's parameter order: checkout ("toDate") first,
                // then checkin ("fromDate").
                room.setFullBookingUrl(getBookingUrl(bundle.getString("hotel_name"),
                                                     bundle.getLong("toDate"),
                                                     bundle.getLong("fromDate"),
                                                     bundle.getString("adultCount"),
                                                     bundle.getString("kidCount")));
                // Inserted at index 0, so the booking row is the first list row, at list position
                // 1 after the header.
                rooms.add(0, room);
                roomsAdapter = new RoomsAdapter(getActivity(), rooms, mainColor, selectedCurrencyCode, isReserve, onDetailHotelListener);
                listView.setAdapter(roomsAdapter);
            }
        }
    }

    /**
     * Builds a search URL whose parameters are separated by semicolons, adding each part only when
     * its input is present. For example, the name "Grand Hotel" adds "ss=Grand+Hotel;".
     */
    private String getBookingUrl(String name, long toDate, long fromDate, String adultCount, String kidCount) {
        String url = "http://booking.com/search.ru.html?aid=YOUR_AID;";
        try {
            if(name != null && !name.isEmpty()){
                url = "http://booking.com/search.ru.html?aid=YOUR_AID;ss=" + URLEncoder.encode(name,"UTF-8" ) + ";";
            }
            // A zero timestamp means no date, so if either one is zero, no checkin or checkout
            // fields are added. The dates are read in the device's default time zone.
            if(toDate != 0 && fromDate != 0 ) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(fromDate);
                url += "checkin_monthday=" + calendar.get(Calendar.DATE) + ";";
                // Calendar.MONTH counts from zero, so January (0) is written as 1.
                url += "checkin_month=" + (calendar.get(Calendar.MONTH) + 1) + ";";
                url += "checkin_year=" + calendar.get(Calendar.YEAR) + ";";
                calendar.setTimeInMillis(toDate);
                url += "checkout_monthday=" + calendar.get(Calendar.DATE) + ";";
                url += "checkout_month=" + (calendar.get(Calendar.MONTH) + 1) + ";";
                url += "checkout_year=" + calendar.get(Calendar.YEAR) + ";";
            }
            if(adultCount != null && !adultCount.isEmpty()){
                url += "group_adults=" + adultCount + ";";
            }
            if(kidCount != null && !kidCount.isEmpty()){
                url += "group_children=" + kidCount + ";";
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a required charset on every Java platform, so this fallback, which drops
            // every search parameter, is only a guard.
            url = "https://www.booking.com/?aid=YOUR_AID";
        }
        Log.d(TAG, "url: " + url);
        return url;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(onMyScrollListener != null) {
            // The trailing 0 is passed as the fifth argument of onScroll.
            onMyScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, 0);
        }
    }
}
