/*
 * Shows one promotional pop-up chosen at random from the default items that AdsHelper loads for
 * the guide. The host activity must implement OnPopUp, and every close or open action goes through
 * it to remove the pop-up. The pop-up's background, text and icon come from the chosen PopUpItem,
 * a checkbox saves a "don't show again" preference, and the open button logs the click and then
 * acts according to the item's type.
 */
package com.beldario.cityguides.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.activities.MainActivity;
import com.beldario.cityguides.ads.AdsHelper;
import com.beldario.cityguides.ads.PopUpItem;
import com.beldario.cityguides.helper.AllInOne;
import com.beldario.cityguides.helper.FlurryUtil;
import com.beldario.cityguides.helper.IntentChooser;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.interfaces.OnPopUp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SinglePopUpFragment extends Fragment {

    private static final String TAG = "SinglePopUpFragment";
    private OnPopUp onPopUp;
    private MyPreferencesManager myPreferencesManager;
    /**
     * Replaced in onAttach with the items from AdsHelper, so the list onCreateView shuffles is the
     * one loaded at attach time.
     */
    private ArrayList<PopUpItem> popUpItems = new ArrayList<>();
    private AdsHelper adsHelper;

    public SinglePopUpFragment() {
    }

    /**
     * Only titleColor is put into the arguments.
     */
    public static SinglePopUpFragment newInstance(int titleColor) {

        Bundle args = new Bundle();
        args.putInt("titleColor", titleColor);

        SinglePopUpFragment fragment = new SinglePopUpFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach");
        super.onAttach(context);
        try {
            // A host that does not implement OnPopUp makes attach fail with a ClassCastException
            // naming the context.
            onPopUp = (OnPopUp) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement onPopUp");
        }

        myPreferencesManager = new MyPreferencesManager(context);

        // adsHelper and popUpItems are set here, before onCreateView, which needs both of them.
        adsHelper = new AdsHelper(false, true, context);
        popUpItems = adsHelper.loadDefaultPopUpItemsForGuide(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_pop_up, container, false);

        LinearLayout background = (LinearLayout) view.findViewById(R.id.new_pop_up_bg);
        // The empty listener makes the background clickable, so taps on it are consumed instead of
        // reaching views behind the pop-up.
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        //take ad
        Collections.shuffle(popUpItems);
        // Shuffling reorders the list in place, so each new view shows a random item; the list
        // must hold at least one item or get(0) throws.
        final PopUpItem popUpItem = popUpItems.get(0);
        FrameLayout bg = (FrameLayout) view.findViewById(R.id.new_popup_bg);
        bg.setBackgroundColor(popUpItem.bg);

        TextView subtitle = (TextView) view.findViewById(R.id.new_popup_text);
        subtitle.setText(popUpItem.subtitle);

        ImageView bigIconIv = (ImageView) view.findViewById(R.id.new_popup_big_icon);
        bigIconIv.setImageResource(popUpItem.bigIcon);

        CheckBox dontAskChb = (CheckBox) view.findViewById(R.id.new_popup_chk);
        dontAskChb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each check or uncheck saves the current state at once under
                // MainActivity.IS_POPUP_DONT_SHOW.
                myPreferencesManager.saveBooleanPreferences(MainActivity.IS_POPUP_DONT_SHOW, isChecked);
            }
        });

        ImageView closeIv = (ImageView) view.findViewById(R.id.new_popup_close);
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPopUp.closePopUpFragment(true);
            }
        });

        Button openButton = (Button) view.findViewById(R.id.new_popup_button);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pop-up is closed before the action runs, so it is dismissed whichever type
                // the item has.
                onPopUp.closePopUpFragment(true);

                Map<String, String> params = new HashMap<>();
                params.put("click", popUpItem.uri);
                FlurryUtil.logEvent("pop up new", params);

                // Type 0 opens the item's uri in the store, 5 calls AllInOne.openInAppStore, 1
                // builds an IntentChooser with the uri and 2 opens it as a link; other types only
                // close and log.
                if (popUpItem.type == 0) {
                    adsHelper.openAppInStore(getContext(), popUpItem.uri);
                } else if (popUpItem.type == 5) {
                    AllInOne.openInAppStore("pop_up");
                } else if (popUpItem.type == 1) {
                    IntentChooser intentChooser = new IntentChooser(getContext(), popUpItem.uri, null, null);
                } else if (popUpItem.type == 2) {
                    adsHelper.openLink(getContext(), popUpItem.uri);
                }
            }
        });

        return view;
    }
}
