/*
 * Handles two download-finished broadcast actions by refreshing the activity given to the
 * constructor. A routing broadcast updates RoutingActivity's vector button. A super-map broadcast
 * updates SuperMapActivity's download button and redraws its map fragment when that fragment is
 * visible. Other actions, and activities of a different type, are ignored.
 */
package com.beldario.cityguides.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beldario.cityguides.map_module.RoutingActivity;
import com.beldario.cityguides.map_module.SuperMapActivity;

/**
 * 	Listens to broadcasts about finished downloads.
 *
 */
public class UnzipReceiver extends BroadcastReceiver {

	static final String TAG = "UnzipReceiver";
	Activity activity;
	
	/**
	 * Leaves activity null, so both instanceof checks fail and broadcasts do nothing.
	 */
	public UnzipReceiver(){}
	
	/** 
	 * @param activity Activity whose views are updated when a broadcast arrives.
	 */
	public UnzipReceiver(Activity activity){
		this.activity = activity;
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "action = " + action);
		
		if (action.equals("com.beldario.routing.downloadfinished"))
			if (activity instanceof RoutingActivity)
				((RoutingActivity) activity).checkVectorButton();
		
		if (action.equals("com.beldario.supermap.downloadfinished"))
			if (activity instanceof SuperMapActivity){

				SuperMapActivity superMapActivity = (SuperMapActivity) this.activity;
				
				superMapActivity.checkDownloadButton();
				
				// The map is redrawn only when the fragment exists and is currently visible.
				if(superMapActivity.mapOsmForgeFragment != null && superMapActivity.mapOsmForgeFragment.isVisible())
					superMapActivity.mapOsmForgeFragment.refreshMap(false);
			}
	}

}
