/*
 * AndroidFenceManager connects a Play services GoogleApiClient and owns two broadcast receivers,
 * one for the public fence set and one for the internal one. Each receiver has its own action and
 * PendingIntent. Build constructs the manager and starts the connection. The first connect result
 * reaches the caller once: success hands over the manager, and failure unregisters the receivers
 * first. SetFences removes the geofences tied to a receiver's PendingIntent, adds the new list and
 * records it by id. onReceive maps triggering geofences back to those Fence objects and notifies
 * that receiver's native listeners. While it does so it holds the optional CpuManager lock.
 */
package com.mivaren.geo;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.mivaren.context.Diag;
import com.mivaren.cpu.CpuManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Geo fence manager.
 */
public class AndroidFenceManager {

    private static final String LOG_AREA ="NativeFenceManager";
    private static final String TAG ="JavaFenceManager";

    /**
     * Base actions; Register appends the package name so each receiver listens on its own action
     * string.
     */
    private static final String FNC_EVT_ACTION="com.tourmalinelabs.FenceEvent";
    private static final String INTERNAL_FNC_EVT_ACTION="com.tourmalinelabs.InternalFenceEvent";

    /**
     * Status values sent through FenceMgrCallback. A Play services failure passes its own status
     * code instead of STATUS_FAIL.
     */
    private static final int STATUS_SUCCESS =0;
    private static final int STATUS_FAIL =1;

    private final ClientListener clientListener;
    private final GoogleApiClient client;

    private final Context ctx;

    /**
     * Pending result of Init. It is nulled after the first connect success or failure, so later
     * reconnects or failures report nothing to the caller.
     */
    private InitCb initCb = null;

    /**
     * Optional and set at any time through SetCpuManager. When it is null, events are delivered
     * without holding a wake lock.
     */
    private CpuManager cpuMgr;

    /**
     * Both receivers are registered in the constructor and set to null by OnDestroy. After
     * OnDestroy, the listener and fence methods that use them must not be called.
     */
    FenceReceiver fenceReceiver;
    FenceReceiver internalFenceReceiver;

    /**
     * Private, so managers come only from Build. The receivers are registered before the client
     * connects, and events that arrive before any SetFences find an empty fence map and are
     * dropped.
     */
    private AndroidFenceManager(Context appCtx) {

        ctx = appCtx;
        clientListener = new ClientListener();
        client = new GoogleApiClient.Builder(ctx)
                .addApi(LocationServices.API)
                .addOnConnectionFailedListener(clientListener)
                .addConnectionCallbacks(clientListener).build();

        fenceReceiver = new FenceReceiver();
        fenceReceiver.Register(FNC_EVT_ACTION);
        internalFenceReceiver = new FenceReceiver();
        internalFenceReceiver.Register(INTERNAL_FNC_EVT_ACTION);
    }

    /**
     * Returns at once; the outcome arrives later through cb. On failure the receivers are
     * unregistered before cb.OnFail, so the caller gets no usable manager.
     */
    public static void Build(Context appCtx, final BuildCb cb) {

        final AndroidFenceManager mgr = new AndroidFenceManager(appCtx);
        mgr.Init(new InitCb(){

            @Override
            public void OnFail(int status, String msg) {
                mgr.OnDestroy();
                cb.OnFail(status, msg);
            }

            @Override
            public void OnInit() {
                cb.OnSuccess(mgr);
            }
        });
    }

    private void Init(InitCb cb){
        // initCb is stored before connect() so it is already in place when ClientListener is
        // called back.
        initCb = cb;
        client.connect();
    }

    public GoogleApiClient ApiClient() {return client;}

    /**
     * Calling this twice does nothing the second time, because each receiver is set to null after
     * unregistering.
     */
    public void OnDestroy() {

        if(fenceReceiver!=null) {
            fenceReceiver.Unregister();
            fenceReceiver=null;
        }
        if(internalFenceReceiver!=null){
            internalFenceReceiver.Unregister();
            internalFenceReceiver=null;
        }
    }

    public void RegisterNativeFenceListener(NativeFenceListener nativeListener){
        fenceReceiver.AddNativeListener(nativeListener);
    }

    public void RegisterNativeInternalFenceListener(NativeFenceListener nativeListener){
        internalFenceReceiver.AddNativeListener(nativeListener);
    }

    public void SetCpuManager(CpuManager manager){
        cpuMgr =manager;
    }

    /**
     * Fails at once with STATUS_FAIL if the client is not connected; otherwise cb is called later
     * with the outcome of the remove and the add.
     */
    public void SetFences(final List<Fence> fences, final FenceMgrCallback cb) {
        fenceReceiver.SetFences(fences, cb);
    }

    public void SetInternalFences(final List<Fence> fences, final FenceMgrCallback cb){
        internalFenceReceiver.SetFences(fences, cb);
    }

    /**
     * Any transition other than exit or dwell, enter included, maps to FenceEvent.Enter. When
     * several fences trigger on one event, each gets its own FenceEvent built from the same
     * triggering location.
     */
    FenceEvent TranslateGFenceEvent(GeofencingEvent e, Fence fnc){
        int ttype = FenceEvent.Enter;
        if (e.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT)
            ttype = FenceEvent.Exit;
        else if(e.getGeofenceTransition()==Geofence.GEOFENCE_TRANSITION_DWELL)
            ttype = FenceEvent.Dwell;

        android.location.Location trigLoc = e.getTriggeringLocation();

        // The SimpleTimeZone is built from the default zone's raw offset only, so it carries no
        // daylight-saving rules.
        TimeZone tmz = TimeZone.getDefault();
        com.mivaren.context.Location loc = new com.mivaren.context.Location(
                trigLoc.getLatitude(), trigLoc.getLongitude(), trigLoc.getAltitude(),
                trigLoc.getBearing(), trigLoc.getSpeed(), trigLoc.getAccuracy(), 0,
                trigLoc.getTime(), new SimpleTimeZone(tmz.getRawOffset(), tmz.getDisplayName()), "");

        // The event timestamp is the ts field of the Location built from the triggering location's
        // time.
        return new FenceEvent(fnc, loc, ttype, loc.ts);
    }

    public void UnregisterNativeFenceListener(NativeFenceListener nativeListener){
        fenceReceiver.RemoveNativeListener(nativeListener);
    }

    public void UnregisterNativeInternalFenceListener(NativeFenceListener nativeListener){
        internalFenceReceiver.RemoveNativeListener(nativeListener);
    }


    /**
     * One FenceReceiver serves one action. It owns that action's PendingIntent, its native
     * listener set and the map of fences currently registered through it.
     */
    class FenceReceiver extends BroadcastReceiver {

        private final NativeFenceListeners ntvLstnrs = new NativeFenceListeners();
        PendingIntent intent;

        /**
         * Keyed by fence id, and holds only fences whose add was confirmed. onReceive drops events
         * whose id is not here.
         */
        private Map<String, Fence> currentFences = new HashMap<>();
        /**
         * If two fences share an id, the later one in the list replaces the earlier.
         */
        private void SetCurrentFences(List<Fence> fences) {
            currentFences.clear();
            for(Fence f: fences) {currentFences.put(f.id, f);}
        }

        public void AddNativeListener(NativeFenceListener nativeListener){
            ntvLstnrs.Add(nativeListener);
        }

        /**
         * The action becomes "<action>.<packageName>". If the package lookup fails, the current
         * time in milliseconds replaces the package name, so the receiver still gets an action
         * string.
         */
        public void Register(String action){

            String actionStr;
            try {
                ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
                        PackageManager.GET_META_DATA);
                actionStr = action+"."+ai.packageName;

            } catch (PackageManager.NameNotFoundException nnfe) {
                actionStr = action+"."+System.currentTimeMillis();
            }

            // The two receivers use different action strings, so their PendingIntents stay
            // distinct even though both use request code 0. FLAG_UPDATE_CURRENT reuses an existing
            // matching PendingIntent.
            intent = PendingIntent.getBroadcast(ctx, 0, new Intent(actionStr),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            ctx.registerReceiver(this, new IntentFilter(actionStr));
        }

        public void RemoveNativeListener(NativeFenceListener nativeListener) {
            ntvLstnrs.Remove(nativeListener);
        }

        /**
         * Replaces the whole set: first removes every geofence registered with this receiver's
         * intent, then adds the new list. An empty list only clears. Until the add succeeds,
         * currentFences is empty and incoming events are ignored.
         */
        public void SetFences(final List<Fence> fences, final FenceMgrCallback cb){

            if(!client.isConnected()) {
                Diag.e(TAG, "Client not connected can't set fence.");
                cb.Callback(STATUS_FAIL);
                return;
            }

            ResultCallback<Status> remCall = new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {

                    if(!status.isSuccess()) {
                        Diag.e(TAG, "Failed to first remove fences when setting " + status);
                        cb.Callback(status.getStatusCode());
                    } else {

                        // Cleared as soon as removal succeeds, so ids of the removed fences can no
                        // longer match events.
                        currentFences.clear();

                        if(fences.isEmpty()) {
                            cb.Callback(STATUS_SUCCESS);

                        } else {
                            GeofencingRequest req =
                                    new GeofencingRequest.Builder()
                                            .addGeofences(Fence.ToGoogleFences(fences))
                                            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                                            .build();

                            LocationServices.GeofencingApi
                                    .addGeofences(client, req, intent).setResultCallback(
                                            new ResultCallback<Status>() {
                                                @Override
                                                public void onResult(Status status) {
                                                    if (status.isSuccess()) {
                                                        // The map is filled only after the add succeeds. If
                                                        // the add fails, the map stays empty and cb receives
                                                        // the Play services status code.
                                                        SetCurrentFences(fences);
                                                        cb.Callback(STATUS_SUCCESS);
                                                    } else {
                                                        Diag.e(TAG, "Failed to add fences when setting."+status);
                                                        cb.Callback(status.getStatusCode());
                                                    }
                                                }
                                            });
                        }
                    }
                }
            };
            // Removal is keyed by the PendingIntent, so it affects only the geofences this
            // receiver registered.
            LocationServices.GeofencingApi.removeGeofences(client, intent).setResultCallback(remCall);
        }

        public void Unregister(){
            ctx.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent==null) {
                Diag.w(TAG, "Got null geo fence intent ");
            } else {

                GeofencingEvent event = GeofencingEvent.fromIntent(intent);

                if (event.hasError()) {
                    Diag.e(TAG, "Geofencing error: " + event.getErrorCode());
                } else {

                    // The field is read once into a local, so the same manager is released that
                    // was acquired even if SetCpuManager runs during the loop.
                    CpuManager cpuMgrLoc = cpuMgr;
                    //Acquire lock for entire loop so we don't spuriously lose it
                    if(cpuMgrLoc!=null){
                        cpuMgrLoc.acquireLock("Geofencing event");
                    }

                    List<Geofence> geoList = event.getTriggeringGeofences();
                    for(Geofence g: geoList) {
                        final String gid = g.getRequestId();
                        // A geofence with a null or empty request id cannot map to a Fence and is
                        // skipped.
                        if (gid == null || gid.equals("")){
                            Diag.w(TAG, "Got empty id ignoring.");
                        } else {
                            // Ids not in currentFences, such as fences removed by a newer
                            // SetFences, produce no event.
                            Fence fnc = currentFences.get(g.getRequestId());
                            if (fnc != null) {
                                ntvLstnrs.Notify(
                                        TranslateGFenceEvent(event, fnc));
                            }
                        }
                    }

                    if(cpuMgrLoc!=null){
                        cpuMgrLoc.releaseLock("Geofencing event");
                    }
                }
            }
        }
    }

    /**
     * Reports the first connection outcome to the pending InitCb, then clears it.
     */
    private class ClientListener implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

        @Override
        public void onConnected(Bundle bundle) {

            Diag.i(LOG_AREA, "Fence client Connection succeeded");

            if(initCb!=null){
                initCb.OnInit();
                initCb =null;
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            // Suspension is only logged. initCb stays pending until onConnected or
            // onConnectionFailed.
            Diag.i(LOG_AREA, "Fence client Connection suspended w/cause "+i);
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {

            Diag.e(LOG_AREA, "Fence client Connection failed w/err "+connectionResult);

            if (initCb != null) {

                initCb.OnFail(connectionResult.getErrorCode(), connectionResult.toString());
                initCb = null;
            }
        }
    }

    interface InitCb{

        /**
         * Called on init fail.
         *
         * @param status {@link ConnectionResult} error code.
         * @param msg String text of error.
         */
        void OnFail(int status, String msg);

        /**
         * Called on init complete of all needed sub systems.
         *
         */
        void OnInit();
    }

    public interface BuildCb{

        /**
         * Called on init fail.
         *
         * @param status {@link com.google.android.gms.common.ConnectionResult} error code.
         * @param msg String text of error.
         */
        void OnFail(int status, String msg);

        /**
         * Called on init complete of all needed sub systems.
         *
         * @param mgr Newly built fence manager object
         */
        void OnSuccess(AndroidFenceManager mgr);
    }
}
