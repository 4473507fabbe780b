/*
 * Connects BluetoothConnectionManager to a shadow RFCOMM socket and drives its receive and send
 * paths with byte frames, watching the results in the app's external folder and in handler
 * messages. A frame is a name length as int, the name bytes, a content length as long and the
 * content, as drainFrames reads them; a frame named "finished" ends a batch. Every message the
 * manager posts is copied into mMessages and waitForMessage polls that list, so tests wait on
 * message codes rather than fixed sleeps. Helpers that send clear the list first so a wait cannot
 * be met by a message from an earlier batch.
 */
package obdetix.shakefiletrans.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import obdetix.shakefiletrans.Phone;
import obdetix.shakefiletrans.utils.ObdeTixUtils;

/** The frame rules of sending and receiving over one connection. */
@RunWith(RobolectricTestRunner.class)
public class TransferRulesTest {
	Application mApp;
	/**
	 * Messages are copied with Message.obtain because the looper recycles each one after
	 * handleMessage returns.
	 */
	final List<Message> mMessages = new ArrayList<Message>();
	BluetoothConnectionManager mManager;
	BluetoothSocket mSocket;
	File mFolder;

	@Before
	public void setUp() throws Exception {
		Phone.mountStorageWithMediaStore();
		mApp = RuntimeEnvironment.getApplication();
		// The adapter is enabled before the manager is built, as setUp runs in this order for
		// every test.
		shadowOf(BluetoothUtils.getAdapter()).setEnabled(true);
		mFolder = new File(ObdeTixUtils.getAppExternalDirectory());
		mFolder.mkdirs();
		mManager = new BluetoothConnectionManager(mApp, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				mMessages.add(Message.obtain(msg));
			}
		});
		BluetoothDevice peer = BluetoothUtils.getDevice("00:11:22:33:44:55");
		// The socket is made by reflection on the device; its shadow supplies the input feeder and
		// output sink the tests write to and read from.
		mSocket = (BluetoothSocket) peer.getClass().getMethod("createInsecureRfcommSocket", int.class).invoke(peer, 29);
		mManager.connected(mSocket, peer, false);
	}

	/**
	 * Matches any message with the code anywhere in the list, so an earlier one counts unless the
	 * list was cleared.
	 */
	void waitForMessage(final int what) throws Exception {
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Message message : mMessages)
					if (message.what == what)
						return true;
				return false;
			}
		});
	}

	/** Feeds the frames, then "finished", as the other phone sends a batch, and waits for its end. */
	void receive(byte[]... frames) throws Exception {
		for (byte[] frame : frames)
			shadowOf(mSocket).getInputStreamFeeder().write(frame);
		// With no frames given, receive() sends only "finished" and waits for the batch to end.
		shadowOf(mSocket).getInputStreamFeeder().write(Phone.frame("finished", null));
		waitForMessage(BluetoothConnectionManager.MESSAGE_FINISHED_RECEIVE);
	}

	/** The names of the files reported as received, in order. */
	List<String> receivedNames() {
		List<String> names = new ArrayList<String>();
		for (Message message : mMessages)
			if (message.what == BluetoothConnectionManager.MESSAGE_RECEIVED_FILE)
				names.add(new File(message.getData().getString(BluetoothConnectionManager.MESSAGE_KEY)).getName());
		return names;
	}

	@Test
	public void receivedNamesStayInTheFolderTakeAFreeNameAndFinishedEndsTheBatch() throws Exception {
		Phone.file("ShakeFileTransfer/a.txt", 1, 0);
		Phone.file("ShakeFileTransfer/a_1.txt", 1, 0);
		// "../../up.txt" must land as up.txt inside the folder and not two levels up; ".." becomes
		// "__"; a.txt and a_1.txt exist, so the next free name is a_2.txt and the old a.txt keeps
		// its one byte.
		receive(Phone.frame("../../up.txt", new byte[3]), Phone.frame("..", new byte[2]), Phone.frame("a.txt", new byte[4]));
		assertEquals(3, new File(mFolder, "up.txt").length());
		assertFalse(new File(mFolder.getParentFile().getParentFile(), "up.txt").exists());
		assertEquals(2, new File(mFolder, "__").length());
		assertEquals(4, new File(mFolder, "a_2.txt").length());
		assertEquals(1, new File(mFolder, "a.txt").length());
	}

	@Test
	public void aSecondNameWithNoDotTakesAFreeNameAndLaterFilesStillArrive() throws Exception {
		// A name without a dot gets the counter at the end: the second README is README_1, and the
		// file after it still arrives.
		receive(Phone.frame("README", new byte[3]), Phone.frame("README", new byte[4]), Phone.frame("after.txt", new byte[5]));
		assertEquals(3, new File(mFolder, "README").length());
		assertEquals(4, new File(mFolder, "README_1").length());
		assertEquals(5, new File(mFolder, "after.txt").length());
	}

	@Test
	public void framesSplitAcrossReadsArriveAndTheStreamsEndLosesTheConnection() throws Exception {
		byte[] frame = Phone.frame("split.txt", new byte[6]);
		// cut inside the name length, the name and the size
		for (int[] piece : new int[][] { { 0, 2 }, { 2, 7 }, { 7, 17 }, { 17, frame.length } }) {
			shadowOf(mSocket).getInputStreamFeeder().write(Arrays.copyOfRange(frame, piece[0], piece[1]));
			Thread.sleep(200);
		}
		receive();
		assertEquals(6, new File(mFolder, "split.txt").length());
		// Closing the feeder ends the input stream, which the manager must report as a lost
		// connection.
		shadowOf(mSocket).getInputStreamFeeder().close();
		waitForMessage(BluetoothConnectionManager.MESSAGE_CONNECTION_LOST);
	}

	@Test
	public void aFileThatCantBeWrittenIsCanceledNotReceived() throws Exception {
		// no file system here holds a name this long
		String tooLong = new String(new char[300]).replace('\0', 'x') + ".txt";
		receive(Phone.frame("a.txt", new byte[3]), Phone.frame(tooLong, new byte[4]), Phone.frame("b.txt", new byte[5]));
		assertEquals(Arrays.asList("a.txt", "b.txt"), receivedNames());
		waitForMessage(BluetoothConnectionManager.MESSAGE_CANCEL_RECEIVE_FILE);
		assertEquals(5, new File(mFolder, "b.txt").length());
	}

	@Test
	public void receivedMediaIsRecordedBeforeAnyListIsOpen() throws Exception {
		// All three are reported in order with no gallery or list open, and the audio file's
		// content is written.
		receive(Phone.frame("b.jpg", new byte[3]), Phone.frame("c.mp3", new byte[4]), Phone.frame("d.txt", new byte[5]));
		assertEquals(Arrays.asList("b.jpg", "c.mp3", "d.txt"), receivedNames());
		assertEquals(4, new File(mFolder, "c.mp3").length());
	}

	@Test
	public void aTransferThatStallsTenSecondsIsDroppedButNotTheFileBeforeIt() throws Exception {
		// a whole file, then only the next name's length
		shadowOf(mSocket).getInputStreamFeeder().write(Phone.frame("a.txt", new byte[3]));
		// Four bytes read as a name length of 5 with no name after it; the stall cancels the
		// transfer but a.txt keeps its 3 bytes.
		shadowOf(mSocket).getInputStreamFeeder().write(new byte[] { 0, 0, 0, 5 });
		waitForMessage(BluetoothConnectionManager.MESSAGE_CANCEL_RECEIVE_FILE);
		assertEquals(3, new File(mFolder, "a.txt").length());

		// 100 bytes announced, 10 sent
		mMessages.clear();
		byte[] slow = Phone.frame("slow.txt", new byte[100]);
		// The header plus 10 of the 100 content bytes: the file exists once receiving starts and
		// is deleted when the stall cancels it.
		shadowOf(mSocket).getInputStreamFeeder().write(Arrays.copyOf(slow, slow.length - 90));
		waitForMessage(BluetoothConnectionManager.MESSAGE_START_RECEIVING_FILE);
		assertTrue(new File(mFolder, "slow.txt").exists());
		waitForMessage(BluetoothConnectionManager.MESSAGE_CANCEL_RECEIVE_FILE);
		assertFalse(new File(mFolder, "slow.txt").exists());
	}

	/** Reads what the sender wrote, as the other phone would, until "finished". */
	List<String> drainFrames(final List<byte[]> contents) throws Exception {
		final List<String> names = new ArrayList<String>();
		DataInputStream in = new DataInputStream(shadowOf(mSocket).getOutputStreamSink());
		while (true) {
			// Name length is read as int and content size as long, matching the frame layout;
			// "finished" has no size or content after it.
			byte[] name = new byte[in.readInt()];
			in.readFully(name);
			names.add(new String(name));
			if (names.get(names.size() - 1).equals("finished"))
				return names;
			byte[] content = new byte[(int) in.readLong()];
			in.readFully(content);
			contents.add(content);
		}
	}

	@Test
	public void sendProgressEndsAtEachFilesOwnSize() throws Exception {
		File small = Phone.file("small.bin", 100, 0);
		File large = Phone.file("large.bin", 5000, 0);
		// A 100-byte and a 5000-byte file, so a progress computed against the wrong size would
		// show as other than 100 % at the end.
		new ImageSenderThread(mApp, mManager, mManager.mHandler,
				new ArrayList<String>(Arrays.asList(small.getAbsolutePath(), large.getAbsolutePath()))).start();
		List<byte[]> contents = new ArrayList<byte[]>();
		assertEquals(Arrays.asList("small.bin", "large.bin", "finished"), drainFrames(contents));
		assertArrayEquals(Files.readAllBytes(large.toPath()), contents.get(1));
		waitForMessage(BluetoothConnectionManager.MESSAGE_FINISHED_TRANSFER);

		// the last progress before each next file, and before the end, is 100 % of that file
		List<String> ends = new ArrayList<String>();
		Message last = null;
		// When a file-done or finished message arrives, the latest progress message is recorded as
		// percent and byte count.
		for (Message message : mMessages) {
			if ((message.what == BluetoothConnectionManager.MESSAGE_TRANSFERRED_FILE
					|| message.what == BluetoothConnectionManager.MESSAGE_FINISHED_TRANSFER) && last != null)
				ends.add(last.getData().getInt(BluetoothConnectionManager.MESSAGE_KEY) + "% "
						+ last.getData().getLong(BluetoothConnectionManager.MESSAGE_KEY_2));
			if (message.what == BluetoothConnectionManager.MESSAGE_SEND_BYTES)
				last = message;
		}
		assertEquals(Arrays.asList("100% 100", "100% 5000"), ends);
	}

	/** Sends the files as the send screen does, and waits until the sender has written them all. */
	void send(File... files) throws Exception {
		mMessages.clear();
		ArrayList<String> paths = new ArrayList<String>();
		for (File file : files)
			paths.add(file.getAbsolutePath());
		new ImageSenderThread(mApp, mManager, mManager.mHandler, paths).start();
		// Waits for FINISHED_TRANSFER only after the list was cleared, so each call waits for its
		// own batch.
		waitForMessage(BluetoothConnectionManager.MESSAGE_FINISHED_TRANSFER);
	}

	@Test
	public void theZipPreferenceSendsEveryFileInOneArchiveOrEachAloneWhenTheirNamesClash() throws Exception {
		// With ZipFile set, one.txt and docs/two.txt are sent as one SendZip.zip whose entries
		// have flat names and sizes 10 and 20.
		mApp.getSharedPreferences("ObdeTixPreferences", Context.MODE_PRIVATE).edit().putBoolean("ZipFile", true).commit();
		File one = Phone.file("one.txt", 10, 0);
		send(one, Phone.file("docs/two.txt", 20, 0));
		List<byte[]> contents = new ArrayList<byte[]>();
		assertEquals(Arrays.asList("SendZip.zip", "finished"), drainFrames(contents));
		ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(contents.get(0)));
		List<String> entries = new ArrayList<String>();
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
			entries.add(entry.getName() + " " + zip.readAllBytes().length);
		assertEquals(Arrays.asList("one.txt 10", "two.txt 20"), entries);

		// one.txt and docs/one.txt share a name, so each goes alone under the same name; the sink
		// now holds only this second batch.
		send(one, Phone.file("docs/one.txt", 30, 0));
		assertEquals(Arrays.asList("one.txt", "one.txt", "finished"), drainFrames(new ArrayList<byte[]>()));
	}

	@Test
	public void askingToBeFoundForAWhileGivesItsSecondsAsAnInt() throws Exception {
		android.app.Activity screen = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
		// The duration is passed as a long; the extra must hold it as int 120, and -1 shows an
		// absent or wrongly typed extra.
		BluetoothUtils.makeDiscoverable(screen, 120L);
		assertEquals(120, shadowOf(screen).getNextStartedActivity().getIntExtra(
				android.bluetooth.BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, -1));
	}

	@Test
	public void theServerRetriesListeningWithoutCrashing() throws Exception {
		final List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions from any thread are collected here; the old handler is restored in
		// finally so later tests keep normal behaviour.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable e) {
				crashes.add(e);
			}
		});
		try {
			BluetoothConnectionManager server = new BluetoothConnectionManager(mApp, mManager.mHandler);
			server.start();
			// here listening always fails: the server tries its ten times and gives up
			server.mAcceptThread.join(10000);
			assertFalse(server.mAcceptThread.isAlive());
			assertEquals(0, crashes.size());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
