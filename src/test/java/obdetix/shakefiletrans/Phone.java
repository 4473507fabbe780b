/*
 * Test helpers for the device side. An in-memory content provider, registered under the "media"
 * authority, holds rows per URI and records every cursor it returns. Storage is marked mounted and
 * filled with files of known bytes, and static fields of app classes are reset between tests.
 * mountStorageWithMediaStore must run before a test starts the app, because it clears those
 * statics and registers the store the app will query. idle and waitFor drive the main looper so
 * that work posted by background threads runs, and frame builds the byte layout the transfer code
 * reads.
 */
package obdetix.shakefiletrans;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What the phone supplies to the tests: mounted storage with files on it, a media store that
 * answers the app's queries, and waiting for the app's own threads.
 */
public class Phone {

	/** The media store: rows by content URI, queried with any projection, deleted by "_data=?". */
	public static class MediaStore extends ContentProvider {
		/**
		 * Rows are keyed by content URI, and each row maps column names to values. Every access
		 * locks this map, so a test that holds the lock stalls any query.
		 */
		final Map<Uri, List<Map<String, Object>>> mRows = new HashMap<Uri, List<Map<String, Object>>>();
		/** The cursors handed out, by the URI they answer. */
		public final Map<Uri, List<Cursor>> mCursors = new HashMap<Uri, List<Cursor>>();

		/**
		 * Takes alternating column names and values. For example, add(uri, "_data", "/x.jpg",
		 * "_size", 20L) gives a row with two columns; an odd count throws on the missing last
		 * value.
		 */
		public void add(Uri uri, Object... columnsAndValues) {
			Map<String, Object> row = new HashMap<String, Object>();
			for (int i = 0; i < columnsAndValues.length; i += 2)
				row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
			synchronized (mRows) {
				if (!mRows.containsKey(uri))
					mRows.put(uri, new ArrayList<Map<String, Object>>());
				mRows.get(uri).add(row);
			}
		}

		public int count(Uri uri) {
			synchronized (mRows) {
				return mRows.containsKey(uri) ? mRows.get(uri).size() : 0;
			}
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor's columns are exactly the requested projection, and a column the row
			// lacks comes back null. Selection, args and order are ignored, so every row under the
			// URI is returned.
			MatrixCursor cursor = new MatrixCursor(projection);
			synchronized (mRows) {
				if (mRows.containsKey(uri))
					for (Map<String, Object> row : mRows.get(uri)) {
						Object[] values = new Object[projection.length];
						for (int i = 0; i < projection.length; i++)
							values[i] = row.get(projection[i]);
						cursor.addRow(values);
					}
				// Each cursor is kept so a test can later check that the app closed it.
				if (!mCursors.containsKey(uri))
					mCursors.put(uri, new ArrayList<Cursor>());
				mCursors.get(uri).add(cursor);
			}
			return cursor;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			int deleted = 0;
			synchronized (mRows) {
				if (mRows.containsKey(uri))
					for (Iterator<Map<String, Object>> it = mRows.get(uri).iterator(); it.hasNext();)
						if (args[0].equals(it.next().get("_data"))) {
							it.remove();
							deleted++;
						}
			}
			return deleted;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Each test is a new run of the app: the static state an earlier test left in the app's
	 * classes (which Robolectric loads once) goes, as it would with a new process.
	 */
	public static void newProcess() throws Exception {
		// Each pair names a class and one of its static fields, which is set to null by
		// reflection. A renamed class or field makes forName or getDeclaredField throw, so the
		// test setup fails.
		String[][] statics = { { "obdetix.shakefiletrans.bluetooth.BluetoothUtils", "mBtAdapter" },
				{ "obdetix.shakefiletrans.utils.DataManager", "sTimelineAdapter" },
				{ "obdetix.shakefiletrans.utils.DataManager", "sGalleryAdapter" },
				{ "obdetix.shakefiletrans.utils.DataManager", "sAudioAdapter" },
				{ "obdetix.shakefiletrans.utils.DataManager", "sFileBrowserAdapter" },
				{ "obdetix.shakefiletrans.utils.DataManager", "mAppsAdapter" },
				{ "obdetix.shakefiletrans.ObdeTixSendActivity", "mBluetootConnectionManager" } };
		for (String[] field : statics) {
			Field f = Class.forName(field[0]).getDeclaredField(field[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	public static MediaStore mountStorageWithMediaStore() throws Exception {
		newProcess();
		// Marks storage as mounted and creates its directory so that files can be made under it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
		MediaStore store = new MediaStore();
		// The MediaStore content URIs use the "media" authority, so the app's queries and deletes
		// on them land in this store.
		ShadowContentResolver.registerProviderInternal("media", store);
		return store;
	}

	/** A file of size bytes (0, 1, 2 ...) under external storage, last modified at the given time. */
	public static File file(String path, int size, long modified) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// write(int) keeps the low eight bits, so the content runs 0..255 and then repeats; tests
		// compare these bytes when they read them back.
		for (int i = 0; i < size; i++)
			out.write(i);
		out.close();
		// The time is set after closing, because writing the file would update its modification
		// time again.
		file.setLastModified(modified);
		return file;
	}

	public static void idle() {
		// Runs the tasks already posted to the main looper, including those that background
		// threads posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for up to 15 s of the app's own threads. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is wall-clock time, 15000 ms from now. Between polls the loop sleeps 10 ms
		// so that background threads can progress.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.call())
				return;
			// Fails the test once the deadline has passed. The condition is always checked once
			// more after each idle, before this assertion.
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Whether a live thread is running code of the given class or its inner classes. */
	public static boolean threadRunning(String className) {
		// Walks every frame of every live thread. Matching is by prefix, so "Foo" also matches
		// "Foo$1" and any other class whose name begins with "Foo".
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().startsWith(className))
					return true;
		return false;
	}

	/** A frame as the sender writes it: name length, name, then size and content (none for "finished"). */
	public static byte[] frame(String name, byte[] content) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The length is the name's char count, and writeBytes keeps one low byte per char. For
		// example, "b.jpg" gives the int 5 and five bytes, then an 8-byte length and the content.
		out.writeInt(name.length());
		out.writeBytes(name);
		// A null content writes only the length and the name; this is how the tests send the
		// "finished" frame.
		if (content != null) {
			out.writeLong(content.length);
			out.write(content);
		}
		return bytes.toByteArray();
	}
}
