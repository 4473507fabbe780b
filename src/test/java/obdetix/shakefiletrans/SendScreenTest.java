/*
 * Robolectric tests of the send screen's Bluetooth flow, built on SendScreenCase. Each test
 * configures the adapter, storage or media store, starts the activity, and drives it through
 * activity results, broadcasts, menu clicks and the shadowed socket streams. Sending is checked by
 * reading the socket's output sink frame by frame. Receiving is checked by feeding frames built
 * with Phone.frame into the socket's input. The connection manager and other statics are asserted
 * directly, which works because Phone.newProcess clears them before each test.
 */
package obdetix.shakefiletrans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import obdetix.shakefiletrans.adapter.AudioAdapter;
import obdetix.shakefiletrans.adapter.FileAdapter;
import obdetix.shakefiletrans.bluetooth.BluetoothUtils;
import obdetix.shakefiletrans.utils.DataManager;

/** Jobs 6, 7 and 13 to 18: the send screen, its connections, sending, receiving and quitting. */
@RunWith(RobolectricTestRunner.class)
public class SendScreenTest extends SendScreenCase {
	@Test
	public void startAsksForBluetoothThenDiscoverabilityThenListsDevices() throws Exception {
		// With Bluetooth off and the adapter only connectable, start must first ask to enable
		// Bluetooth and then, once it is enabled, ask to become discoverable.
		shadowOf(mAdapter).setEnabled(false);
		shadowOf(mAdapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
		start();
		View[] tabs = { mActivity.mGalleryTabItem, mActivity.mMusicTabItem, mActivity.mApplicationTabItem, mActivity.mFileTabItem };
		String[] titles = { "Gallery", "Music", "Apps", "File" };
		for (int i = 0; i < tabs.length; i++) {
			assertEquals(titles[i], ((TextView) tabs[i].findViewById(R.id.tabTitle)).getText());
			// Each tab shows its title and a non-empty mark, and none shows a download badge yet.
			assertTrue(((TextView) tabs[i].findViewById(R.id.tabMark)).getText().length() > 0);
			assertEquals(View.GONE, tabs[i].findViewById(R.id.downloadIndicator).getVisibility());
		}
		assertEquals(View.VISIBLE, mActivity.mGalleryTabItem.findViewById(R.id.tabFooter).getVisibility());
		// Send stays disabled until a connection exists.
		assertFalse(send().isEnabled());

		Intent enable = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(mAdapter).setEnabled(true);
		// Enabling Bluetooth must start the server before the discoverable request. Cancelling
		// that request still opens the device list.
		shadowOf(mActivity).receiveResult(enable, Activity.RESULT_OK, null);
		assertTrue(ObdeTixSendActivity.mBluetootConnectionManager.isServerStarted());
		Intent discoverable = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
		shadowOf(mActivity).receiveResult(discoverable, Activity.RESULT_CANCELED, null);
		Dialog list = ShadowDialog.getLatestDialog();
		assertTrue(list.isShowing());
		assertEquals("My phone", ((TextView) list.findViewById(R.id.myDeviceNameTxt)).getText());
	}

	@Test
	public void startWithoutStorageWarns() throws Exception {
		// With storage removed before start, the app shows an alert titled Warning.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		start();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Warning", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void deviceListFindsEachPhoneOnceAndConnects() throws Exception {
		start();
		Dialog list = ShadowDialog.getLatestDialog();
		assertTrue(mAdapter.isDiscovering());
		BluetoothDevice peer = BluetoothUtils.getDevice("00:11:22:33:44:55");
		shadowOf(peer).setName("Peer");
		Intent found = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, peer);
		// Sending the same found broadcast twice still yields a single row.
		mActivity.sendBroadcast(found);
		mActivity.sendBroadcast(found);
		Phone.idle();
		ListView devices = (ListView) list.findViewById(R.id.listPairedDevices);
		assertEquals(1, devices.getAdapter().getCount());

		// Discover stays off while this phone is discoverable, and comes back when it no longer is
		Button discover = (Button) list.findViewById(R.id.discoverDeviceBtn);
		// Discover is disabled while the adapter is connectable-discoverable, as setUp left it. It
		// becomes enabled when the scan mode drops to connectable.
		assertFalse(discover.isEnabled());
		mActivity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE));
		Phone.idle();
		assertTrue(discover.isEnabled());

		// Tapping the peer shows a connecting alert. A working connection enables Send, shows a
		// toast with the peer's name, and closes both dialogs.
		shadowOf(devices).performItemClick(0);
		assertEquals("Trying to connect to device", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return send().isEnabled();
			}
		});
		assertEquals("Connected to device Peer", ShadowToast.getTextOfLatestToast());
		assertFalse(list.isShowing());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void failedAndIncomingConnectionsAreTold() throws Exception {
		start();
		Dialog list = ShadowDialog.getLatestDialog();
		list.findViewById(R.id.cancelBtn).performClick();
		assertFalse(list.isShowing());
		assertFalse(mAdapter.isDiscovering());
		// With Bluetooth disabled, choosing a device ends in a Connection failed toast, and Send
		// stays off.
		shadowOf(mAdapter).setEnabled(false);
		mActivity.mListDeviceListener.onDeviceChoosen("00:11:22:33:44:66");
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Connection failed".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(send().isEnabled());

		shadowOf(mAdapter).setEnabled(true);
		// An incoming connection shows a toast with the peer's name and enables Send.
		incomingConnection();
		assertEquals("The device Peer connected to your phone", ShadowToast.getTextOfLatestToast());
		assertTrue(send().isEnabled());
	}

	@Test
	public void selectAllButtonsActOnTheCurrentTab() throws Exception {
		song("Alpha", "Ann", "Music/a.mp3");
		song("Beta", "Bob", "Music/b.mp3");
		start();
		// waitForLists(2) leaves the Music tab open, so Select All and Unselect All act on the two
		// songs.
		waitForLists(2);
		mActivity.findViewById(R.id.btnGallerySelectAll).performClick();
		assertEquals(2, DataManager.getAudioAdapter().getSelectedItems().size());
		mActivity.findViewById(R.id.btnGalleryUnSelectAll).performClick();
		assertEquals(0, DataManager.getAudioAdapter().getSelectedItems().size());
	}

	@Test
	public void sendWritesTheFramesShowsProgressAndClearsTheSelection() throws Exception {
		File photo = Phone.file("DCIM/b.jpg", 5000, System.currentTimeMillis());
		mMedia.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", photo.getAbsolutePath(), "_size", 5000L);
		start();
		waitForLists(0);
		BluetoothSocket socket = incomingConnection();
		final GridView grid = (GridView) mActivity.findViewById(R.id.gridGallery);
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getChildCount() == 1;
			}
		});
		// Selects the single photo and sends it; the alert that appears is the sending dialog.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		send().performClick();
		final AlertDialog sending = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(sending.isShowing());

		// Reads what the app wrote: a 4-byte name length and the name, then an 8-byte length and
		// the 5000 content bytes, then a frame holding only the name "finished".
		DataInputStream in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		byte[] name = new byte[in.readInt()];
		in.readFully(name);
		assertEquals("b.jpg", new String(name));
		byte[] content = new byte[(int) in.readLong()];
		in.readFully(content);
		assertArrayEquals(Files.readAllBytes(photo.toPath()), content);
		byte[] last = new byte[in.readInt()];
		in.readFully(last);
		assertEquals("finished", new String(last));

		// When the send is done the dialog closes but keeps its last text: file 1 of 1, 100%, and
		// 5000 of 5000 bytes shown as 5KB/5KB. The selected paths are cleared.
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !sending.isShowing();
			}
		});
		assertEquals("Sending file:1/1\nName :b.jpg", ((TextView) sending.findViewById(android.R.id.message)).getText());
		assertEquals("100%", ((TextView) sending.findViewById(R.id.sendingPercentTxv)).getText());
		assertEquals("5KB/5KB", ((TextView) sending.findViewById(R.id.sendingSizeTxv)).getText());
		assertTrue(DataManager.getPaths().isEmpty());
	}

	@Test
	public void receivedFilesGetAFreeNameAndJoinTheLists() throws Exception {
		// b.jpg already exists in the receive folder, so an incoming b.jpg must be saved as
		// b_1.jpg.
		Phone.file("ShakeFileTransfer/b.jpg", 3, System.currentTimeMillis());
		Phone.file("ShakeFileTransfer/z.txt", 3, System.currentTimeMillis());
		start();
		waitForLists(0);
		BluetoothSocket socket = incomingConnection();
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		// Two frames with content, a 4-byte photo and then a 10-byte song, are fed to the socket's
		// input in one write.
		frames.write(Phone.frame("b.jpg", new byte[] { 1, 2, 3, 4 }));
		frames.write(Phone.frame("song.mp3", new byte[10]));
		shadowOf(socket).getInputStreamFeeder().write(frames.toByteArray());
		final TextView musicBadge = (TextView) mActivity.mMusicTabItem.findViewById(R.id.downloadIndicator);
		// The Music badge reaching 1 means the second file has arrived. By then the photo has
		// reached the gallery and raised its badge too.
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(musicBadge.getText());
			}
		});
		File folder = new File(Environment.getExternalStorageDirectory(), "ShakeFileTransfer");
		File photo = new File(folder, "b_1.jpg");
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Files.readAllBytes(photo.toPath()));
		assertEquals(photo.getAbsolutePath(), DataManager.getGalleryAdapter().getItem(0).sdcardPath);
		assertEquals("song.mp3", ((AudioAdapter.AudioItem) DataManager.getAudioAdapter().getItem(0)).mTitle);
		assertEquals("1", ((TextView) mActivity.mGalleryTabItem.findViewById(R.id.downloadIndicator)).getText());
		// The progress area keeps showing the last file until a finished frame arrives.
		assertEquals("Receiving file: song.mp3", ((TextView) mActivity.findViewById(R.id.downloadFilenamTxt)).getText());
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.downloadProgresContainer).getVisibility());
		List<String> listed = new ArrayList<String>();
		FileAdapter files = DataManager.getFileBrowser();
		for (int i = 0; i < files.getCount(); i++)
			listed.add(((FileAdapter.FileWrapper) files.getItem(i)).getDisplayName());
		// Entries 0 to 2 are checked in order: "..", then the two received files with the song
		// first. The remaining entries are compared after sorting.
		assertEquals(Arrays.asList("..", "song.mp3", "b_1.jpg", "b.jpg", "z.txt"), sortedAfterFirstThree(listed));
		boolean scanned = false;
		// A media-scanner broadcast must name the saved photo's path.
		for (Intent broadcast : shadowOf(mActivity.getApplication()).getBroadcastIntents())
			scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(broadcast.getAction())
					&& photo.getAbsolutePath().equals(broadcast.getData().getPath());
		assertTrue(scanned);

		// A finished frame hides the progress area.
		shadowOf(socket).getInputStreamFeeder().write(Phone.frame("finished", null));
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mActivity.findViewById(R.id.downloadProgresContainer).getVisibility() == View.GONE;
			}
		});
	}

	/** The folder's own files come in the order the file system lists them. */
	static List<String> sortedAfterFirstThree(List<String> names) {
		// Sorts in place only the view from index 3 onward, so the first three keep their order;
		// the list passed in is changed and then returned.
		Collections.sort(names.subList(3, names.size()));
		return names;
	}

	@Test
	public void lostConnectionAsksToQuitAndStopsTheManager() throws Exception {
		start();
		// The frame is written by a thread that then ends. A piped stream whose writer thread has
		// died fails the reader's next read once the buffer is empty, so the app sees the link end
		// after reading the frame.
		final PipedOutputStream peer = shadowOf(incomingConnection()).getInputStreamFeeder();
		// the other phone sends its last frame and goes away
		Thread leaving = new Thread() {
			public void run() {
				try {
					peer.write(Phone.frame("finished", null));
				} catch (Exception e) {
				}
			}
		};
		leaving.start();
		leaving.join();
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Connection lost".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(send().isEnabled());
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(quit.isShowing());
		assertTrue(shadowOf(quit).getMessage().toString().contains("Would you like to quit the application?"));
		assertFalse(ObdeTixSendActivity.mBluetootConnectionManager.isServerStarted());
	}

	@Test
	public void menuRatesImportsScansSortsAndSearches() throws Exception {
		song("Alpha", "Ann", "Music/a.mp3");
		song("Beta", "Bob", "Music/b.mp3");
		start();
		waitForLists(2);

		// Rate starts a view intent for the app's package page.
		shadowOf(mActivity).clickMenuItem(R.id.itemRate);
		Intent rate = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertTrue(rate.getDataString().endsWith("details?id=obdetix.shakefiletrans"));

		// A third song added after start appears only after Import, which shows a wait dialog
		// while it reloads.
		song("Gamma", "Gus", "Music/c.mp3");
		shadowOf(mActivity).clickMenuItem(R.id.itemImportItem);
		final AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(wait.isShowing());
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !wait.isShowing();
			}
		});
		assertEquals(3, DataManager.getAudioAdapter().getCount());

		// When the adapter is not discoverable and no connection exists, Scan asks to become
		// discoverable. Once connected, Scan only shows a toast saying a connection exists.
		shadowOf(mAdapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
		shadowOf(mActivity).clickMenuItem(R.id.itemScan);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(mActivity).getNextStartedActivityForResult().intent.getAction());
		incomingConnection();
		shadowOf(mActivity).clickMenuItem(R.id.itemScan);
		assertEquals("Connection has been established", ShadowToast.getTextOfLatestToast());

		shadowOf(mActivity).clickMenuItem(R.id.itemSort);
		ListView fields = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.fileActionList);
		// On the Music tab the sort fields begin with Title and have Size third.
		assertEquals("Title", fields.getAdapter().getItem(0));
		assertEquals("Size", fields.getAdapter().getItem(2));

		// Builds the options menu into a RoboMenu to reach the SearchView. "ALP" finds Alpha
		// regardless of case, and clearing and collapsing the view brings back all three songs.
		RoboMenu menu = new RoboMenu(mActivity);
		mActivity.onCreateOptionsMenu(menu);
		SearchView search = (SearchView) menu.findItem(R.id.itemSearch).getActionView();
		search.setIconified(false);
		search.setQuery("ALP", false);
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return DataManager.getAudioAdapter().getCount() == 1;
			}
		});
		search.setQuery("", false);
		search.setIconified(true);
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return DataManager.getAudioAdapter().getCount() == 3;
			}
		});
	}

	@Test
	public void quittingStopsTheConnectionsClearsTheListsAndTurnsBluetoothOff() throws Exception {
		start();
		// Back asks for confirmation. Accepting finishes the activity, and destroying it nulls the
		// connection manager, drops the audio data and disables Bluetooth.
		mActivity.onBackPressed();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to quit ShakeFileTrans?", shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertTrue(mActivity.isFinishing());
		mController.pause().stop().destroy();
		assertNull(ObdeTixSendActivity.mBluetootConnectionManager);
		assertNull(DataManager.getData(DataManager.AUDIO_DATA));
		assertFalse(mAdapter.isEnabled());
	}

	@Test
	public void cancellingASendLocksSendForTenSeconds() throws Exception {
		File photo = Phone.file("DCIM/big.jpg", 50000, System.currentTimeMillis());
		mMedia.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", photo.getAbsolutePath());
		start();
		waitForLists(0);
		incomingConnection();
		// Select All then Send starts sending the one photo, and the alert's negative button
		// cancels it.
		mActivity.findViewById(R.id.btnGallerySelectAll).performClick();
		send().performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Phone.idle();
		assertEquals("Cancel sending files. Please wait 10secs for connection.", ShadowToast.getTextOfLatestToast());
		assertFalse(send().isEnabled());
		// Advances the main looper's clock by ten seconds, which runs the delayed re-enabling of
		// Send.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(send().isEnabled());
	}
}
