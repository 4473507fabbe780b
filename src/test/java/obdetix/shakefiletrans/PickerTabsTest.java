/*
 * Robolectric tests for the send screen's pickers. Each test builds files and media-store rows
 * with Phone and starts the activity through SendScreenCase. It then drives the grid or list with
 * the helpers here, checking rows, selection marks, sorting, search, opening and deleting. row
 * waits for layout before any tap or long-press, because the lists fill from background loaders.
 * tap, longPress, confirm and sort each end with an idle, so the app's response is on screen
 * before the next assertion. Selection is read back through DataManager's adapters and paths.
 */
package obdetix.shakefiletrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import obdetix.shakefiletrans.adapter.GalleryAdapter;
import obdetix.shakefiletrans.utils.DataManager;

/** Jobs 8 to 12: the Gallery, its detail view, and the Music, Apps and File tabs. */
@RunWith(RobolectricTestRunner.class)
public class PickerTabsTest extends SendScreenCase {
	/**
	 * Milliseconds in one day, used to date files into the timeline's groups.
	 */
	static final long DAY = 86400000L;

	/**
	 * Creates a 20-byte file and a matching media row. A name ending in .mp4 goes under the video
	 * URI, and any other name goes under the images URI.
	 */
	File photo(String path, long modified) throws Exception {
		File file = Phone.file(path, 20, modified);
		mMedia.add(path.endsWith(".mp4") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"_data", file.getAbsolutePath(), "_size", 20L);
		return file;
	}

	/** Waits for the list's rows to be laid out, then returns its row at position. */
	static View row(final AbsListView list, final int position) throws Exception {
		// Positions count laid-out children, so they match adapter positions only while the list
		// is scrolled to the top.
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() > position;
			}
		});
		return list.getChildAt(position);
	}

	static void tap(AbsListView list, int position) throws Exception {
		// Goes through the list's item-click path, the same one a real tap triggers, then idles so
		// the resulting view updates apply.
		list.performItemClick(row(list, position), position, position);
		Phone.idle();
	}

	/** Long-presses a row and picks an action by its label. */
	static void longPress(AbsListView list, int position, String action) throws Exception {
		row(list, position);
		// Calls the long-click listener directly, then clicks the entry in the latest dialog whose
		// text equals action. If no entry matches, nothing is clicked and the test goes on.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
		ListView actions = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.fileActionList);
		for (int i = 0; i < actions.getAdapter().getCount(); i++)
			if (action.equals(actions.getAdapter().getItem(i)))
				shadowOf(actions).performItemClick(i);
		Phone.idle();
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
	}

	/** Sort menu: a field, then for all but the gallery an order. */
	void sort(String field, String order) {
		// Opens the sort dialog from the options menu and clicks the field whose label matches.
		shadowOf(mActivity).clickMenuItem(R.id.itemSort);
		ListView fields = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.fileActionList);
		for (int i = 0; i < fields.getAdapter().getCount(); i++)
			if (field.equals(fields.getAdapter().getItem(i)))
				shadowOf(fields).performItemClick(i);
		if (order != null)
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(order.equals("Ascending") ? 0 : 1);
		Phone.idle();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Waits until both cells of the grid show the loading placeholder, or both show a picture. */
	static void waitForPlaceholders(final GridView grid, final boolean shown) throws Exception {
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Checks cells 0 and 1 only, so the grid needs at least two items. A cell counts
				// as a placeholder when its drawable was created from the loading_file resource.
				for (int i = 0; i < 2; i++)
					if ((shadowOf(((ImageView) row(grid, i).findViewById(R.id.imgQueue)).getDrawable())
							.getCreatedFromResId() == R.drawable.loading_file) != shown)
						return false;
				return true;
			}
		});
	}

	@Test
	public void galleryListsNewestFirstSelectsDeletesAndShowsTheTimeline() throws Exception {
		// new.jpg (now) and clip.mp4 (one minute earlier) fall under Today. older.jpg, three days
		// back, falls under This Week. These give the two timeline rows checked below.
		long now = System.currentTimeMillis();
		File older = photo("DCIM/older.jpg", now - 3 * DAY);
		photo("DCIM/new.jpg", now);
		photo("Movies/clip.mp4", now - 60000);
		// An image row whose path lies in the app's thumbnail folder. The grid count of 3 below
		// shows that such rows are left out.
		File thumbnail = new File(RuntimeEnvironment.getApplication().getFilesDir(), "thumbnail/x.jpg");
		thumbnail.getParentFile().mkdirs();
		thumbnail.createNewFile();
		mMedia.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", thumbnail.getAbsolutePath());
		start();
		waitForLists(0);
		GridView grid = (GridView) mActivity.findViewById(R.id.gridGallery);
		// The grid is newest first: new.jpg, then clip.mp4, then older.jpg. So row 1 carries the
		// video mark and row 0 does not.
		assertEquals(3, grid.getAdapter().getCount());
		assertTrue(DataManager.getGalleryAdapter().getItem(0).sdcardPath.endsWith("new.jpg"));
		assertEquals(View.VISIBLE, row(grid, 1).findViewById(R.id.videoMarkText).getVisibility());
		assertEquals(View.GONE, row(grid, 0).findViewById(R.id.videoMarkText).getVisibility());

		// the image loader shows the picture and caches its thumbnail
		final File cached = new File(RuntimeEnvironment.getApplication().getFilesDir(), "thumbnail/new.jpg.jpg");
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cached.exists();
			}
		});

		// Two taps on the same cell turn its mark on and then off.
		tap(grid, 0);
		assertEquals("[x]", text(row(grid, 0), R.id.selectionGalleryMark));
		tap(grid, 0);
		assertEquals("[ ]", text(row(grid, 0), R.id.selectionGalleryMark));

		sort("Timeline", null);
		ListView timeline = (ListView) mActivity.findViewById(R.id.listTimeline);
		assertEquals(View.VISIBLE, timeline.getVisibility());
		assertEquals("Today", text(row(timeline, 0), R.id.timelineTitle));
		// Today holds new.jpg and clip.mp4, and This Week holds only older.jpg. Opening This Week
		// therefore leaves one cell, and Back returns to the timeline.
		assertEquals("2 items", text(row(timeline, 0), R.id.timelineNumber));
		assertEquals("This Week", text(row(timeline, 1), R.id.timelineTitle));
		tap(timeline, 1);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(1, grid.getAdapter().getCount());
		mActivity.onBackPressed();
		assertEquals(View.VISIBLE, timeline.getVisibility());
		sort("All", null);
		assertEquals(3, grid.getAdapter().getCount());

		// Cell 2 is older.jpg. Deleting it removes the file, its media row and its cell; the image
		// rows go from 3 (counting the thumbnail row) to 2. Only Today is left in the timeline.
		longPress(grid, 2, "Delete");
		confirm();
		assertFalse(older.exists());
		assertEquals(2, mMedia.count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
		assertEquals(2, grid.getAdapter().getCount());
		sort("Timeline", null);
		assertEquals(1, timeline.getAdapter().getCount());

		// cells left with a placeholder while scrolling get their picture when it stops
		sort("All", null);
		waitForPlaceholders(grid, false);
		// With mScrollStopped cleared, the redraw fills the cells with the placeholder.
		// updateImage on the two holders then loads their pictures.
		DataManager.getGalleryAdapter().mScrollStopped = false;
		DataManager.getGalleryAdapter().notifyDataSetChanged();
		waitForPlaceholders(grid, true);
		DataManager.getGalleryAdapter().updateImage(new ArrayList<GalleryAdapter.ViewHolder>(
				Arrays.asList((GalleryAdapter.ViewHolder) row(grid, 0).getTag(), (GalleryAdapter.ViewHolder) row(grid, 1).getTag())));
		waitForPlaceholders(grid, false);
		// and a cell built in pick mode hides its mark once picking ends
		DataManager.getGalleryAdapter().setMultipleSelect(false);
		DataManager.getGalleryAdapter().notifyDataSetChanged();
		Phone.idle();
		assertEquals(View.GONE, row(grid, 0).findViewById(R.id.selectionGalleryMark).getVisibility());
	}

	@Test
	public void theListLoadersEndAndAnEmptyMusicScanOutlivesTheScreen() throws Exception {
		start();
		waitForLists(0);
		// Holding the store's row lock blocks the music query, so the activity is destroyed while
		// that scan still waits. Once the lock is released, both loader threads must end.
		synchronized (mMedia.mRows) {
			// the music scan waits for the media store until the screen is gone
			openTab("Music");
			mController.pause().stop().destroy();
		}
		// Polls until no live thread has a frame in either picker fragment class or its inner
		// classes.
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !Phone.threadRunning("obdetix.shakefiletrans.fragment.GalleryPickerFragment")
						&& !Phone.threadRunning("obdetix.shakefiletrans.fragment.MusicPickerFragment");
			}
		});
		Phone.idle();
	}

	@Test
	public void detailViewPagesTheSelectedItemsAndTheLongPressedOne() throws Exception {
		long now = System.currentTimeMillis();
		photo("DCIM/a.jpg", now);
		photo("DCIM/b.jpg", now - 1000);
		photo("DCIM/c.jpg", now - 2000);
		start();
		waitForLists(0);
		GridView grid = (GridView) mActivity.findViewById(R.id.gridGallery);
		// Two cells are selected and a third gets a long-press Open. The pager receives all three
		// items, and page 2 is c.jpg.
		tap(grid, 0);
		tap(grid, 1);
		longPress(grid, 2, "Open");
		Intent open = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(ViewGalleryDetailActivity.class.getName(), open.getComponent().getClassName());
		ViewGalleryDetailActivity detail = Robolectric.buildActivity(ViewGalleryDetailActivity.class, open).setup().get();
		ViewPager pager = (ViewPager) detail.findViewById(R.id.galleryPager);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		Phone.idle();
		// Returns the fragment the pager already made for position 2, whose view onCreateView
		// built.
		Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 2);
		assertTrue(page.getArguments().getString("PATH").endsWith("DCIM/c.jpg"));
		assertTrue(page.getView() instanceof ImageView);
	}

	@Test
	public void musicListsSongsSelectsOpensDeletesSortsAndSearches() throws Exception {
		// Three music rows and one row with is_music 0. waitForLists(3) shows that the non-music
		// row is left out.
		song("Alpha", "Cid", "Music/a.mp3");
		song("Beta", "Ann", "Music/b.mp3");
		// 2500000 bytes must show as 2.50MB, which means dividing by 1000000 with two decimals;
		// dividing by 1048576 would give 2.38.
		File gamma = Phone.file("Music/c.mp3", 2500000, System.currentTimeMillis());
		mMedia.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data", gamma.getAbsolutePath(), "title", "Gamma",
				"artist", "Bob", "is_music", 1);
		mMedia.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data", "/ringtone.ogg", "title", "Ring", "artist", "-",
				"is_music", 0);
		start();
		waitForLists(3);
		ListView songs = (ListView) mActivity.findViewById(R.id.listAudio);
		// Title ascending gives Alpha, Beta, Gamma, so row 2 is the 2.5 MB file.
		sort("Title", "Ascending");
		assertEquals("Alpha", text(row(songs, 0), R.id.audioTitle));
		assertEquals("Cid", text(row(songs, 0), R.id.audioArtist));
		assertEquals("2.50MB", text(row(songs, 2), R.id.musicSize));

		tap(songs, 0);
		assertEquals("[x]", text(row(songs, 0), R.id.selectionAudioMark));

		// Row 1 is Beta. Open starts a view intent typed audio/mpeg that carries the file's URI.
		longPress(songs, 1, "Open");
		Intent open = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("audio/mpeg", open.getType());
		assertTrue(open.getDataString().endsWith("Music/b.mp3"));

		// The artists are Cid, Ann and Bob, so descending order puts Cid first and Ann last. By
		// size, Gamma's 2500000 bytes beat the others' 10.
		sort("Artist", "Descending");
		assertEquals("Cid", text(row(songs, 0), R.id.audioArtist));
		assertEquals("Ann", text(row(songs, 2), R.id.audioArtist));
		sort("Size", "Descending");
		assertEquals("Gamma", text(row(songs, 0), R.id.audioTitle));

		// "ann" keeps only Beta, whose artist is Ann, so the match ignores case. onClose brings
		// back all three songs.
		mActivity.onQueryTextChange("ann");
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return DataManager.getAudioAdapter().getCount() == 1;
			}
		});
		assertEquals("Beta", text(row(songs, 0), R.id.audioTitle));
		mActivity.onClose();
		assertEquals(3, DataManager.getAudioAdapter().getCount());

		// deletes the selected song and the long-pressed one
		longPress(songs, 0, "Delete");
		confirm();
		assertFalse(gamma.exists());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Music/a.mp3").exists());
		assertEquals(1, DataManager.getAudioAdapter().getCount());
		assertEquals(2, mMedia.count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI));
		// Every cursor the store handed out for audio must be closed by this point.
		for (android.database.Cursor cursor : mMedia.mCursors.get(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI))
			assertTrue(cursor.isClosed());
		DataManager.getAudioAdapter().clearAll();
		assertEquals(0, songs.getAdapter().getCount());
	}

	/**
	 * Registers a package with a launcher activity and an apk of apkSize bytes, so the apps list
	 * can show a label and a size and has an apk path to send.
	 */
	void installApp(String packageName, String label, int apkSize) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir =
				Phone.file("app/" + packageName + ".apk", apkSize, 0).getAbsolutePath();
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).installPackage(info);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		shadowOf(pm).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(main, launcher);
	}

	@Test
	public void appsLoadBehindAWaitSelectSortSearchAndSendTheirApk() throws Exception {
		installApp("com.example.notes", "Notes", 3000);
		installApp("com.example.atlas", "Atlas", 1000);
		start();
		openTab("Application");
		// The Apps tab shows a wait dialog while loading and dismisses it when the load is done.
		final AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Loading applications", shadowOf(wait).getTitle());
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !wait.isShowing();
			}
		});
		ListView apps = (ListView) mActivity.findViewById(R.id.appListView);
		sort("Name", "Ascending");
		assertEquals("Atlas", text(row(apps, 0), R.id.appNameTxv));
		// Atlas's 1000-byte apk shows as 1KB.
		assertEquals("1KB", text(row(apps, 0), R.id.appSizeTxv));
		assertEquals("Notes", text(row(apps, 1), R.id.appNameTxv));
		sort("Size", "Descending");
		// Only the relative order of Notes (3000 bytes) and Atlas (1000 bytes) is checked; both
		// are found by label across all rows.
		int notes = -1, atlas = -1;
		for (int i = 0; i < apps.getAdapter().getCount(); i++) {
			String label = text(row(apps, i), R.id.appNameTxv);
			notes = label.equals("Notes") ? i : notes;
			atlas = label.equals("Atlas") ? i : atlas;
		}
		assertTrue(notes < atlas);

		tap(apps, notes);
		assertEquals("[x]", text(row(apps, notes), R.id.appSelectMark));
		// Selecting an app adds its apk path to DataManager's paths.
		assertTrue(DataManager.getPaths().get(0).endsWith("com.example.notes.apk"));
		longPress(apps, 0, "Unselect All");
		assertTrue(DataManager.getPaths().isEmpty());
		longPress(apps, 0, "Select All");
		assertEquals(apps.getAdapter().getCount(), DataManager.getPaths().size());

		mActivity.onQueryTextChange("atl");
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return DataManager.getData(DataManager.APP_DATA) != null
						&& ((android.widget.BaseAdapter) DataManager.getData(DataManager.APP_DATA)).getCount() == 1;
			}
		});
		assertEquals("Atlas", text(row(apps, 0), R.id.appNameTxv));
		mActivity.onClose();
		int loaded = apps.getAdapter().getCount();
		// Reloading keeps the same row count, so the rows do not double.
		DataManager.getAppsAdapter(mActivity).reload();
		assertEquals(loaded, apps.getAdapter().getCount());
	}

	@Test
	public void fileTabBrowsesFoldersSelectsOpensDeletesSortsAndSearches() throws Exception {
		// The files go under ShakeFileTransfer, which is the folder the File tab opens first.
		Phone.file("ShakeFileTransfer/notes.txt", 2000, 0);
		Phone.file("ShakeFileTransfer/tune.mp3", 5000, 0);
		Phone.file("ShakeFileTransfer/pics/p.jpg", 10, 0);
		start();
		openTab("Other");
		ListView files = (ListView) mActivity.findViewById(R.id.listFile);
		TextView folder = (TextView) mActivity.findViewById(R.id.currentFolderName);
		assertTrue(folder.getText().toString().endsWith("ShakeFileTransfer"));
		sort("Name", "Descending");
		// In descending name order the ".." row stays first. Next come pics, marked DIR, and
		// tune.mp3, marked MUSIC, whose 5000 bytes show as 5KB.
		assertEquals("..", text(row(files, 0), R.id.filenameTxt));
		assertEquals("pics", text(row(files, 1), R.id.filenameTxt));
		assertEquals("DIR", text(row(files, 1), R.id.fileMark));
		assertEquals("tune.mp3", text(row(files, 2), R.id.filenameTxt));
		assertEquals("MUSIC", text(row(files, 2), R.id.fileMark));
		assertEquals("5KB", text(row(files, 2), R.id.fileSize));
		// Ascending size puts notes.txt at row 2, after ".." and pics. Row 3 is then tune.mp3,
		// which Open starts as audio/mpeg.
		sort("Size", "Ascending");
		assertEquals("notes.txt", text(row(files, 2), R.id.filenameTxt));

		tap(files, 2);
		assertEquals("[x]", text(row(files, 2), R.id.selectionMark));
		longPress(files, 3, "Open");
		assertEquals("audio/mpeg", shadowOf(mActivity).getNextStartedActivity().getType());

		// "tun" narrows the browser to the one matching file, and onClose restores the full
		// listing.
		mActivity.onQueryTextChange("tun");
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return DataManager.getFileBrowser().getCount() == 1;
			}
		});
		mActivity.onClose();

		// Row 1 is the pics folder, and tapping it enters the folder instead of selecting it.
		tap(files, 1);
		assertTrue(folder.getText().toString().endsWith("ShakeFileTransfer/pics"));
		assertEquals("..", text(row(files, 0), R.id.filenameTxt));
		assertEquals("p.jpg", text(row(files, 1), R.id.filenameTxt));
		assertEquals("IMG", text(row(files, 1), R.id.fileMark));
		longPress(files, 1, "Delete");
		confirm();
		assertFalse(new File(Environment.getExternalStorageDirectory(), "ShakeFileTransfer/pics/p.jpg").exists());
		tap(files, 0);
		assertTrue(folder.getText().toString().endsWith("ShakeFileTransfer"));
		// Back in the parent folder there are four rows: "..", pics, notes.txt and tune.mp3. So
		// the emptied pics folder stays.
		assertEquals(4, files.getAdapter().getCount());
	}

	@Test
	public void selectAllOnTheFileTabLeavesTheFolders() throws Exception {
		File notes = Phone.file("ShakeFileTransfer/notes.txt", 20, 0);
		Phone.file("ShakeFileTransfer/pics/p.jpg", 10, 0);
		start();
		openTab("Other");
		// Waits for row 2 so the listing is loaded before Select All.
		row((ListView) mActivity.findViewById(R.id.listFile), 2);
		mActivity.findViewById(R.id.btnGallerySelectAll).performClick();
		// Only notes.txt is picked; the pics folder and the ".." row are not.
		assertEquals(Arrays.asList(notes.getAbsolutePath()), DataManager.getPaths());
	}
}
