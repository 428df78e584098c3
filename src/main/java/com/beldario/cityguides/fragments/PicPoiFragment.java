/*
 * Shows one point-of-interest picture from a URL in the fragment arguments, reusing the
 * pic_fragment layout, with an underlined "Photo: " owner credit. Tapping the credit opens a
 * PicPoiDialog with the owner, license and original values from the same arguments.
 */
package com.beldario.cityguides.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.views.PicPoiDialog;
import com.squareup.picasso.Picasso;

public class PicPoiFragment extends Fragment {

    static final String TAG = "PicFragment";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must hold "pic_url", "owner", "license" and "original"; a fragment with no
        // arguments fails at the first getString.
        Bundle bundle = getArguments();
        String picUrl = bundle.getString("pic_url");
        final String owner = bundle.getString("owner");
        final String license = bundle.getString("license");
        final String original = bundle.getString("original");

        View view = inflater.inflate(R.layout.pic_fragment, container, false);

        ImageView back_iv = (ImageView) view.findViewById(R.id.pic_fragment_iv);

        // The picture is fetched asynchronously by Picasso and fills the image view after
        // onCreateView has returned.
        Picasso.with(getActivity())
                .load(picUrl)
                .into(back_iv);

        TextView tv = (TextView) view.findViewById(R.id.pic_fragment_owner);
        // The layout may have no owner label; then the credit line and its dialog are skipped.
        if(tv != null) {
            SpannableString content = new SpannableString("Photo: " + owner);
            // The underline begins at index 7, the length of "Photo: ", so only the owner name is
            // underlined.
            content.setSpan(new UnderlineSpan(), 7, content.length(), 0);
            tv.setText(content);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new PicPoiDialog(getContext(), owner, license, original).show();
                }
            });
        }
        return view;
    }

}
