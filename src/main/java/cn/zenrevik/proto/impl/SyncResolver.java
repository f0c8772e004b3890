/*
 * Routes each request by opcode to a handler that fills the Response with a status and an entity
 * built from device, package or file-system state. Problems meant for the peer are reported as
 * status FAIL plus a text message. The int returned by handle is a separate code for the caller: 1
 * for EXIT, -1 for a missing entity, an unknown opcode or a write failure in check, and 0
 * otherwise. Handlers cast the request entity to the type declared by the opcode's Action.
 */
package cn.zenrevik.proto.impl;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import cn.zenrevik.bean.SDCardInfo;
import cn.zenrevik.proto.OpCode;
import cn.zenrevik.proto.Request;
import cn.zenrevik.proto.Resolver;
import cn.zenrevik.proto.Response;
import cn.zenrevik.proto.Status;
import cn.zenrevik.service.SyncContext;
import cn.zenrevik.utils.IOUtils;
import cn.zenrevik.utils.OperateUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class SyncResolver implements Resolver {

	/**
	 * Defaults used by check when the request names no app or no package.
	 */
	public static final String KUWO_APP_NAME = "酷我听听";
	public static final String KUWO_PKG_NAME = "cn.zenrevik.player";
	/**
	 * First byte of a check reply: 0 when the package is missing, 1 when it is installed.
	 */
	public static final int KUWO_UNINSTALLED = 0;
	public static final int KUWO_INSTALLED = 1;

	private static final String TAG = "SyncResolver";

	private SyncContext context;

	public SyncResolver(SyncContext context) {
		this.context = context;
	}

	public int handle(Request request, Response response) {

		int cmd = request.getAction().getOpCode();
		Log.d(TAG, "Command = " + cmd);

		int result;

		// This check comes before the opcode switch, so a null entity yields -1 for every command,
		// EXIT included.
		if (request.getEntity() == null) {
			result = -1;
		} else {
			switch (cmd) {
			case OpCode.EXIT:
				result = 1;
				break;
			case OpCode.ECHO:
				result = echo(request, response);
				break;
			case OpCode.CHECK:
				result = check(request, response);
				break;
			case OpCode.OPTION:
				result = option(request, response);
				break;
			case OpCode.QUERY:
				result = query(request, response);
				break;
			case OpCode.SYNC:
				result = sync(request, response);
				break;
			default:
				result = -1;
			}
		}
		return result;
	}

	public int echo(Request request, Response response) {

		Log.d(TAG, "Receive echo command");

		// The request entity itself is sent back unchanged.
		StringEntity entity = (StringEntity) request.getEntity();
		response.setStatus(Status.OKAY);
		response.setEntity(entity);
		return 0;
	}

	public int check(Request request, Response response) {

		Log.d(TAG, "Receive check command");
		
		int result = 0 ;
		
		PackageManager pm = context.getPackageManager();
		
		if (pm == null) { // permission denied
			Log.d(TAG, "No privileges");
			response.setStatus(Status.FAIL); 
			response.setEntity(new StringEntity("No privileges"));
		} else {
			StringEntity entity = (StringEntity) request.getEntity();
			String appName = null, pkgName = null;
			String text = entity.getText();
			if (text != null) {
				// The text has the form "app__package"; e.g. "Foo__com.foo" gives app "Foo" and
				// package "com.foo", "Foo" keeps the default package, and "__com.foo" falls back
				// to the default app name. Only the first "__" splits.
				int index = text.indexOf("__");
				if (index != -1) {
					appName = text.substring(0, index);
					pkgName= text.substring(index + 2);
				} else {
					appName = text;
				}
			}
			if (appName == null || appName.length() == 0) {
				appName = KUWO_APP_NAME;
			}
			if (pkgName == null || pkgName.length() == 0) {
				pkgName = KUWO_PKG_NAME;
			}
			
			Log.d(TAG, "Checking " + appName + "(" + pkgName + ")");
			
			PackageInfo pkgInfo = OperateUtils.checkInstalledApp(pm, appName, pkgName);
			if (pkgInfo == null) {
				Log.d(TAG, "Target app not installed");
				response.setStatus(Status.OKAY);
				// A zero-filled single byte, equal to KUWO_UNINSTALLED.
				byte[] bytes = new byte[1];
				response.setEntity(new BinaryEntity(bytes));
			} else {
				// The reply is KUWO_INSTALLED followed by versionCode written through
				// IOUtils.writeInt. On IOException the code is -1 and the response entity is left
				// as it was.
				ByteArrayOutputStream out = new ByteArrayOutputStream(5);
				try {
					out.write(KUWO_INSTALLED);
					IOUtils.writeInt(out, pkgInfo.versionCode);
					response.setStatus(Status.OKAY);
					response.setEntity(new BinaryEntity(out));
				} catch (IOException e) {
					result = -1;
				}
			}
		}
		
		return result;
	}
	
	public int option(Request request, Response response) {
		Log.d(TAG, "Receive option command");
		
		CompositeEntity ce = new CompositeEntity();
		SDCardInfo cardInfo = OperateUtils.readSDCard();
		
		StringBuffer sb = new StringBuffer();
		sb.append(Build.MANUFACTURER);
		sb.append("__");
		sb.append(Build.DEVICE);
		
		// Entity order is fixed: storage info first, then "MANUFACTURER__DEVICE" as UTF-8 bytes.
		// If UTF-8 encoding fails, the second part is left out.
		ce.addEntity(cardInfo.toEntity());
		try {
			ce.addEntity(new BinaryEntity(sb.toString().getBytes("utf-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		response.setStatus(Status.OKAY);
		response.setEntity(ce);
		
		return 0;
	}
	
	public int query(Request request, Response response) {
		Log.d(TAG, "Receive query command");
		
		StringEntity entity = (StringEntity) request.getEntity();
		String fileName = entity.getText();
		
		Log.d(TAG, "Query file " + fileName);
		
		File[] files = null;
		try {
			files = context.findMusicFiles(fileName);
			
			byte[] bytes = new byte[1];
			// Only the low 8 bits of the count are kept; e.g. 300 files are sent as 44.
			bytes[0] = (byte)(files != null ? files.length : 0);
			response.setStatus(Status.OKAY);
			response.setEntity(new BinaryEntity(bytes));
		} catch (Exception e) {
			response.setStatus(Status.FAIL); 
			response.setEntity(new StringEntity(e.getMessage()));
		}
		
		return 0;
	}
	
	public int sync(Request request, Response response) {
		
		Log.d(TAG, "Receive sync command");
		
		FileEntity entity = (FileEntity) request.getEntity();
		
		// The dir flag read from the file header picks the destination directory.
		String targetDir = SyncContext.getSyncDirPath(entity.getDirFlag()); 
		File dir = new File (targetDir);
		
		Log.i(TAG, targetDir);
		
		if (!dir.exists()) {
			Log.i(TAG, "target directory " + (targetDir) + " doesnot exist.");
			if (!dir.mkdirs()) {
				response.setStatus(Status.FAIL); 
				response.setEntity(new StringEntity("mkdir failed for KuwoMusic, No space left on device"));
				return 0;
			}
		}
		
		// The cache directory must exist as well, because the upload is written there first.
		File cacheDir = new File(SyncContext.cacheFilePath);
		if (!cacheDir.exists()) {
			if (!cacheDir.mkdirs()) {
				response.setStatus(Status.FAIL); 
				response.setEntity(new StringEntity("mkdir failed for KuwoMusic, No space left on device"));
				return 0;
			}
		}
		
		File targetFile = new File(targetDir + File.separator + entity.getFileName());//file name
		// Rejects names that resolve outside the target directory, e.g. "../x.mp3".
		if (!isInsideDir(dir, targetFile)) {
			response.setStatus(Status.FAIL); 
			response.setEntity(new StringEntity("invalid file name"));
			return 0;
		}
		
		// The body is streamed into a fixed temp file in the cache directory and then renamed, so
		// the target only appears after writing has finished.
		String tempFilePath = SyncContext.cacheFilePath + File.separator + SyncContext.TEMPORARY_FILE_NAME;
		FileOutputStream fos = null;
		try {
			fos = context.openTempFile(tempFilePath);
			entity.write(fos);
			File tempFile = new File(tempFilePath);
			// Any existing file with that name is removed only once the upload is written.
			targetFile.delete();
			if (!tempFile.renameTo(targetFile)) {
				throw new IOException("rename failed for " + entity.getFileName());
			}
				
			response.setStatus(Status.OKAY); 
		} catch (Exception e) {
			response.setStatus(Status.FAIL); 
			response.setEntity(new StringEntity(e.getMessage()));
		} finally {
			// The temp stream is closed on every path, and a failure to close it is ignored.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		return 0;
	}

	/**
	 * Canonical paths resolve "." and ".." segments and symbolic links before the comparison. The
	 * trailing separator stops "/a/music2/x" from matching the base "/a/music". An IOException
	 * counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
