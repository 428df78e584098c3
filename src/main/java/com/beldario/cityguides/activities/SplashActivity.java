/*
 * Entry screen that builds a SplashModel and a SplashView, hands them to a SplashPresenter, and
 * forwards onCreate, onStop and activity results to that presenter.
 */
package com.beldario.cityguides.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.beldario.cityguides.helper.MyContextWrapper;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.model.SplashModel;
import com.beldario.cityguides.presenter.SplashPresenter;
import com.beldario.cityguides.view.SplashView;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";
    private FirebaseAuth.AuthStateListener mAuthListener;
    private TextView privacyTv;
    private SplashPresenter presenter;
    private boolean isLoginPressed = false;
    private boolean privacyChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SplashModel model = new SplashModel(this);
        SplashView splashView = new SplashView(this);
        // The presenter holds the splash logic; the activity only forwards lifecycle calls.
        presenter = new SplashPresenter(model, splashView);
        presenter.onCreate(this, savedInstanceState);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Applies the saved user language before any resources load; an empty preference keeps the
        // system locale.
        MyPreferencesManager manager = new MyPreferencesManager(base);
        String userLang = manager.loadStringPreferences("user_lang_pref");
        if (!userLang.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(base, userLang));
        } else {
            super.attachBaseContext(base);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        presenter.onActivityResult(requestCode, resultCode, data);
    }
}
