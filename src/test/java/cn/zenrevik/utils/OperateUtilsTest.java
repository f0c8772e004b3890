/*
 * Checks two OperateUtils readings under Robolectric: the serial number comes from the telephony
 * device id, and readSDCard's state code and sizes follow the shadowed storage state.
 */
package cn.zenrevik.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import cn.zenrevik.bean.SDCardInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class OperateUtilsTest {

	@Test
	public void serialNumberIsTheTelephonyDeviceId() {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
		assertEquals("358240051111110", OperateUtils.getSerialNumber(context));
	}

	@Test
	public void unmountedStorageGivesItsStateAndNoSizes() {
		// Stats are registered once; only the storage state changes between rounds.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 700, 400);
		// Read-only gives state 1 and still reports sizes, 4000 and 1600 from the registered
		// blocks; shared and removed give 2 and 3 with both sizes 0.
		String[] states = {Environment.MEDIA_MOUNTED_READ_ONLY, Environment.MEDIA_SHARED, Environment.MEDIA_REMOVED};
		for (int i = 0; i < states.length; i++) {
			ShadowEnvironment.setExternalStorageState(states[i]);
			SDCardInfo info = OperateUtils.readSDCard();
			assertEquals(i + 1, info.getState());
			assertEquals(i == 0 ? 4000 : 0, info.getTotalSize());
			assertEquals(i == 0 ? 1600 : 0, info.getFreeSize());
		}
	}
}
