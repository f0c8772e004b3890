/*
 * Static helpers that query the Android device. They find an installed app by its label and
 * package-name prefix, report external storage state and capacity in kilobytes, and read the
 * telephony device ID. The methods share no state, and each call queries the system afresh.
 */
package cn.zenrevik.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.zenrevik.bean.SDCardInfo;

import java.io.File;
import java.util.List;

/**
 * 安装、读取SDCard等操作
 */
public class OperateUtils {
	private static final String TAG = "OperateUtils";

	/**
	 * 检测是否安装应用程序
	 * 
	 * @param pm
	 * @param appName
	 *            应用程序名
	 * @param pkgName
	 *            application包名
	 * @return PackageInfo
	 */
	public static PackageInfo checkInstalledApp(PackageManager pm,
			String appName, String pkgName) {
		// Stays null when no package matches or the list is empty, so callers must handle a null
		// result.
		PackageInfo pkginfo = null;

		List<PackageInfo> packs = pm.getInstalledPackages(0);

		if (packs.size() != 0) {

			for (int i = 0; i < packs.size(); i++) {
				PackageInfo info = packs.get(i);
				String an = info.applicationInfo.loadLabel(pm).toString();
				String pn = info.packageName;
				// The label match ignores case, but the package name only has to start with
				// pkgName, so "com.a" also matches "com.ab". The first match in list order wins.
				if (an.equalsIgnoreCase(appName) && pn.startsWith(pkgName)) {
					pkginfo = info;
					break;
				}
			}
		} else {
			Log.i(TAG, "no packages");
		}
		return pkginfo;
	}

	/**
	 * 读取SDCard状态与容量（KB）。
	 * 状态：0 可读写挂载，1 只读挂载，2 共享中，3 其他不可用状态
	 */
	public static SDCardInfo readSDCard() {
		String state = Environment.getExternalStorageState();
		SDCardInfo ss = new SDCardInfo();
		// Capacity is measured only for read-write or read-only mounts. The shared and other
		// states set just the state code.
		if (Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				ss.setState(SDCardInfo.MEDIA_MOUNTED);
			} else {
				ss.setState(SDCardInfo.MEDIA_MOUNTED_READ_ONLY);
			}

			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			long blockSize = sf.getBlockSize();
			long blockCount = sf.getBlockCount();
			long availCount = sf.getAvailableBlocks();
			// Both sizes are computed in long before dividing by 1024, so large cards do not
			// overflow. For example, 4096-byte blocks × 1,000,000 blocks = 4,096,000 KB.
			ss.setTotalSize(blockSize * blockCount / 1024);
			ss.setFreeSize(availCount * blockSize / 1024);
			Log.d(TAG, "block size:" + blockSize + ",block count:" + blockCount
					+ ",total size:" + blockSize * blockCount / 1024 + "KB");
			Log.d(TAG, "available blocks:" + availCount + ",free size:" + availCount
					* blockSize / 1024 + "KB");

		} else if (Environment.MEDIA_SHARED.equals(state)) {
			ss.setState(SDCardInfo.MEDIA_SHARED);
		} else {
			ss.setState(SDCardInfo.MEDIA_BAD);
		}

		return ss;
	}

	/**
	 * 获取设备ID，无法获取TelephonyManager时返回null
	 */
	public static String getSerialNumber(Context context) {
		String serialNumber = null;
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The service lookup can yield null, and in that case the method returns null without
		// trying to read an ID.
		if (telephonyManager != null) {
			serialNumber = telephonyManager.getDeviceId();
		}
		return serialNumber;
	}
}
