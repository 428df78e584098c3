/*
 * Shows one image: onCreateView reads the "pic_url" argument and has Picasso load that image into
 * the layout's ImageView.
 */
package com.evrotro.hotels.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrotro.hotels.R;
import com.squareup.picasso.Picasso;

public class PicFragment extends Fragment {

    static final String TAG = "PicFragment";

    public PicFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        String picUrl = args.getString("pic_url");
        View view = inflater.inflate(R.layout.pic_fragment, container, false);
        ImageView iv = (ImageView) view.findViewById(R.id.pic_fragment_iv);
        // Picasso uses the hosting activity as its context and fills iv when the image has loaded,
        // so the view is returned before the picture appears.
        Picasso.with(getActivity()).load(picUrl).into(iv);
        return view;
    }
}
