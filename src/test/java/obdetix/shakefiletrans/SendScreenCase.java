/*
 * Base class for the send-screen tests. setUp runs before each test and prepares storage, the
 * media store and an enabled, discoverable Bluetooth adapter named "My phone". Tests then add
 * their files and call start, and tearDown destroys the activity when the test did not. The
 * helpers open tabs, wait for the lists to load, and hand a peer socket straight to the app's
 * connection manager.
 */
package obdetix.shakefiletrans;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import obdetix.shakefiletrans.bluetooth.BluetoothUtils;
import obdetix.shakefiletrans.utils.DataManager;

/** The send screen started as Android starts it, on a phone whose Bluetooth is on. */
public abstract class SendScreenCase {
	Phone.MediaStore mMedia;
	BluetoothAdapter mAdapter;
	ActivityController<ObdeTixSendActivity> mController;
	ObdeTixSendActivity mActivity;

	@Before
	public void setUp() throws Exception {
		// This call comes first because it clears the app's statics and registers the store before
		// any activity can query it.
		mMedia = Phone.mountStorageWithMediaStore();
		mAdapter = BluetoothUtils.getAdapter();
		shadowOf(mAdapter).setEnabled(true);
		mAdapter.setName("My phone");
		shadowOf(mAdapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
	}

	@After
	public void tearDown() {
		// Skips tests that never started the activity or that destroyed it themselves.
		if (mController != null && !mActivity.isDestroyed())
			mController.pause().stop().destroy();
	}

	void start() throws Exception {
		mController = Robolectric.buildActivity(ObdeTixSendActivity.class).setup();
		mActivity = mController.get();
		Phone.idle();
	}

	Button send() {
		return (Button) mActivity.findViewById(R.id.btnGalleryOk);
	}

	/** A phone that connects to this one's server: the accept thread hands its socket on. */
	BluetoothSocket incomingConnection() throws Exception {
		BluetoothDevice peer = BluetoothUtils.getDevice("00:11:22:33:44:55");
		shadowOf(peer).setName("Peer");
		// The socket is created by reflection on the shadowed device. It then goes straight to the
		// connection manager's connected method instead of through an accept.
		BluetoothSocket socket = (BluetoothSocket) peer.getClass().getMethod("createInsecureRfcommSocket", int.class)
				.invoke(peer, 29);
		ObdeTixSendActivity.mBluetootConnectionManager.connected(socket, peer, false);
		Phone.idle();
		return socket;
	}

	void song(String title, String artist, String path) throws Exception {
		File file = Phone.file(path, 10, System.currentTimeMillis());
		mMedia.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data", file.getAbsolutePath(), "title", title,
				"artist", artist, "is_music", 1, "date_added", 1L);
	}

	void openTab(String tag) {
		mActivity.mTabHost.setCurrentTabByTag(tag);
		Phone.idle();
	}

	void waitForLists(final int songs) throws Exception {
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits first for the gallery's loading view to go. The Music tab is opened only
				// when songs are expected, and the audio count must then equal songs exactly.
				return mActivity.findViewById(R.id.loadingGallery).getVisibility() == View.GONE;
			}
		});
		if (songs > 0)
			openTab("Music");
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return DataManager.getAudioAdapter().getCount() == songs;
			}
		});
	}
}
