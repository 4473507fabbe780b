/*
 * Gathers file helpers for the app: packing chosen files into a zip in the app folder and
 * unpacking one there, caching JPEG thumbnails under the internal files directory, querying the
 * device media store for images, videos and audio, looking up MIME types, and deleting or opening
 * files. Video thumbnails come from getThumbnail, which LoadThumbnailsTask and the video decoder
 * in this package both call. saveBitmap and getResizeFilename name a cached thumbnail the same
 * way, as the source file name plus ".jpg" in a "thumbnail" folder. A thumbnail saved by one is
 * therefore found by the other and by deleteThumbnailFile.
 */
package obdetix.shakefiletrans.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtils {

	/**
	 * Called from onPreExecute on the UI thread before the background load starts, with the view
	 * that will receive the thumbnail.
	 */
	public static interface LoadThumbnailsListener {
		public void onBeforeLoading(ImageView widget);
	}

	public static class Wrapper {
		Bitmap bitmap;
		String path;
	}

	public static ConcurrentLinkedQueue<Wrapper> sFilenameQueue = new ConcurrentLinkedQueue<Wrapper>();

	/**
	 * Loads one video thumbnail off the UI thread and puts it into the given ImageView; execute it
	 * with the video file path as the single argument, since only params[0] is read.
	 */
	public static class LoadThumbnailsTask extends
			AsyncTask<String, Void, Bitmap> {

		ImageView mWidget;
		LoadThumbnailsListener mListener;

		public LoadThumbnailsTask(ImageView widget,
				LoadThumbnailsListener listener) {
			mWidget = widget;
			mListener = listener;
		}

		@Override
		protected void onPreExecute() {
			if (mListener != null)
				mListener.onBeforeLoading(mWidget);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			String path = params[0];
			return getThumbnail(path);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the UI thread; result is null when no frame could be decoded, and then the
			// view is left with no image.
			mWidget.setImageBitmap(result);
		}

	}

	/**
	 * Packs the files into a new zip in the app folder and returns its path, or null on any
	 * IOException, after closing and removing the partial archive. getFullPath avoids overwriting, so an existing SendZip.zip leads to
	 * SendZip_1.zip.
	 */
	public static String zip(ArrayList<String> filenames) {
		int BUFFER_SIZE = 4096;
		String outputFilename = null;
		ZipOutputStream out = null;
		try {
			BufferedInputStream origin = null;
			outputFilename = ObdeTixUtils.getFullPath("SendZip.zip");
			out = new ZipOutputStream(new BufferedOutputStream(
					new FileOutputStream(outputFilename)));
			// One buffer is reused for every input file.
			byte data[] = new byte[BUFFER_SIZE];

			for (int i = 0; i < filenames.size(); i++) {
				// A file that can't be opened throws FileNotFoundException, which is an
				// IOException, so one missing input aborts the whole archive and null is returned.
				FileInputStream fi = new FileInputStream(filenames.get(i));
				origin = new BufferedInputStream(fi, BUFFER_SIZE);
				try {
					// The entry keeps only the part after the last slash, so "/sdcard/DCIM/a.jpg"
					// is stored as "a.jpg" and folders are flattened; two inputs with the same
					// base name give duplicate entry names, which ZipOutputStream rejects with an
					// IOException, ending in the null return.
					ZipEntry entry = new ZipEntry(filenames.get(i).substring(
							filenames.get(i).lastIndexOf("/") + 1));
					out.putNextEntry(entry);
					int count;
					while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
						out.write(data, 0, count);
					}
				} finally {
					origin.close();
				}
			}

			// Closing writes the zip's central directory, so the path is returned only after that
			// has succeeded.
			out.close();

			return outputFilename;

		} catch (IOException e) {
			try {
				if (out != null)
					out.close();
			} catch (IOException e1) {
			}
			if (outputFilename != null)
				new File(outputFilename).delete();
			outputFilename = null;
		}
		return outputFilename;
	}

	/**
	 * Extracts each entry of the given archive into the app's external folder and overwrites files
	 * of the same name. Directory entries must come before the files inside them, because only
	 * directory entries create folders. Any exception ends the extraction silently and keeps what
	 * was written so far.
	 */
	public static void unzip(String filename) {
		try {

			String unzipLocation = ObdeTixUtils
					.getAppExternalDirectory();
			ZipInputStream zin = new ZipInputStream(new FileInputStream(filename));
			try {
				// The trailing separator makes the prefix check below match only paths inside the
				// folder, so a sibling such as "ShakeFileTransferX" does not pass.
				String canonicalLocation = new File(unzipLocation).getCanonicalPath() + File.separator;
				ZipEntry ze = null;
				while ((ze = zin.getNextEntry()) != null) {

					File path = new File(unzipLocation, ze.getName());

					// Skip entries that would be written outside the target folder
					if (!path.getCanonicalPath().startsWith(canonicalLocation)) {
						continue;
					}

					if (ze.isDirectory()) {
						if (!path.isDirectory()) {

							path.mkdirs();

						}
					} else {

						FileOutputStream fout = new FileOutputStream(path, false);

						try {
							// Copies the current entry one byte at a time; read returns -1 at the
							// end of this entry, not at the end of the archive.
							for (int c = zin.read(); c != -1; c = zin.read()) {
								fout.write(c);
							}

							zin.closeEntry();

						} finally {
							fout.close();
						}

					}

				}
			} finally {
				zin.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Writes the bitmap as a JPEG at quality 60 to the given path on its own thread; failures are
	 * only printed.
	 */
	public static class SaveBitmapThread extends Thread {

		Bitmap bmp;
		String filename;

		public SaveBitmapThread(Bitmap bmp, String filename) {
			this.bmp = bmp;
			this.filename = filename;
		}

		@Override
		public void run() {
			File outFile = new File(filename);
			try {
				OutputStream out = new FileOutputStream(outFile);
				bmp.compress(Bitmap.CompressFormat.JPEG, 60, out);
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static SaveBitmapThread sThread;

	/**
	 * Caches bmp in the background as the thumbnail for the file at path, unless a cached
	 * thumbnail already exists or bmp is null. For "/sdcard/v.mp4" the target is
	 * files/thumbnail/v.mp4.jpg, the name getResizeFilename looks up. The method returns before
	 * the write finishes, so a lookup right afterwards may still find nothing.
	 */
	public static void saveBitmap(Context context, Bitmap bmp, String path) {

		if (getResizeFilename(context, path) != null)
			return;

		if (bmp == null)
			return;

		File file = new File(path);
		String filename = file.getName();
		String app_path = context.getFilesDir().getAbsolutePath();
		File tmpDir = new File(app_path, "thumbnail");
		if (!tmpDir.exists()) {
			tmpDir.mkdir();
		}
		String save_name = filename + ".jpg";
		File outFile = new File(tmpDir.getAbsolutePath(), save_name);

		SaveBitmapThread t = new SaveBitmapThread(bmp,
				outFile.getAbsolutePath());
		t.start();
	}

	/**
	 * True when path contains the absolute path of the internal thumbnail folder, that is, when it
	 * names a cached thumbnail rather than a source file.
	 */
	public static boolean isResizeFilename(Context context, String path) {
		String app_path = context.getFilesDir().getAbsolutePath();
		File thumbailDir = new File(app_path, "thumbnail");
		return path.contains(thumbailDir.getAbsolutePath());
	}

	/**
	 * Returns the cached thumbnail path for a source file, or null when none exists yet, and
	 * creates the thumbnail folder as a side effect. Only the file name counts, so "/a/x.mp4" and
	 * "/b/x.mp4" map to the same thumbnail.
	 */
	public static String getResizeFilename(Context context, String path) {
		try {
			File file = new File(path);
			String filename = file.getName();
			String app_path = context.getFilesDir().getAbsolutePath();
			File tmpDir = new File(app_path, "thumbnail");
			if (!tmpDir.exists()) {
				tmpDir.mkdir();
			}
			String save_name = filename + ".jpg";
			File outFile = new File(tmpDir.getAbsolutePath(), save_name);
			if (outFile.exists()) {
				return outFile.getAbsolutePath();
			}
			return null;
		} catch (Exception e) {
			Log.e("Bao", "Path = " + path);
			return null;
		}

	}

	public static String getThumbnailFolder(Context context) {
		String app_path = context.getFilesDir().getAbsolutePath();
		File folder = new File(app_path, "thumbnail");
		if (!folder.exists()) {
			folder.mkdir();
		}
		return folder.getAbsolutePath();
	}

	/**
	 * Removes the cached thumbnail of a source file if one exists; the source file itself is
	 * untouched.
	 */
	public static void deleteThumbnailFile(Context context, String originPath) {
		String filename = FileUtils.getResizeFilename(context, originPath);
		if (filename != null) {
			File file = new File(filename);
			file.delete();
		}

	}

	/**
	 * The caller owns the returned cursor and must close it, and ContentResolver.query may return
	 * null. Rows come oldest first, because DATE_ADDED is sorted ascending by default.
	 */
	public static Cursor getVideos(Context context) {
		String[] VIDEO_PROJECTION = { MediaStore.Video.Media._ID,
				MediaStore.Video.Media.DATA,
				MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Video.Media.DISPLAY_NAME,
				MediaStore.Video.Media.SIZE,
				MediaStore.Video.Media.DATE_ADDED

		};

		final String orderBy = MediaStore.Video.Media.DATE_ADDED;

		return context.getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION,
				null, null, orderBy);
	}

	/**
	 * Same query shape as getVideos but on the images table; the column order differs, so read
	 * columns by name.
	 */
	public static Cursor getImages(Context context) {

		String[] IMAGE_PROJECTION = new String[] { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE,
				MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.DATE_ADDED,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

		final String orderBy = MediaStore.Images.Media.DATE_ADDED;

		return context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION,
				null, null, orderBy);
	}

	/**
	 * Same query shape for audio; non-music rows are included too, because IS_MUSIC is only
	 * projected and not filtered on.
	 */
	public static Cursor getAudios(Context context) {
		String[] AUDIO_PROJECTION = new String[] { MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.IS_MUSIC,
				MediaStore.Audio.Media.DATE_ADDED , };

		final String orderBy = MediaStore.Audio.Media.DATE_ADDED;

		return context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AUDIO_PROJECTION,
				null, null, orderBy);
	}

	@SuppressLint("NewApi")
	static public Bitmap getThumbnail(String path) {
		// Builds a mini-size thumbnail from a video frame and returns null when the file can't be
		// decoded as video.
		return ThumbnailUtils.createVideoThumbnail(path,
				MediaStore.Video.Thumbnails.MINI_KIND);
	}

	/**
	 * Returns null when MimeTypeMap does not know the extension; callers treat null as a file they
	 * cannot open or classify.
	 */
	@SuppressLint("DefaultLocale")
	public static String getMimeType(String path) {
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(path);
		extension = extension.toLowerCase();
		if (extension != null) {
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;
	}

	/**
	 * Opens the file in whichever app handles its MIME type; a file with an unknown type is
	 * silently ignored.
	 */
	public static void previewFile(Context context, String path) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		String type = getMimeType(path);
		if (type != null) {
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setDataAndType(Uri.parse("file://" + path), type);
			context.startActivity(intent);
		}
	}

	public static void deleteFile(String path) {
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Deletes the file, then its MediaStore row, matched on the DATA column by exact path in the
	 * table picked by the MIME prefix image, video or audio. If the file is already gone, the
	 * media store is left unchanged, and a file of any other type is only removed from disk.
	 */
	static public void deleteFile(Context context, String path) {
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		} else {
			return;
		}
		String type = getMimeType(path);
		if (type == null)
			return;
		String[] wherePath = new String[] { path };
		ContentResolver resolver = context.getContentResolver();
		if (type.startsWith("image")) {
			resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Images.Media.DATA + "=?", wherePath);
		} else if (type.startsWith("video")) {
			resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Video.Media.DATA + "=?", wherePath);
		} else if (type.startsWith("audio")) {
			resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Audio.Media.DATA + "=?", wherePath);
		}

	}

	/**
	 * Lists the direct children of path in no set order; a path that isn't a readable directory
	 * gives an empty list rather than null.
	 */
	static public ArrayList<File> browsePath(String path) {
		ArrayList<File> files = new ArrayList<File>();
		File file = new File(path);
		File[] files_dir = file.listFiles();
		if (files_dir != null) {
			for (File f : files_dir) {
				files.add(f);
			}
		}
		return files;
	}
}
