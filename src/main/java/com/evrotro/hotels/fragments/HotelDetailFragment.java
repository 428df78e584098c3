/*
 * Builds the detail screen from its arguments bundle: the hotel, header and toolbar heights, a
 * colour, currency, dates and guest counts. A FragmentPagerAdapter supplies two child pages. The
 * prices page gets the rooms and search details, and the map page gets the location; both report
 * their list scrolling back here through OnMyScrollListener. onScroll turns that scrolling into
 * the header's offset and, through DesignActivityInterface, into the host toolbar's alpha and
 * title. The header photo is either a drawable passed to setBitmapDrawable before updateHeader, or
 * loaded by Picasso from the hotel's icon URL.
 */
package com.evrotro.hotels.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrotro.hotels.Hotel;
import com.evrotro.hotels.R;
import com.evrotro.hotels.Room;
import com.evrotro.hotels.activities.GalleryActivity;
import com.evrotro.hotels.interfaces.DesignActivityInterface;
import com.evrotro.hotels.interfaces.OnDetailHotelListener;
import com.evrotro.hotels.views.OnMyScrollListener;
import com.squareup.picasso.Picasso;

/**
 * A hotel's detail: its photo and name as a header over two pages, its prices (the offers) and its
 * map. As a page scrolls the header moves up and the toolbar fades in with the hotel's name; a tap
 * on the header opens the photo gallery, for a hotel whose photo count is known (the main screen's
 * hotels have none).
 */
public class HotelDetailFragment extends Fragment implements OnMyScrollListener {

    private static final String TAG = "HotelDetailFragment";
    private OnDetailHotelListener onDetailHotelListener;
    private DesignActivityInterface designActivity;
    private BitmapDrawable bitmapDrawable;
    private Hotel hotel;
    private View header;
    private ImageView headerImage;
    private int scrollRange;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement both OnDetailHotelListener and DesignActivityInterface;
        // otherwise either cast throws ClassCastException.
        onDetailHotelListener = (OnDetailHotelListener) context;
        designActivity = (DesignActivityInterface) context;
    }

    public void setBitmapDrawable(BitmapDrawable bitmapDrawable) {
        this.bitmapDrawable = bitmapDrawable;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        hotel = (Hotel) args.getSerializable("hotel");
        Log.d(TAG, "onCreateView " + hotel.getHotelLookId());
        // This is how far the header can travel before it sits under the toolbar. The floor of 1
        // keeps onScroll from dividing by zero. Example: a placeholder of 300 and a toolbar of 56
        // give 244.
        scrollRange = Math.max(1, args.getInt("placeHolderHeight") - args.getInt("toolbarHeight"));
        View view = inflater.inflate(R.layout.hotel_detail, container, false);
        header = view.findViewById(R.id.hotel_detail_header);
        headerImage = (ImageView) view.findViewById(R.id.hotel_detail_image);
        headerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHeaderClick();
            }
        });
        ((TextView) view.findViewById(R.id.hotel_detail_name)).setText(hotel.getName());
        final ViewPager pager = (ViewPager) view.findViewById(R.id.hotel_detail_pager);
        // The child fragment manager makes the pages children of this fragment. getItem runs only
        // when the pager needs a page it has not yet created.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? pricesPage(args) : mapPage();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        int titleColor = args.getInt("titleColor");
        view.findViewById(R.id.hotel_detail_tabs).setBackgroundColor(titleColor);
        view.findViewById(R.id.hotel_detail_tab_prices).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(0);
            }
        });
        view.findViewById(R.id.hotel_detail_tab_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1);
            }
        });
        // Set when the header should not wait for updateHeader, so the photo is loaded from its
        // URL at once.
        if (args.getBoolean("showHeaderImmediately")) {
            updateHeaderFroMapView();
        }
        return view;
    }

    private Fragment pricesPage(Bundle args) {
        Bundle b = new Bundle();
        // The rooms go in as an array so the Bundle holds them as one Serializable.
        b.putSerializable("rooms", hotel.getRooms().toArray(new Room[0]));
        b.putInt("main_color", args.getInt("titleColor"));
        b.putString("currency", args.getString("currency"));
        b.putString("hotel_name", hotel.getName());
        b.putLong("toDate", args.getLong("toDate"));
        b.putLong("fromDate", args.getLong("fromDate"));
        b.putString("adultCount", args.getString("adultCount"));
        b.putString("kidCount", args.getString("kidCount"));
        PricesFragment prices = new PricesFragment();
        prices.setArguments(b);
        prices.setOnDetailHotelListener(onDetailHotelListener);
        prices.setOnMyScrollListener(this);
        return prices;
    }

    private Fragment mapPage() {
        Bundle b = new Bundle();
        b.putDouble("latitude", hotel.getLatitude());
        b.putDouble("longitude", hotel.getLongitude());
        b.putString("name", hotel.getName());
        b.putString("address", hotel.getAddressEn());
        MapFragment map = new MapFragment();
        map.setArguments(b);
        map.setOnMyScrollListener(this);
        return map;
    }

    /** The header shows the photo of the list row tapped, or loads it where there is none. */
    public void updateHeader() {
        // Before onCreateView there is no image to set, and this call is then dropped, not
        // deferred.
        if (headerImage == null) return;
        if (bitmapDrawable != null) {
            headerImage.setImageDrawable(bitmapDrawable);
        } else {
            updateHeaderFroMapView();
        }
    }

    /** The header loads the hotel's photo (opened from the map, where no row photo exists). */
    public void updateHeaderFroMapView() {
        // Skipped for an empty icon URL; otherwise Picasso fills the header image when its load
        // finishes.
        if (headerImage != null && !hotel.getIconUrl().isEmpty()) {
            Picasso.with(getActivity()).load(hotel.getIconUrl()).into(headerImage);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int extra) {
        if (header == null) return;
        // Past the first row the header counts as fully scrolled.
        int scrolled = scrollRange;
        if (firstVisibleItem == 0 && view.getChildAt(0) != null) {
            // Within the first row, the offset is how far that row's top has moved above the list,
            // capped at scrollRange. Example: with scrollRange 244 and a top of -122, scrolled is
            // 122, the header moves up 122, alpha is 255*122/244 = 127 and the title is empty.
            // With a top of -300, scrolled caps at 244, alpha is 255 and the hotel name shows.
            scrolled = Math.min(scrollRange, -view.getChildAt(0).getTop());
        }
        header.setTranslationY(-scrolled);
        designActivity.changeToolbarAlpha(255 * scrolled / scrollRange);
        designActivity.setToolbarTitle(scrolled == scrollRange ? hotel.getName() : "");
    }

    @Override
    public void onHeaderClick() {
        if (hotel.getPhotoCount() == 0) return;
        // The gallery gets the photo count and the hotel id, and opens at the first photo.
        Intent intent = new Intent(getActivity(), GalleryActivity.class);
        intent.putExtra("photoCount", hotel.getPhotoCount());
        intent.putExtra("hotelLookId", hotel.getHotelLookId());
        intent.putExtra("selectedPosition", 0);
        startActivity(intent);
    }
}
