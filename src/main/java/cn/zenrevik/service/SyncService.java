/*
 * Android service that owns the sync server thread. Creating the service builds the context and
 * starts the server on the default port. Destroying it stops the accept loop and shuts the server
 * down. Binding returns a local binder that hands back the service instance itself.
 */
package cn.zenrevik.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class SyncService extends Service {

	private static final String TAG = "SyncService";
	
	public static volatile boolean mainThreadFlag = false;
	
	private LocalBinder binder = new LocalBinder();
	
	private sysBroadcastReceiver sbr = null;
	
	private SyncContext syncContext = null;
	
	private SyncServer server = null;
	
	public class LocalBinder extends Binder {
		public SyncService getService() {
			return SyncService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		return binder;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		super.onCreate();
		this.syncContext = new SyncContext(this);
		
		this.server = new SyncServer(this.syncContext, 
				SyncContext.DEFAULT_SERVER_PORT);
		// Set before start() so the server's accept loop does not exit at once.
		mainThreadFlag = true;
		this.server.start();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		
		mainThreadFlag = false;
		try {
			// Waits at most 100 ms; a thread blocked in accept may stay there until shutdown()
			// below closes the listening socket, which makes accept throw so the loop sees the
			// cleared flag and ends.
			this.server.join(100);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
		}
		this.server.shutdown();
		this.server = null;
		
		Log.i(TAG, "server is stopped.");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(TAG, "onStart");
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	private void sysRegisterReceiver() {
		Log.v(TAG,Thread.currentThread().getName()+"---->"+"sysRegisterReceiver");
		sbr = new sysBroadcastReceiver();

		IntentFilter ittfilter = new IntentFilter();
		ittfilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		// Package broadcasts carry a package: data URI, so the filter needs this scheme to match
		// them.
		ittfilter.addDataScheme("package");
		ittfilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		ittfilter.addDataScheme("package");
		registerReceiver(sbr, ittfilter);
	}
	
	private class sysBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if (action.equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED)) 
			{
			}
			else if (action.equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED)) {
			}
			Log.d(TAG,Thread.currentThread().getName()+"---->"+"sysBroadcastReceiver onReceive");
		}
	}
}
