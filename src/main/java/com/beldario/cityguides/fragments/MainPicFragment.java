/*
 * Builds one page of a picture pager from its argument bundle. Picasso loads the "url" argument
 * into the image view. The credit text is pushed down by the "statusBarHeight" argument so that it
 * starts below that height. The owner, license and original values are read once in onCreateView
 * and kept for the tap on the credit, which opens a PicDialog with them.
 */
package com.beldario.cityguides.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.views.PicDialog;
import com.squareup.picasso.Picasso;

/**
 * One picture of the main screen's header pager (arguments "url", "owner", "license",
 * "original", "statusBarHeight"), with its credit line below the status bar that opens PicDialog.
 */
public class MainPicFragment extends Fragment {

    private static final String TAG = "MainPicFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The fragment expects getArguments() to hold this bundle when its view is created.
        Bundle args = getArguments();
        final String owner = args.getString("owner");
        final String license = args.getString("license");
        final String original = args.getString("original");
        View view = inflater.inflate(R.layout.main_pic_fragment, container, false);
        Picasso.with(getContext()).load(args.getString("url"))
                .into((ImageView) view.findViewById(R.id.main_pic_fragment_iv));
        TextView credit = (TextView) view.findViewById(R.id.main_pic_fragment_owner);
        // Only the top padding is replaced: left and right keep the layout's values, and the
        // bottom becomes 0.
        credit.setPadding(credit.getPaddingLeft(), args.getInt("statusBarHeight"), credit.getPaddingRight(), 0);
        credit.setText(getString(R.string.pic_owner, owner));
        credit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PicDialog(getContext(), owner, license, original).show();
            }
        });
        return view;
    }
}
