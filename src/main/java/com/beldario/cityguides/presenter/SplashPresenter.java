/*
 * Drives the splash screen. onCreate reads the app id and the stored sqlite hash, registers with
 * FirebaseAuth and the model, sets up Google sign-in, starts NewMapOrDbService, logs first-launch
 * events, sets up ads and alarms, and then starts the model. When the model calls onFinish, an
 * empty hash sends the user to RegionBindActivity. Otherwise, a signed-out user with internet sees
 * the Google sign-in screen, and any other user goes to continueLoad, which opens MainActivity
 * when every resource check passes and StartActivity otherwise. An empty hash marks a new install
 * and gates the analytics events, the alarm and the region-binding route. A sign-in result flows
 * through onActivityResult, then Firebase credential sign-in, then the model.
 */
package com.beldario.cityguides.presenter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.beldario.cityguides.R;
import com.beldario.cityguides.activities.MainActivity;
import com.beldario.cityguides.analytic.AnalyticHelper;
import com.beldario.cityguides.binder_module.RegionBindActivity;
import com.beldario.cityguides.helper.FirebaseUtil;
import com.beldario.cityguides.helper.Helper;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.Prefs;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.helpers.StartHelper;
import com.beldario.cityguides.model.SplashModel;
import com.beldario.cityguides.notifications.AlarmHelper;
import com.beldario.cityguides.notifications.NewMapOrDbService;
import com.beldario.cityguides.start.StartActivity;
import com.beldario.cityguides.view.SplashView;
import com.mobotex.zim.ZimFileHelper;
import com.mobotex.zim.objects.ZimLang;

import java.io.File;

import io.fabric.sdk.android.Fabric;

public class SplashPresenter implements GoogleApiClient.OnConnectionFailedListener, View.OnClickListener,
        FirebaseAuth.AuthStateListener, SplashModel.OnFinishListener {
    private static final String TAG = "SplashPresenter";
    private SplashModel model;
    private SplashView view;
    private AppCompatActivity activity;
    private FirebaseAuth mAuth;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code passed to startActivityForResult in signIn. onActivityResult ignores any result
     * that carries a different code.
     */
    private static final int RC_SIGN_IN = 9001;
    private String appId = "";
    /**
     * Set only in onCreate from the preference "sqlite_hash_" + appId, so onCreate must run before
     * any callback reads it. An empty value is treated as a first launch throughout.
     */
    private String appHash;
    private FirebaseUtil firebaseUtil;
    private static final String PRIVACY_CHECK_PREF = "privacy_check";
    private MyPreferencesManager myPreferencesManager;

    public SplashPresenter(SplashModel model, SplashView view) {
        this.model = model;
        this.view = view;
    }

    public void onCreate(AppCompatActivity activity, Bundle savedInstanceState) {
        this.activity = activity;

        appId = new Settings().getAppId(activity);
        // For an appId of "abc", the key is "sqlite_hash_abc", so each app id keeps its own hash.
        String sqliteHashKey = "sqlite_hash_" + appId;
        myPreferencesManager = new MyPreferencesManager(activity);
        appHash = myPreferencesManager.loadStringPreferences(sqliteHashKey);

        firebaseUtil = new FirebaseUtil();

        mAuth = FirebaseAuth.getInstance();
        // Registered here and removed in onStop.
        mAuth.addAuthStateListener(this);

        // Registered before model.start so that the model's onFinish and onReady callbacks reach
        // this presenter.
        model.setOnFinishListener(this);

        initGoogleClient();
        updateMainJson();
        logOnCreate();
        initAds();
        initAlarm();

        // Takes the intent extra "time_seconds", or 0 when it is absent, and passes it unchanged
        // to model.start.
        int pauseMillis = activity.getIntent().getIntExtra("time_seconds", 0);

        model.start(pauseMillis);
    }

    @Override
    public void onFinish() {
        // Analytics is set up before any route is chosen, so it applies to whichever screen opens
        // next.
        initAnalytics();
        if (appHash.equals("")) {
            //Check if it's new app
            startActivity(RegionBindActivity.class);
        } else {
            // App was before
            FirebaseAuth auth = FirebaseAuth.getInstance();
            FirebaseUser firebaseUser = auth.getCurrentUser();
            Helper helper = new Helper(activity);
            boolean isInit = helper.isInternetAvailable();

            // The sign-in screen is shown only when nobody is signed in to Firebase and the
            // internet is available. Offline users and users already signed in go straight to
            // continueLoad.
            if (firebaseUser == null && isInit) {
                setUpAuthScreen();
            } else {
                continueLoad(appHash);
            }
        }
    }

    @Override
    public void onReady() {
        continueLoad(appHash);
    }

    /**
     * Replaces the splash content with the auth_google layout, so every findViewById below must
     * come after setContentView. The privacy checkbox state is restored from preferences: shown
     * checked, or unchecked in black.
     */
    private void setUpAuthScreen() {
        logAuthScreenShow();
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        activity.setContentView(R.layout.auth_google);

        SignInButton signInButton = (SignInButton) activity.findViewById(R.id.sign_in_button);
        TextView privacyTv = (TextView) activity.findViewById(R.id.auth_google_privacy);
        TextView agreeTitle = (TextView) activity.findViewById(R.id.auth_google_agree);
        LinearLayout skipLinear = (LinearLayout) activity.findViewById(R.id.auth_google_container1);
        LinearLayout googleLinear = (LinearLayout) activity.findViewById(R.id.auth_google_container2);
        ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.auth_google_pb);
        view.setUpAuthScreen(signInButton, privacyTv, agreeTitle, skipLinear, googleLinear, progressBar);

        signInButton.setOnClickListener(this);
        privacyTv.setOnClickListener(this);

        Button skipBtn = (Button) activity.findViewById(R.id.auth_google_skip);
        skipBtn.setOnClickListener(this);

        if (isPrivacyChecked()) {
            view.checkPrivacy();
        } else {
            view.uncheckPrivacy(Color.BLACK);
        }
    }

    private boolean isPrivacyChecked() {
        return myPreferencesManager.loadBooleanPreferences(PRIVACY_CHECK_PREF);
    }

    private void setPrivacyChecked(boolean checked) {
        myPreferencesManager.saveBooleanPreferences(PRIVACY_CHECK_PREF, checked);
    }


    /**
     * The activity must forward its results here. A successful result with an account goes on to
     * Firebase sign-in. A null or failed result shows a toast and restores the views that signIn
     * hid. For a failure, the toast shows the status code and message.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null && result.isSuccess() && result.getSignInAccount() != null) {
                GoogleSignInAccount account = result.getSignInAccount();
                firebaseAuthWithGoogle(account);
            } else {
                if(result == null) {
                    view.showToast("Result is null");
                    view.showAll();
                } else {
                    Status status = result.getStatus();
                    int statusCode = status.getStatusCode();
                    String statusMessage = status.getStatusMessage();
                    view.showToast("Code: " + statusCode + ", message: " + statusMessage);
                    view.showAll();
                }
            }
        }
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        // Uses the ID token requested through requestIdToken in initGoogleClient. The listener is
        // bound to the activity, so it is scoped to that activity's lifecycle.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        Log.d(TAG, "signInWithCredential:onComplete:" + task.isSuccessful());

                        // On failure the sign-in views are shown again so the user can retry or
                        // skip. On success the model saves the user and continues from there.
                        if (!task.isSuccessful()) {
                            Log.e(TAG, "signInWithCredential", task.getException());
                            view.showToast("Authentication failed");
                            view.showAll();
                        } else {
                            model.saveUserInfoInDbAndChecklPremiumAndStart(appId);
                        }
                    }
                });
    }

    /**
     * Called from onFinish, onReady and the skip button. Every path ends in startActivity, which
     * closes the splash screen.
     */
    private void continueLoad(String appHash) {
        Log.d(TAG, "continueLoad");
        boolean allLoaded = isAllResourcesInside(appHash);
        if (allLoaded) {
            startActivity(MainActivity.class);
        } else {
            startActivity(StartActivity.class);
        }
    }

    /**
     * Logs the first-launch event, then finishes the splash activity so the Back button does not
     * return to it.
     */
    private void startActivity(Class<?> actClass) {
        logStartActivity();
        Intent intent = new Intent(activity, actClass);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * enableAutoManage ties connecting and disconnecting the client to the activity lifecycle and
     * reports connection failures to onConnectionFailed.
     */
    private void initGoogleClient() {
        // Configure sign-in to request the user's ID, email address, and basic profile. ID and
        // basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .enableAutoManage(activity /* FragmentActivity */, this /* OnConnectionFailedListener */)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    private void initAlarm() {
        // The next-day alarm is scheduled only on a first launch.
        if (appHash.equals("")) {
            AlarmHelper alarmHelper = new AlarmHelper(activity);
            alarmHelper.setNextDayTask();
        }
    }

    /**
     * Returns true only when all of these hold: the hash is not empty, "is_db_need_update" is 0,
     * the map exists, the database exists, the zim files are valid, no new zims are pending and
     * the map files are valid. Every check runs even after one fails, so each problem is logged.
     * For example, if the md5 to check differs from the checked md5, isNewZims is true and the
     * result is false, so StartActivity opens.
     */
    private boolean isAllResourcesInside(String appHash) {
        // Used here only for its checks, so the zip status callback is left empty.
        StartHelper mapHelper = new StartHelper(activity, appId, myPreferencesManager) {
            @Override
            public void updateZipStatus(String zipStatus) {

            }
        };

        String zimsMd5 = Prefs.getZimsMd5ToCheck(appId);
        String zimsMd5Checked = Prefs.getZimsMd5Checked(appId);
        boolean isNewZims = !zimsMd5.equals(zimsMd5Checked);
        if(isNewZims) {
            Log.d("MyZim", "New zims is available");
        } else {
            Log.d("MyZim", "No new zims");
        }

        ZimFileHelper fileHelper = new ZimFileHelper(activity, appId);
        ZimLang[] lngs = fileHelper.getCheckedZimLangs(appId);
        File zimPath = fileHelper.getZimDirectory();
        boolean isZimsValid = fileHelper.isAllZimsCorrect(lngs, zimPath);
        if (!isZimsValid) {
            Log.d(TAG, "Zim files is not valid");
        }

        boolean isMapExists = mapHelper.checkIsMapExists();
        if (!isMapExists) {
            Log.d(TAG, "No map inside");
        }

        boolean isDbExist = mapHelper.isDbExist(appId);
        if (!isDbExist) {
            Log.d(TAG, "No db");
        }

        boolean isMapFilesValid = mapHelper.checkIsMapFilesValid();
        if(isMapFilesValid) {
            Log.d(TAG, "Map is valid");
        } else {
            Log.d(TAG, "Map is NOT valid");
        }

        int needUpdateDb = myPreferencesManager.loadIntPreferences("is_db_need_update");
        if (needUpdateDb != 0) {
            Log.d(TAG, "App request to update db");
        }

        if (appHash.isEmpty()) {
            Log.d(TAG, "New launch");
        }

        return !appHash.equals("") && needUpdateDb == 0 && isMapExists && isDbExist && isZimsValid && !isNewZims && isMapFilesValid;
    }

    private void logStartActivity() {
        if (appHash.equals("")) {
            firebaseUtil.logEvent("splash_start_activity", new Bundle());
        }
    }

    private void initAds() {
        String admobId = myPreferencesManager.loadStringPreferences("admob_id_guide");
        // Mobile Ads is set up only when the "admob_id_guide" preference holds a non-empty id.
        if (!admobId.isEmpty()) {
            MobileAds.initialize(activity, admobId);
        }
    }

    private void logOnCreate() {
        if (appHash.equals("")) {
            firebaseUtil.logEvent("splash_onCreate_new", new Bundle());
        }
    }

    private void logAuthScreenShow() {
        if (appHash.equals("")) {
            firebaseUtil.logEvent("splash_showAuth_new", new Bundle());
        }
    }

    private void updateMainJson() {
        Intent intent = new Intent(activity, NewMapOrDbService.class);
        // The service is asked not to show notifications while it runs from the splash screen.
        intent.putExtra("show_notifications", false);
        activity.startService(intent);
    }

    @Override
    public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
        Log.d(TAG, "onAuthStateChanged");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Clicking sign-in requires the privacy box to be checked. Otherwise the box is redrawn
        // unchecked in red to prompt the user.
        if (id == R.id.sign_in_button) {
            if (isPrivacyChecked()) {
                signIn();
            } else {
                view.uncheckPrivacy(Color.RED);
            }
        }

        // Skipping continues loading without signing in.
        if (id == R.id.auth_google_skip) {
            continueLoad(appHash);
        }

        if (id == R.id.auth_google_privacy) {
            // Toggles the stored privacy flag, and the view follows it, so the choice persists
            // across launches.
            boolean isChecked = isPrivacyChecked();
            if (isChecked) {
                setPrivacyChecked(false);
                view.uncheckPrivacy(Color.BLACK);
            } else {
                setPrivacyChecked(true);
                view.checkPrivacy();
            }
        }
    }

    /**
     * Hides the auth views while the sign-in activity runs. onActivityResult, or a failed Firebase
     * sign-in, shows them again.
     */
    private void signIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
        view.hideAll();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * The activity must call this to pair the addAuthStateListener call made in onCreate.
     */
    public void onStop() {
        mAuth.removeAuthStateListener(this);
    }

    private void initAnalytics() {
        // Flurry, Firebase Analytics collection and Crashlytics are started only when Prefs allows
        // analytics to be sent.
        boolean canSendAnalytics = Prefs.isCanSendAnalytics();
        if (canSendAnalytics) {
            new FlurryAgent.Builder()
                    .withLogEnabled(true)
                    .withCaptureUncaughtExceptions(true)
                    .withContinueSessionMillis(10)
                    .withLogLevel(Log.VERBOSE)
                    .build(activity, new AnalyticHelper().getFlurryId());

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);

            Fabric.with(activity, new Crashlytics());
        }
    }
}
