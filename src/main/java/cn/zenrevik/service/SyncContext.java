/*
 * Holds the Android context for the sync server and the fixed folder layout on external storage,
 * built once at class load from the storage root. A static helper maps a directory flag to its
 * folder. findMusicFiles lists files in the music folder that share a base name and extension with
 * a given name, allowing a numbered copy marker such as "(2)" before the extension.
 */
package cn.zenrevik.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyncContext {
	
	private static final String TAG = "SyncContext";
	
	public static final int DEFAULT_SERVER_PORT		= 10086;
	
	public static final String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	public static final String kuwoDirectory		= rootPath + File.separator + "KuwoMusic";
	
	public static final String plPath				= kuwoDirectory + File.separator + "pl";
	
	public static final String plCollectPath		= plPath + File.separator + "collect";
	
	public static final String internetPath			= kuwoDirectory + File.separator + "internet";
	
	public static final String internetPlPicPath	= internetPath + File.separator + "tinyPic";
	
	public static final String lyricsPath			= kuwoDirectory + File.separator +"lyrics";
	
	public static final String picPath				= kuwoDirectory + File.separator +"pic";

	public static final String upgradePath			= kuwoDirectory + File.separator +"upgrade";
	
	public static final String logPath				= kuwoDirectory + File.separator + "log";
	
	public static final String cacheFilePath		= kuwoDirectory + File.separator + "cache";
	
	public static final String searchFilePath		= kuwoDirectory + File.separator + "search";
	
	public static final String musicFilePath		= kuwoDirectory + File.separator + "music";
	
	public static final String ringtoneFilePath		= kuwoDirectory + File.separator +"ringtones";

	public static final String localPlExt			= ".pl";
	
	public static final String internetPlExt		= ".pl";
	
	public static final String plsExt				= ".pls";
	
	public static final String musicCacheExt		= ".mf";
	
	public static final String TEMPORARY_FILE_NAME	= "__kuwo_sync_temp.mf";
	
	public static final int DIR_FLAG_MUSIC			= 0;
	
	public static final int DIR_FLAG_LYRICS			= 1;
	
	public static final int DIR_FLAG_PICTURE		= 2;
	
	public static final int DIR_FLAG_RINGTONE		= 3;
	
	public static final int DIR_FLAG_PLAYLIST		= 4;
	
	/**
	 * Splits a name like "song(2).mp3" into group 1 "song" and group 2 ".mp3"; the extension must
	 * be three or four characters after the dot.
	 */
	public static final Pattern fileSuffixFormat	
		= Pattern.compile("(.*)\\(\\d+\\)(\\..{3,4})$");
	
	/**
	 * Same shape as the pattern above without groups, used with String.matches, which must match
	 * the whole name.
	 */
	private static final String fileSuffixRegex		= ".*\\(\\d+\\)\\..{3,4}$";
	
	private static boolean usbMode	= false;
	
	private Context androidContext = null;
	
	public SyncContext(Context context) {
		this.androidContext = context;
	}
	
	public Context getAndroidContext() {
		return this.androidContext;
	}
	
	public Object getSystemService(String serviceName) {
		// Both accessors return null when built without an Android context.
		return (this.androidContext != null) 
				? this.androidContext.getSystemService(serviceName) : null;
	}
	
	public PackageManager getPackageManager() {
		return (this.androidContext != null) 
				? this.androidContext.getPackageManager() : null;
	}
	
	/**
	 * 根据类型标识获取酷我相应的文件系统路径
	 * @param flag static standflags
	 * @return file path in kuwo's directory
	 */
	public static String getSyncDirPath(int flag) {
		// Flags 0 to 4 each map to one folder; any other value throws IllegalArgumentException, so
		// the result is never null.
		String path = null;
		switch (flag) {
		case DIR_FLAG_MUSIC:
			path = musicFilePath;
			break;
			
		case DIR_FLAG_LYRICS:
			path = lyricsPath;
			break;
			
		case DIR_FLAG_PICTURE:
			path = picPath;
			break;
			
		case DIR_FLAG_RINGTONE:
			path = ringtoneFilePath;
			break;
			
		case DIR_FLAG_PLAYLIST:
			path = plPath;
			break;
			
		default:
			throw new IllegalArgumentException("invalid directory flag");
		}
		return path;
	}
	
	public FileOutputStream openTempFile(String name) throws IOException {
		// Opening with append false truncates any existing file of that name.
		return new FileOutputStream(name, false);
	}
	
	/**
	 * 查找与目标名称相同（不过有一个索引）的文件
	 * @param name target name
	 * @return list of files match with the specified file name
	 * @throws IOException
	 */
	public File[] findMusicFiles(final String name) throws IOException {
		
		File file 		= new File(musicFilePath);
		File[] files	= null;
		// A missing music folder gives null, while a path that exists but is not a folder throws
		// below.
		if (!file.exists())
			return null;
		
		String fileNameWithoutSuffix;
		String fileNameSuffix;
		
		// Names with a numbered marker drop it, so "song(2).mp3" searches for "song" plus ".mp3";
		// others split at the last dot, so "a(1).ts" keeps "a(1)" because ".ts" is too short for
		// the pattern.
		if (name.matches(fileSuffixRegex)) {
			Matcher matcher		= fileSuffixFormat.matcher(name);
			if (!matcher.find())	return null;
			fileNameWithoutSuffix	= matcher.group(1);
			fileNameSuffix			= matcher.group(2);
		}
		else {
			int pos = name.lastIndexOf("."); // Clip the suffix
			// With no dot the extension is empty, and the filter compares it against a suffix that
			// always begins with a dot, so nothing matches and the array is empty.
			if (pos == -1)
				pos = name.length();
			fileNameWithoutSuffix	= name.substring(0, pos);
			fileNameSuffix			= name.substring(pos);
		}
		
		Log.d(TAG, "File name without suffix = " + fileNameWithoutSuffix);
		Log.d(TAG, "File name suffix = " + fileNameSuffix);
		
		if (file.isDirectory()) {
			files = file.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					
					Log.d(TAG, filename);
					boolean result		= false;
					String nameSuffix	= null;
					int pos = filename.lastIndexOf(".");
					if (pos != -1) {
						String suffix				= filename.substring(pos);
						String filenameWithoutSuffix= filename.substring(0, pos);
						// The base name comparison is case-sensitive while the extension
						// comparison ignores case.
						if (filenameWithoutSuffix.startsWith(fileNameWithoutSuffix)
								&& suffix.equalsIgnoreCase(fileNameSuffix)) {
							nameSuffix = filenameWithoutSuffix.substring(fileNameWithoutSuffix.length());
							// What follows the base must be nothing or exactly one "(digits)", so
							// for "song" and ".mp3" the names "song.mp3" and "song(3).MP3" pass
							// but "songs.mp3" and "song (3).mp3" do not.
							if (nameSuffix.length() == 0 
									|| nameSuffix.matches("^\\(\\d+\\)$")) {
								result = true;
							}
						}
					}
					
					return result;
				}
				
			});
		}
		else {
			throw new IOException("cannot access the music directory");
		}
		
		return files;
	}
}
