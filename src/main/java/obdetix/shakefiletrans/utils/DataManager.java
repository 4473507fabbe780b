/*
 * Keeps one shared instance of each list adapter (gallery, audio, file browser, timeline,
 * installed apps) in static fields and routes operations to them by an integer data-type code.
 * Adapters are created lazily: setupData builds the audio and file-browser adapters and the
 * metadata reader, and the getters that take a context create the rest on first request. Every
 * routed call skips an adapter that is still null, so calls made before creation do nothing.
 * Received files enter the matching lists through addDownloadedFile and leave through
 * removeFilename, and list changes show only after a notifyDataChanged call.
 */
package obdetix.shakefiletrans.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

import obdetix.shakefiletrans.adapter.ApplicationAdapter;
import obdetix.shakefiletrans.adapter.ApplicationAdapter.ApplicationItem;
import obdetix.shakefiletrans.adapter.AudioAdapter;
import obdetix.shakefiletrans.adapter.AudioAdapter.AudioItem;
import obdetix.shakefiletrans.adapter.FileAdapter;
import obdetix.shakefiletrans.adapter.FileAdapter.FileWrapper;
import obdetix.shakefiletrans.adapter.GalleryAdapter;
import obdetix.shakefiletrans.adapter.GalleryAdapter.GalleryItem;
import obdetix.shakefiletrans.adapter.TimelineAdapter;

public class DataManager {
	/**
	 * Data-type codes. Each routing method handles only some of them: search and sort take 2–4,
	 * selectAll takes 1–3, and constructIndex takes 1–4. Any other code is ignored.
	 */
	public static final int PHOTO_DATA = 1;
	public static final int AUDIO_DATA = 2;
	public static final int OTHER_DATA = 3;
	public static final int APP_DATA = 4;
	public static final int TIMELINE_DATA = 5;

	static GalleryAdapter sGalleryAdapter;
	static AudioAdapter sAudioAdapter;
	static FileAdapter sFileBrowserAdapter;
	static TimelineAdapter sTimelineAdapter;
	static ApplicationAdapter mAppsAdapter;
	/**
	 * Shared reader used by getTitleArtist. It is created only in setupData, and reset leaves it
	 * in place, just as it leaves sTimelineAdapter.
	 */
	static MediaMetadataRetriever mMetadata;

	/**
	 * Can be called repeatedly, because each piece is built only while null. A second call
	 * therefore keeps the existing file list instead of rebuilding it.
	 */
	@SuppressLint("NewApi")
	public static void setupData(Context context) {
		// lazy processing when needed.
		// setup sAudioAdapter
		if (sAudioAdapter == null) {
			sAudioAdapter = new AudioAdapter(context);
		}

		if (mMetadata == null) {
			mMetadata = new MediaMetadataRetriever();
		}

		// setup sFileBrowserAdapter
		if (sFileBrowserAdapter == null) {
			sFileBrowserAdapter = new FileAdapter(context);
			File parent = Environment.getExternalStorageDirectory();
			if (parent != null) {
				// This ".." row is always at index 0, so removeFilename reads index 1 to learn
				// which folder is being listed.
				sFileBrowserAdapter.addItem(parent.getAbsolutePath(),
						"..");
			}

			File file = new File(ObdeTixUtils.getAppExternalDirectory());
			// listFiles returns null when the directory is missing or unreadable. In that case the
			// list holds only the ".." row.
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					sFileBrowserAdapter.addItem(f.getAbsolutePath());
				}
			}

			// The index is built once, after all rows are added.
			sFileBrowserAdapter.constructIndex();
		}
	}

	/**
	 * After this, setupData rebuilds the audio and file adapters, and the getters with a context
	 * rebuild the gallery and app adapters.
	 */
	public static void reset() {
		if (sAudioAdapter != null) {
			sAudioAdapter.clean();
		}

		if (sGalleryAdapter != null) {
			sGalleryAdapter.clean();
		}

		if (sFileBrowserAdapter != null) {
			sFileBrowserAdapter.clean();
		}

		if (mAppsAdapter != null) {
			mAppsAdapter.clean();
		}

		sAudioAdapter = null;
		sGalleryAdapter = null;
		sFileBrowserAdapter = null;
		mAppsAdapter = null;
	}

	/**
	 * The file browser receives every path whatever its type. A null MIME type, such as an unknown
	 * extension, skips the gallery and audio lists. Nothing is notified here, so callers must call
	 * notifyDataChanged.
	 */
	public static void addDownloadedFile(String full_path) {
		if (sFileBrowserAdapter != null) {
			sFileBrowserAdapter.addDownloadItem(full_path);
		}

		// separate files.
		String type = FileUtils.getMimeType(full_path);

		// The MIME type is compared by its prefix, such as "image", "video" or "audio".
		if (type != null) {
			boolean isGallery = type.startsWith("video")
					|| type.startsWith("image");
			boolean isMusic = type.startsWith("audio");

			if (isGallery) {
				// add gallery adapter;
				GalleryItem item = new GalleryItem();
				item.isReceiving = true;
				item.isVideo = type.startsWith("video");
				item.sdcardPath = full_path;
				item.size = (new File(full_path)).length();
				// Stored in whole seconds. Integer division truncates, so 5,999 ms becomes 5.
				item.dateAdded = Calendar.getInstance().getTimeInMillis() / 1000;
				// Received items go to position 0, which is where resetReceivingFlag looks to
				// clear the flag. A list not yet created loads the file from the media store later.
				if (sGalleryAdapter != null)
					sGalleryAdapter.add(item, 0);
				// The timeline is updated even when no gallery adapter exists yet.
				if (sTimelineAdapter != null)
					sTimelineAdapter.updateTodayItem(item);
			}

			if (isMusic) {
				String[] info = getTitleArtist(full_path);
				AudioItem item = new AudioItem();
				item.isReceiving = true;

				// A missing or empty title falls back to the file name, so "/x/song.mp3" with no
				// tag becomes "song.mp3". A missing artist becomes "<unknown>".
				if (info != null && info.length > 0 && info[0] != null
						&& info[0].length() > 0) {
					item.mTitle = info[0];
				} else {
					item.mTitle = (new File(full_path)).getName();
				}

				if (info != null && info.length > 1 && info[1] != null
						&& info[1].length() > 0) {
					item.mArtist = info[1];
				} else {
					item.mArtist = "<unknown>";
				}

				item.sdcardPath = full_path;
				// Inserted at position 0, which is the only audio row resetReceivingFlag clears.
				if (sAudioAdapter != null)
					sAudioAdapter.addItem(item, 0);
			}
		}
	}

	/**
	 * Only the file, audio and app lists support search. Photo and timeline codes fall to the
	 * default case and do nothing.
	 */
	public static void search(String str, int type) {
		switch (type) {
		case OTHER_DATA:
			if (sFileBrowserAdapter != null)
				sFileBrowserAdapter.search(str);
			break;
		case AUDIO_DATA:
			if (sAudioAdapter != null)
				sAudioAdapter.search(str);
			break;
		case APP_DATA:
			if (mAppsAdapter != null)
				mAppsAdapter.search(str);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns a two-slot array of title then artist and never returns null. extractMetadata yields
	 * null for a key the file lacks.
	 */
	@SuppressLint("NewApi")
	private static String[] getTitleArtist(String path) {
		String[] res = new String[2];
		// mMetadata is created only in setupData; before it, or for a file it can't read, both
		// entries stay null.
		if (mMetadata == null)
			return res;
		try {
			mMetadata.setDataSource(path);
		} catch (RuntimeException e) {
			return res;
		}
		res[0] = mMetadata
				.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		res[1] = mMetadata
				.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		return res;
	}

	/**
	 * The browser row is removed only when the file's folder equals the parent of row 1, which is
	 * the folder currently shown. With rows under /a/b, removing /a/b/c.txt drops its row, while
	 * /a/z.txt leaves the list as it is. In each list only the first matching row is removed.
	 */
	public static void removeFilename(String filename) {
		String type = FileUtils.getMimeType(filename);

		if (sFileBrowserAdapter != null && sFileBrowserAdapter.getCount() > 1) {
			FileWrapper parent = (FileWrapper) sFileBrowserAdapter.getItem(1);
			String cur_path = parent.getFile().getParent();
			File file = new File(filename);

			Log.e("Alex", file.getPath() + " == " + cur_path);
			if (file.getParent().equals(cur_path)) {
				for (int i = 0; i < sFileBrowserAdapter.getCount(); ++i) {
					FileWrapper w = (FileWrapper) sFileBrowserAdapter.getItem(i);
					if (w.getPath().equals(filename)) {
						sFileBrowserAdapter.remove(w);
						break;
					}
				}
			}
		}

		if (type != null) {
			if (type.startsWith("image") || type.startsWith("video")) {
				if (sGalleryAdapter != null)
					for (int i = 0; i < sGalleryAdapter.getCount(); ++i) {
						GalleryItem item = sGalleryAdapter.getItem(i);
						if (item.sdcardPath.equals(filename)) {
							// The index is taken from the gallery data before the gallery removal,
							// because indexOf would return -1 afterwards. Timeline positions are
							// treated as matching gallery data positions.
							if (sTimelineAdapter != null)
								sTimelineAdapter.remove(sGalleryAdapter.getData()
										.indexOf(item));
							sGalleryAdapter.remove(item);
							break;
						}
					}
			} else if (type.startsWith("audio")) {
				if (sAudioAdapter != null)
					for (int i = 0; i < sAudioAdapter.getCount(); ++i) {
						AudioItem item = (AudioItem) sAudioAdapter.getItem(i);
						if (item.sdcardPath.equals(filename)) {
							sAudioAdapter.remove(item);
							break;
						}
					}
			}
		}
	}

	/**
	 * The timeline has no selection to clear here.
	 */
	public static void unSelectAll() {
		if (sAudioAdapter != null)
			sAudioAdapter.selectAll(false);
		if (sFileBrowserAdapter != null)
			sFileBrowserAdapter.selectAll(false);
		if (sGalleryAdapter != null)
			sGalleryAdapter.selectAll(false);
		if (mAppsAdapter != null)
			mAppsAdapter.selectAll(false);
	}

	/**
	 * Notifies once after all removals rather than once per file. APP_DATA is skipped because
	 * removeFilename never touches the app list.
	 */
	public static void removeFilenames(String[] filenames) {
		for (String filename : filenames) {
			removeFilename(filename);
		}

		notifyDataChanged(PHOTO_DATA);
		notifyDataChanged(AUDIO_DATA);
		notifyDataChanged(OTHER_DATA);
		notifyDataChanged(TIMELINE_DATA);
	}

	/**
	 * In the file browser the first flagged row from the top is cleared. In the gallery and audio
	 * lists only position 0 is cleared, matching where addDownloadedFile inserts. Any exception,
	 * such as a failed cast, is swallowed.
	 */
	public static void resetReceivingFlag() {
		try {
			if (sFileBrowserAdapter != null) {
				for (int i = 0; i < sFileBrowserAdapter.getCount(); ++i) {
					FileWrapper item = (FileWrapper) sFileBrowserAdapter
							.getItem(i);
					if (item.isReceiving) {
						item.isReceiving = false;
						break;
					}
				}
			}

			if (sGalleryAdapter != null && sGalleryAdapter.getCount() > 0) {
				GalleryItem item = sGalleryAdapter.getItem(0);
				item.isReceiving = false;
			}

			if (sAudioAdapter != null && sAudioAdapter.getCount() > 0) {
				AudioItem item = (AudioItem) sAudioAdapter.getItem(0);
				item.isReceiving = false;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * PHOTO_DATA also refreshes the timeline, because gallery additions and removals update it.
	 * Exceptions from an adapter are swallowed, and an unknown code does nothing.
	 */
	public static void notifyDataChanged(int type) {
		switch (type) {
		case PHOTO_DATA:
			try {
				if (sGalleryAdapter != null) {
					sGalleryAdapter.notifyDataSetChanged();
				}

				if (sTimelineAdapter != null) {
					sTimelineAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {

			}
			break;
		case AUDIO_DATA:
			try {
				if (sAudioAdapter != null) {
					sAudioAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
			}
			break;
		case OTHER_DATA:
			try {
				if (sFileBrowserAdapter != null) {
					sFileBrowserAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
			}
			break;

		case APP_DATA:
			try {
				if (mAppsAdapter != null) {
					mAppsAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
			}
			break;

		case TIMELINE_DATA:
			try {
				if (sTimelineAdapter != null) {
					sTimelineAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
			}
			break;
		}
	}

	/**
	 * sortMode and sortOrder are passed through unchanged. Photo and timeline lists cannot be
	 * sorted here.
	 */
	public static void sort(int dataType, String sortMode, String sortOrder) {
		switch (dataType) {
		case AUDIO_DATA:
			if (sAudioAdapter != null)
				sAudioAdapter.sort(sortMode, sortOrder);
			break;
		case OTHER_DATA:
			if (sFileBrowserAdapter != null)
				sFileBrowserAdapter.sort(sortMode, sortOrder);
			break;
		case APP_DATA:
			if (mAppsAdapter != null)
				mAppsAdapter.sort(sortMode, sortOrder);
			break;
		}
	}

	public static void constructIndex(int dataType) {
		switch (dataType) {
		case PHOTO_DATA:
			if (sGalleryAdapter != null)
				sGalleryAdapter.construcIndexList();
			break;
		case AUDIO_DATA:
			if (sAudioAdapter != null)
				sAudioAdapter.constructIndex();
			break;
		case OTHER_DATA:
			if (sFileBrowserAdapter != null)
				sFileBrowserAdapter.constructIndex();
			break;
		case APP_DATA:
			if (mAppsAdapter != null)
				mAppsAdapter.constructIndex();
			break;
		default:
			break;
		}
	}

	/**
	 * doInBackground runs on a worker thread and only reloads data. onPostExecute runs on the UI
	 * thread, so the notifications and the dialog dismissal happen there. The file browser and app
	 * lists are not reloaded, and a null dialog is allowed.
	 */
	public static void reload(final ProgressDialog dialog) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (sGalleryAdapter != null)
					sGalleryAdapter.reload();
				if (sAudioAdapter != null)
					sAudioAdapter.reload();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (sGalleryAdapter != null)
					sGalleryAdapter.notifyDataSetChanged();
				if (sAudioAdapter != null)
					sAudioAdapter.notifyDataSetChanged();
				if (sTimelineAdapter != null)
					sTimelineAdapter.notifyDataSetChanged();
				if (dialog != null)
					dialog.dismiss();
			}
		};

		task.execute();
	}

	public static FileAdapter getFileBrowser() {
		return sFileBrowserAdapter;
	}

	/**
	 * Replaces every row, including the ".." row unless files contains it, and refreshes at once.
	 */
	public static void updateFileBrowser(Collection<String> files) {
		if (sFileBrowserAdapter != null) {
			sFileBrowserAdapter.clear();
			sFileBrowserAdapter.addItems(files);
			sFileBrowserAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Get-or-create: the context and loader are used only on the first call, and later calls
	 * return the existing adapter whatever arguments are passed.
	 */
	public static GalleryAdapter getGalleryAdapter(Activity context,
			ImageLoader imageLoader) {
		if (sGalleryAdapter == null)
			sGalleryAdapter = new GalleryAdapter(context, imageLoader);
		return sGalleryAdapter;
	}

	public static TimelineAdapter getTimelineAdapter(Context context,
			ImageLoader imageLoader) {
		if (sTimelineAdapter == null)
			sTimelineAdapter = new TimelineAdapter(context, imageLoader);
		return sTimelineAdapter;
	}

	/**
	 * Returns the adapter as Object. The result is null for an unknown code or an adapter not yet
	 * created.
	 */
	public static Object getData(int dataType) {
		BaseAdapter adapter = null;
		switch (dataType) {
		case PHOTO_DATA:
			adapter = sGalleryAdapter;
			break;

		case AUDIO_DATA:
			adapter = sAudioAdapter;
			break;

		case OTHER_DATA:
			adapter = sFileBrowserAdapter;
			break;

		case APP_DATA:
			adapter = mAppsAdapter;
			break;
			
		case TIMELINE_DATA:
			adapter = sTimelineAdapter;
			break;
		}

		return adapter;
	}

	public static ApplicationAdapter getAppsAdapter(Context context) {
		if (mAppsAdapter == null) {
			mAppsAdapter = new ApplicationAdapter(context);
		}

		return mAppsAdapter;
	}

	/**
	 * May return null, since unlike the two-argument overload it never creates the adapter.
	 */
	public static GalleryAdapter getGalleryAdapter() {
		return sGalleryAdapter;
	}

	/**
	 * The context is used only when the adapter does not yet exist.
	 */
	public static AudioAdapter getAudioAdapter(Context context) {
		if (sAudioAdapter == null) {
			sAudioAdapter = new AudioAdapter(context);
		}

		return sAudioAdapter;
	}

	/**
	 * May return null before setupData or getAudioAdapter(Context), and after reset.
	 */
	public static AudioAdapter getAudioAdapter() {
		return sAudioAdapter;
	}

	/**
	 * Only photo, audio and file lists are handled, so app and timeline codes do nothing.
	 */
	public static void selectAll(int dataType, boolean select) {
		switch (dataType) {
		case PHOTO_DATA:
			if (sGalleryAdapter != null) {
				sGalleryAdapter.selectAll(select);
			}
			break;
		case AUDIO_DATA:
			if (sAudioAdapter != null) {
				sAudioAdapter.selectAll(select);
			}
			break;
		case OTHER_DATA:
			if (sFileBrowserAdapter != null) {
				sFileBrowserAdapter.selectAll(select);
			}
			break;
		}
	}

	/**
	 * Collects the selected paths from all lists in the order audio, gallery, files, apps, with
	 * apps contributing their APK path. Duplicates are kept, so a file selected both in the
	 * browser and in the gallery appears twice. The list is empty when nothing is selected.
	 */
	public static ArrayList<String> getPaths() {
		ArrayList<String> res = new ArrayList<String>();

		if (sAudioAdapter != null) {
			for (AudioItem item : sAudioAdapter.getSelectedItems()) {
				res.add(item.sdcardPath);
			}
		}

		if (sGalleryAdapter != null) {
			for (GalleryItem item : sGalleryAdapter.getSelected()) {
				res.add(item.sdcardPath);
			}
		}

		if (sFileBrowserAdapter != null) {
			for (FileWrapper item : sFileBrowserAdapter.getSelected()) {
				res.add(item.getPath());
			}
		}

		if (mAppsAdapter != null) {
			for (ApplicationItem item : mAppsAdapter.getSelected()) {
				res.add(item.getApkPath());
			}
		}

		return res;
	}
}
