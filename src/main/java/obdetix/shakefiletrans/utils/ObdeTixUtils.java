/*
 * Holds app-wide helpers: the cached screen size, the app's folder on external storage and free
 * names for new files there, recursive file deletion, the gallery column count and readable file
 * sizes. getAppExternalDirectory is the base folder that makeAppRootDir creates and that
 * getFullPath builds on; the zip code uses getFullPath to pick a free archive name.
 */
package obdetix.shakefiletrans.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.File;

public class ObdeTixUtils {

	/**
	 * Both stay 0 until initScreenSize has run on an activity.
	 */
	public static int mScreenWidth;
	public static int mScreenHeight;

	@SuppressLint("NewApi")
	public static void initScreenSize(Activity act) {
		Display display = act.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// Display.getSize exists from API 13; older devices use the deprecated width and height
		// getters.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
			mScreenHeight = size.y;
			mScreenWidth = size.x;
		} else {
			mScreenWidth = display.getWidth();
			mScreenHeight = display.getHeight();
		}
	}
	
	public static final String APP_FOLDER_NAME = "ShakeFileTransfer";
	
	public static String getAppExternalDirectory() {
		File file = new File(Environment.getExternalStorageDirectory(),APP_FOLDER_NAME);
		return file.getAbsolutePath();
	}
	
	static public void deleteAllFiles(String path)
	{
		File root = new File(path);
		File[] files = root.listFiles();
		if ( files != null )
		{
			for ( File f : files )
			{
				if ( f.isDirectory() )
				{ // Folders themselves are kept, only their files are removed
					deleteAllFiles(f.getAbsolutePath());
				}
				else
				{
					f.delete();
				}
			}
		}
	}

	public static int getGalleryColumns(Activity act) {
		DisplayMetrics displayMetric = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(displayMetric);
		float scale = displayMetric.scaledDensity;
		// Width in scaled density units: a 1080-pixel screen at scale 3 gives 360 and so 3
		// columns, and anything wider than 480 gives 4.
		float widthDpd = displayMetric.widthPixels / scale;
		int columns = 4;
		if (widthDpd <= 320) {
			columns = 3;
		} else if (widthDpd <= 480) {
			columns = 3;
		}
		return columns;
	}

	/* Checks if external storage is available for read and write */
	public static boolean isExternalStorageWriteable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}
	
	public static void makeAppRootDir()
	{
		File file = new File(getAppExternalDirectory());
		if ( file.exists() == false ) {
			file.mkdir();
		}		
	}
	
	public static String getTmpFile(Context context) {
		// The name is the current time in milliseconds in the external storage root, so two calls
		// within the same millisecond return the same path.
		String filename = String.valueOf(System.currentTimeMillis()) + ".jpeg";
		File file = new File(Environment.getExternalStorageDirectory(), filename);
		return file.getAbsolutePath();
	}
	
	/**
	 * The suffix goes before the last dot, or at the end of a name with no dot. If
	 * "SendZip.zip" and "SendZip_1.zip" exist, this returns "SendZip_2.zip".
	 */
	public static String getFullPath(String filename) {
		int i = 1;
		File file = new File(getAppExternalDirectory(), filename);
		if (file.exists() == true) {
			int last_dot_idx = filename.lastIndexOf(".");
			if (last_dot_idx < 0)
				last_dot_idx = filename.length();
			String file_with_out_extension = filename.substring(0, last_dot_idx);
			String extension = filename.substring(last_dot_idx);
			String new_file = file_with_out_extension + "_" + i + extension;
			file = new File(getAppExternalDirectory(), new_file);
			while (file.exists()) {
				new_file = file_with_out_extension + "_" + i + extension;
				file = new File(getAppExternalDirectory(), new_file);
				i++;
			}
		}
		return file.getAbsolutePath();
	}
	
	public static String getFileSizeString(long fileSize) {
		String result = null;
		// Units are decimal: 1,500,000 gives "1.50MB". Up to 1,000,000 the size is divided by 1000
		// and truncated, so 999 gives "0KB" and exactly 1,000,000 gives "1000KB".
		if (fileSize > 1000000) {
			result = String.format("%.2fMB", fileSize*1.0/1000000);
		} else {
			result = String.valueOf(fileSize/1000) + "KB";
		} 
		return result;
	}
}
