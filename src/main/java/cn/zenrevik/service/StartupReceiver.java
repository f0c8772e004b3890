/*
 * Starts the sync service on its own start action or on boot completion, and stops it on its stop
 * action; other actions are ignored.
 */
package cn.zenrevik.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StartupReceiver extends BroadcastReceiver {

	public static final String START_ACTION	= "cn.zenrevik.action.START_SYNC_SERVICE";
	
	public static final String STOP_ACTION	= "cn.zenrevik.action.STOP_SYNC_SERVICE";
	
	static private final String TAG = StartupReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		Log.i(TAG, "StartupReceiver onReceive(" + action + ")");
		// Actions match case-insensitively; a null action matches nothing, so the intent is
		// dropped.
		if (START_ACTION.equalsIgnoreCase(action) || Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(action)) {
			Log.i(TAG, "StartupReceiver prepares to start service");
			// An explicit intent for the service replaces the incoming one.
			intent = new Intent(context, SyncService.class);
			context.startService(intent);
		}
		else if (STOP_ACTION.equalsIgnoreCase(action)) {
			Log.i(TAG, "StartupReceiver prepares to stop service");
			intent = new Intent(context, SyncService.class);
			context.stopService(intent);
		}
	}
}
