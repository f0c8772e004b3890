/*
 * The program's start: Robolectric stands in for the Android device, and this class does Android's
 * part and no more. It delivers the START broadcast to the manifest's StartupReceiver, creates the
 * service that the receiver asked for (which serves port 10086), and after sync.seconds seconds
 * delivers the STOP broadcast and destroys the service. Run it with
 * mvn -B test -Dtest=SyncHost -Dsync.seconds=300
 */
package cn.zenrevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import cn.zenrevik.service.StartupReceiver;
import cn.zenrevik.service.SyncContext;
import cn.zenrevik.service.SyncService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class SyncHost {

	@Test
	public void serve() throws Exception {
		ShadowLog.stream = System.out;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
				(int) (storage.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
				(int) (storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));

		ServiceController<SyncService> service = start();
		System.out.println("serving on port " + SyncContext.DEFAULT_SERVER_PORT
				+ "; external storage folder: " + SyncContext.rootPath);
		Thread.sleep(Long.getLong("sync.seconds", 300L) * 1000L);
		stop(service);
	}

	/** The START broadcast reaches StartupReceiver; the service it asks for is created and started. */
	public static ServiceController<SyncService> start() {
		Intent intent = broadcast(StartupReceiver.START_ACTION).getNextStartedService();
		if (intent == null) {
			throw new IllegalStateException("no service was asked for");
		}
		return Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
	}

	/** The STOP broadcast reaches StartupReceiver; the service is destroyed if it asked for that. */
	public static void stop(ServiceController<SyncService> service) {
		if (broadcast(StartupReceiver.STOP_ACTION).getNextStoppedService() != null) {
			service.destroy();
		}
	}

	/** Sends the broadcast and lets the main looper deliver it to the manifest's receivers. */
	private static ShadowApplication broadcast(String action) {
		Application application = RuntimeEnvironment.getApplication();
		application.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(application);
	}
}
