/*
 * At construction, captures a reference to the root of the Firebase Realtime Database and the id
 * FirebaseUtil reports for the current user, and keeps both in fields.
 */
package com.beldario.cityguides.helpers;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.beldario.cityguides.helper.FirebaseUtil;

public class RoutesDbHelper {

    private DatabaseReference mDatabase;
    private String userId = "";

    public RoutesDbHelper() {
        mDatabase = FirebaseDatabase.getInstance().getReference();
        // The id is read once, so a later sign-in or sign-out does not change this instance's
        // value.
        userId = FirebaseUtil.getUserId();
    }



}
