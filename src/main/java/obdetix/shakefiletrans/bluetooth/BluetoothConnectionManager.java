/*
 * Manages a Bluetooth socket link that listens for incoming peers and can also dial out to one,
 * then moves framed files over either connection. start() launches an AcceptThread that opens a
 * listening socket and hands each accepted socket to connected(); connect() runs a ConnectThread
 * that retries the outgoing socket and also ends in connected(). connected() wraps the socket in a
 * ConnectedThread and tells the Handler which side connected. Every ConnectedThread parses
 * incoming frames into the stream opened by setTmpFile and posts progress, completion and cancel
 * messages to the Handler. write() sends through the outgoing connection if there is one,
 * otherwise the accepted one. mState tracks only the listening side and mIsClientConnected the
 * outgoing side; stop() tears down all threads, the receive stream and the UUID receiver.
 */
package obdetix.shakefiletrans.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import obdetix.shakefiletrans.utils.DataManager;
import obdetix.shakefiletrans.utils.FileUtils;
import obdetix.shakefiletrans.utils.ObdeTixUtils;

@SuppressLint("NewApi")
public class BluetoothConnectionManager {
	/**
	 * Message.what codes posted to mHandler; the receiving Handler tells events apart only by
	 * these values, so each must stay distinct from all the others.
	 */
	public static final int MESSAGE_RECEIVE_BYTES = 18;
	public static final int MESSAGE_SEND_BYTES = 19;
	public static final int MESSAGE_CONNECTION_LOST = 20;
	public static final int MESSAGE_CONNECTION_FAILED = 21;
	public static final int MESSAGE_FINISHED_TRANSFER = 32;
	public static final int MESSAGE_DEVICE_CONNECTED = 17;

	public static final int MESSAGE_START_RECEIVING_FILE = 48;
	public static final int MESSAGE_RECEIVED_FILE = 49;
	public static final int MESSAGE_TRANSFERRED_FILE = 35;
	public static final int MESSAGE_FINISHED_RECEIVE = 0; 
	public final static int MESSAGE_CANCEL_SEND_FILE = 80;
	public static final int MESSAGE_CANCEL_RECEIVE_FILE = 64;

	/**
	 * Bundle keys. MESSAGE_KEY holds the main payload: a device name, a percentage, a file path,
	 * or the side flag on a lost connection. MESSAGE_KEY_2 holds the secondary one: the isClient
	 * flag, or the bytes sent so far.
	 */
	public static final String MESSAGE_KEY = "BluetoothConnectionMessage";
	public static final String MESSAGE_KEY_2 = MESSAGE_KEY + "2";

	/**
	 * Attempt limit for both loops: creating the listening socket (300 ms apart) and dialing out
	 * (1 s apart).
	 */
	private static final int MAX_RETRY_TIME = 10;
	public static final String UUID_STRING = "00001101-0000-1000-8000-00805F9B34FB";
	public static final String NAME = "ShakeTransfer";
	/**
	 * The same channel is used both for listening and for dialing out.
	 */
	public static final int PORT = 29;

	/**
	 * These values describe only the listening side; the outgoing connection is tracked separately
	 * in mIsClientConnected.
	 */
	public static final int STATE_NONE = 0; // we're doing nothing
	public static final int STATE_LISTEN = 1; // now listening for incoming
												// connections
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing
													// connection
	public static final int STATE_CONNECTED = 3; // now connected to a remote
													// device

	AcceptThread mAcceptThread;
	/**
	 * Two ConnectedThreads can run at once: one on the socket this device dialed out on, and one
	 * on the socket it accepted.
	 */
	ConnectThread mConnectThread;
	ConnectedThread mServerConnectedThread;
	ConnectedThread mClientConnectedThread;
	/**
	 * Written only through the synchronized setState; volatile so the unsynchronized readers below
	 * see the latest value.
	 */
	private volatile int mState = STATE_NONE;
	Handler mHandler;
	Context mContext;
	BluetoothAdapter mAdapter;
	/**
	 * Stop flag for both AcceptThread loops. start() clears it; it is set by
	 * AcceptThread.cancel(), by an interrupted sleep, or when no listening socket could be made.
	 */
	volatile boolean mAcceptInterrupted;
	PowerManager.WakeLock mWakelock;
	/**
	 * Receive progress of the current file: the declared size and the bytes consumed so far. Both
	 * return to 0 at each new frame and after each completed file.
	 */
	public long mTotalLength, mReadLength;
	/**
	 * Every path opened by setTmpFile since the last connect(); deleteTmpFile removes all of them.
	 */
	ArrayList<String> mTmpFile;
	/**
	 * Shared by both ConnectedThreads as the destination of incoming file bytes. It is null when
	 * no file is open or a write to it has failed.
	 */
	OutputStream mTmpStream;
	/**
	 * Send progress. Callers must set mSendTotalLength; while it is 0, write() still counts bytes
	 * but posts no progress.
	 */
	public long mSendTotalLength, mSendReadLength;
	/**
	 * Fixed into each ConnectedThread's buffer when that thread starts, so it caps both the
	 * file-name length readFully accepts and the size of each file chunk.
	 */
	public int mBufferSize;
	volatile boolean mIsClientConnected;

	/**
	 * Only builds state; nothing listens or connects until start() or connect() is called.
	 */
	public BluetoothConnectionManager(Context context, Handler handler) {
		mTmpFile = new ArrayList<String>();
		mHandler = handler;
		mContext = context;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		PowerManager pm = (PowerManager) mContext
				.getSystemService(Context.POWER_SERVICE);
		mWakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"BluetootConnectionManager");
		mBufferSize = 2048;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	synchronized void setState(int state) {
		mState = state;
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * Cancels any dial-out and both connected threads, then listens. An AcceptThread that already
	 * exists is kept rather than replaced. The UUID receiver registered here is removed in stop().
	 */
	public synchronized void start() {
		Log.e("Bao", "Starting Bluetoot Server");
		if (mClientConnectedThread != null) {
			mClientConnectedThread.cancel();
			mClientConnectedThread = null;
		}
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mServerConnectedThread != null) {
			mServerConnectedThread.cancel();
			mServerConnectedThread = null;
		}
		mIsClientConnected = false;
		mAcceptInterrupted = false;
		setState(STATE_LISTEN);

		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread(mAdapter);
			mAcceptThread.start();
		}
		mContext.registerReceiver(mUuidReceiver, new IntentFilter(
				BluetoothDevice.ACTION_UUID));
	}

	/**
	 * Records the path and opens a new stream to it, which truncates any existing file. If the
	 * file can't be opened, mTmpStream is null: the incoming bytes are still consumed, and the
	 * file is reported as cancelled once they end.
	 */
	public void setTmpFile(String tmpFile) {
		mTmpFile.add(tmpFile);
		Log.e("Bao", "New TmpFile:" + mTmpFile);
		try {
			mTmpStream = new FileOutputStream(tmpFile);
		} catch (FileNotFoundException e) {
			Log.e("Bao", "Error open file to write");
			mTmpStream = null;
		}
	}

	public ArrayList<String> getTmpFile() {
		return mTmpFile;
	}

	/**
	 * Delete results are ignored, so paths that are missing or can't be removed are skipped
	 * silently.
	 */
	public void deleteTmpFile() {
		for (String filename : mTmpFile) {
			File file = new File(filename);
			file.delete();
		}
	}

	/**
	 * Clears the recorded temp files, stops any pending dial-out and the current outgoing
	 * connection, then dials on a new ConnectThread. The accepted connection keeps running.
	 */
	public synchronized void connect(BluetoothDevice device) {
		mTmpFile.clear();
		Log.e("Bao", "Connect Status:" + mState);
		if (mState == STATE_CONNECTING || mConnectThread != null) {
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
		}
		// Cancel any thread currently running a connection
		if (mClientConnectedThread != null) {
			mClientConnectedThread.cancel();
			mClientConnectedThread = null;
		}

		// Start the thread to connect with the given device
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();

	}

	/**
	 * Called on the AcceptThread (isClient false) or the ConnectThread (isClient true). Because it
	 * is synchronized, it runs one at a time with start, stop and connect.
	 */
	public synchronized void connected(BluetoothSocket socket,
			BluetoothDevice device, boolean isClient) {
		if (isClient) {
			if (mConnectThread != null) {
				mConnectThread = null;
			}
			if (mClientConnectedThread != null) {
				mClientConnectedThread.cancel();
				mClientConnectedThread = null;
			}
			mClientConnectedThread = new ConnectedThread(socket, isClient);
			mClientConnectedThread.start();
			mIsClientConnected = true;
		} else {
			if (mServerConnectedThread != null) {
				mServerConnectedThread.cancel();
				mServerConnectedThread = null;
			}
			mServerConnectedThread = new ConnectedThread(socket, isClient);
			mServerConnectedThread.start();
			// The server branch runs inside AcceptThread.run itself; cancel() sets the stop flag
			// and closes the listening socket, so that loop ends after this call. Only one
			// incoming peer is served until start() creates a new AcceptThread.
			if (mAcceptThread != null) {
				mAcceptThread.cancel();
				mAcceptThread = null;
			}
			setState(STATE_CONNECTED);
		}

		Message msg = mHandler.obtainMessage(MESSAGE_DEVICE_CONNECTED);
		Bundle bundle = new Bundle();
		bundle.putString(MESSAGE_KEY, device.getName());
		bundle.putBoolean(MESSAGE_KEY_2, isClient);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	public boolean isConnectedToServer() {
		return mIsClientConnected;
	}

	public boolean isServerConnected() {
		return mState == STATE_CONNECTED;
	}

	public boolean hasConnection() {
		Log.e("Bao", "isConnectedToServer=" + isConnectedToServer());
		Log.e("Bao", "mState=" + mState);
		return isConnectedToServer() || isServerConnected();
	}

	public boolean isServerStarted() {
		return (mState == STATE_LISTEN) || (mState == STATE_CONNECTED)
				|| (mState == STATE_CONNECTING);
	}

	/**
	 * Cancels every thread and closes any partly written receive file without deleting it. It also
	 * resets receive progress and marks the manager idle.
	 */
	public synchronized void stop() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mClientConnectedThread != null) {
			mClientConnectedThread.cancel();
			mClientConnectedThread = null;
		}
		if (mServerConnectedThread != null) {
			mServerConnectedThread.cancel();
			mServerConnectedThread = null;
		}
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}

		if (mTmpStream != null) {
			try {
				mTmpStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mTmpStream = null;
		}

		mIsClientConnected = false;
		mTotalLength = 0;
		mReadLength = 0;
		setState(STATE_NONE);
		try {
			// unregisterReceiver throws if the receiver is not registered, for example when stop()
			// runs before start() or twice; the empty catch absorbs that.
			mContext.unregisterReceiver(mUuidReceiver);
		} catch (Exception e) {

		}
	}

	public void connectionFailed() {
		Message msg = mHandler.obtainMessage(MESSAGE_CONNECTION_FAILED);
		mHandler.sendMessage(msg);
		Log.e("Bao", "Connection Failed");
	}

	/**
	 * A dropped accepted connection sets mState back to STATE_LISTEN, but accepting resumes only
	 * once start() creates a new AcceptThread. A dropped outgoing connection clears
	 * mIsClientConnected. The Bundle flag tells the Handler which side dropped.
	 */
	public void connectionLost(boolean isSenderConnection) {
		if (!isSenderConnection) {
			setState(STATE_LISTEN);
		} else {
			mIsClientConnected = false;
		}
		
		Message msg = mHandler.obtainMessage(MESSAGE_CONNECTION_LOST);
		Bundle bundle = new Bundle();
		bundle.putBoolean(MESSAGE_KEY, isSenderConnection);
		msg.setData(bundle);
		msg.sendToTarget();
		Log.e("Bao", "Connection Lost");
	}

	public void cancelConnect() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
	}

	public void write(byte[] out, boolean showProgress) {
		write(out, 0, out.length, showProgress);
	}

	public void write(byte[] out, boolean showProgress, boolean flush) {
		write(out, 0, out.length, showProgress, flush);
	}

	public void write(byte[] out, int offset, int length, boolean showProgress) {
		write(out, offset, length, showProgress, false);
	}

	/**
	 * Prefers the outgoing connection and falls back to the accepted one; with neither, the bytes
	 * are dropped. The thread lookup holds the lock, but the blocking socket write runs outside
	 * it, so other synchronized calls don't wait behind a slow peer.
	 */
	public void write(byte[] out, int offset, int length, boolean showProgress,
			boolean flush) {
		ConnectedThread thread;
		synchronized (this) {
			thread = mClientConnectedThread != null ? mClientConnectedThread
					: mServerConnectedThread;
			if (thread == null) {
				return;
			}
		}
		thread.write(out, offset, length, showProgress, flush);
	}

	class AcceptThread extends Thread {

		BluetoothServerSocket mmServerSocket;

		public AcceptThread(BluetoothAdapter mAdapter) {
		}

		@Override
		public void run() {
			BluetoothSocket socket = null;
			// Retry creating the server socket until it succeeds
			for (int i = 0; i < MAX_RETRY_TIME; i++) {
				if (mAcceptInterrupted) {
					break;
				}
				mmServerSocket = BluetoothUtils
						.createInsecureServerSocketOn(PORT);
				if (mmServerSocket != null) {
					int port = BluetoothUtils.getServerSocketChannle(mmServerSocket);
					Log.e("Bao", "Server bluetooh listen on port: " + port);
					break;
				} else {
					synchronized (this) {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							Log.e("Bao", "AcceptThread was interrupted");
							mAcceptInterrupted = true;
						}
					}
				}
			}
			while (!mAcceptInterrupted) {
				if (mmServerSocket == null) {
					mAcceptInterrupted = true;
					continue;
				}
				try {
					// Blocks until a peer connects or cancel() closes the socket. An IOException,
					// including the one caused by that close, waits 500 ms and then re-checks the
					// stop flag.
					socket = mmServerSocket.accept();
				} catch (IOException e) {
					try {
						Log.e("Bao", "Error accept device " + e.getMessage());
						Thread.sleep(500);
					} catch (InterruptedException e1) {
						Log.e("Bao", "AcceptThread interrupted.");
						mAcceptInterrupted = true;
					}
				}
				if (socket != null) {
					synchronized (BluetoothConnectionManager.this) {
						Log.e("Bao",
								"Accepted connect client on port"
										+ BluetoothUtils
												.getSocketChannle(socket));
						// A socket is handed over only while listening; in any other state it is
						// ignored.
						switch (mState) {
						case STATE_LISTEN:
						case STATE_CONNECTING:
							Log.e("Bao",
									"Device connected:::"
											+ socket.getRemoteDevice()
													.getName());
							connected(socket, socket.getRemoteDevice(), false);
							break;
						default:
							break;
						}
					}
				}
			}
		}

		public void cancel() {
			try {
				mAcceptInterrupted = true;
				mmServerSocket.close();
			} catch (Exception e) {
				Log.e("Bao", "Error closing Server Socket " + e.getMessage());
			}
		}
	}

	@SuppressLint("NewApi")
	class ConnectThread extends Thread {
		private BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;
		private volatile boolean mInterrupted;

		public ConnectThread(BluetoothDevice device) {
			mmDevice = device;
			mInterrupted = false;
		}

		@Override
		public void run() {
			// Discovery is stopped first because an ongoing scan slows down or disrupts connection
			// attempts.
			BluetoothUtils.cancelDiscovery();
			boolean isConnected = true;
			for (int i = 0; i < MAX_RETRY_TIME; i++) {
				if (mInterrupted) {
					break;
				}
				// A fresh socket is needed for each attempt, because a socket whose connect()
				// failed has been closed and can't be reused.
				BluetoothSocket tmp = BluetoothUtils.createInsecureSocketOn(mmDevice, PORT);

				// If no socket can be created at all, the failure is reported at once with no
				// further attempts.
				if (tmp == null) {
					connectionFailed();
					return;
				}
				Log.e("Bao",
						"Created socket with device "
								+ tmp.getRemoteDevice().getName());
				mmSocket = tmp;
				Log.e("Bao",
						"Socket Client Port " + BluetoothUtils.getSocketChannle(tmp));
				try {
					mmSocket.connect();
					Log.e("Bao", "Socket Client Port After Connect: " + BluetoothUtils.getSocketChannle(tmp));
					isConnected = true;
				} catch (IOException e1) {
					Log.e("Bao",
							"Trying to connect to device "
									+ mmSocket.getRemoteDevice().getName()
									+ " error : " + e1.getMessage());
					Log.e("Bao", "Retry connect");
					isConnected = false;
					try {
						mmSocket.close();
					} catch (IOException e2) {
					}
				}
				if (isConnected) {
					break;
				} else {
					try {
						// An interrupt only cuts the wait short; stopping goes through
						// mInterrupted, which cancel() sets.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Log.e("Bao", "ConnectThread interrupted");
					}
				}
			}
			// A cancelled attempt reports nothing, since cancel() has already closed the socket.
			if (mInterrupted) {
				return;
			}

			if (!isConnected) {
				connectionFailed();
				Log.e("Bao", "Connection Failed after 10 retry");
				try {
					mmSocket.close();
				} catch (IOException e2) {
					Log.e("Bao",
							"ConnecThread: error close socket: "
									+ e2.getMessage());
				}
				synchronized (BluetoothConnectionManager.this) {
					mConnectThread = null;
				}
				return;
			}
			// Cleared under the manager lock, so later connect() or cancelConnect() calls no
			// longer reach this finished thread.
			synchronized (BluetoothConnectionManager.this) {
				mConnectThread = null;
			}
			mIsClientConnected = true;
			connected(mmSocket, mmDevice, true);
		}

		/**
		 * mmSocket is null until the first attempt creates it; the broad catch covers that case as
		 * well as close errors.
		 */
		public void cancel() {
			mInterrupted = true;
			try {
				mmSocket.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Owns one connected socket. run() parses incoming file frames, while write() is called from
	 * other threads to send on the same socket.
	 */
	class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		private volatile boolean mIsSender;
		private volatile boolean isConnectionLost;

		/**
		 * Receive parser states. A frame is a 4-byte big-endian name length, the name bytes, an
		 * 8-byte big-endian size, then that many file bytes. The name "finished", in any case,
		 * ends a batch instead of starting a file.
		 */
		static final int STATE_FILENAME_SIZE = 10,
				STATE_SIZE = 11,
				STATE_FILENAME = 12, STATE_FILE = 23, STATE_FINISHED = 14;
		private volatile int mCurrentState;
		private String mDownloadingFilename;
		private int mFilenameLength;

		/**
		 * If the streams can't be obtained, the error is shown as a Toast on the Handler's thread
		 * and reported as a lost connection, and the streams stay null.
		 */
		public ConnectedThread(BluetoothSocket socket, boolean isSender) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			mIsSender = isSender;

			mCurrentState = STATE_FILENAME_SIZE;
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (final IOException e) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(mContext, "Reason:" + e.getMessage(),
								Toast.LENGTH_LONG).show();

					}
				});
				connectionLost(mIsSender);
				Log.e("Bao", "ConnectedThread: " + e.getMessage());
			}
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
			isConnectionLost = false;
		}

		@Override
		public void run() {
			byte[] buffer = new byte[mBufferSize];
			int bytes;
			int bytesToRead;
			long startTime = System.currentTimeMillis(), endTime;
			while (true) {
				try {
					// With a frame half-read and nothing waiting, the loop polls until 10 s pass
					// since the last progress. Then it drops the partial file, waits for a new
					// frame again and posts MESSAGE_CANCEL_RECEIVE_FILE. For example, a last chunk
					// at t=0 and silence until t=10001 ms cancels the file. Between frames it
					// blocks in readFully instead.
					if (mmInStream.available() == 0
							&& mCurrentState != STATE_FILENAME_SIZE) {
						endTime = System.currentTimeMillis();
						// Timeout = 10 seconds
						if (endTime - startTime > 10000) {
							mCurrentState = STATE_FILENAME_SIZE;
							if (mTmpStream != null) {
								mTmpStream.close();
								mTmpStream = null;
							}
							if (mDownloadingFilename != null) {
								new File(mDownloadingFilename).delete();
							}
							mHandler.obtainMessage(
									MESSAGE_CANCEL_RECEIVE_FILE)
									.sendToTarget();
						}
						continue;
					}
					switch (mCurrentState) {
					// Receiving Filename Length
					case STATE_FILENAME_SIZE:
						// readFully either returns the requested length or throws, so the bytes >=
						// 0 checks below always pass.
						bytes = readFully(buffer, 4);
						startTime = System.currentTimeMillis();
						mDownloadingFilename = null;
						if (bytes >= 0) {
							// For example, the bytes 00 00 00 0A give a name length of 10.
							mFilenameLength = ByteBuffer.wrap(buffer, 0, bytes)
									.getInt();
							mCurrentState = STATE_FILENAME;
							mTotalLength = 0;
							mReadLength = 0;
						}
						break;

					case STATE_FILENAME:
						// A name length larger than the buffer (2048 unless mBufferSize is
						// changed) throws in readFully and ends the connection.
						bytes = readFully(buffer, mFilenameLength);
						if (bytes >= 0) {
							String tmpFile = new String(buffer, 0, bytes);
							if (tmpFile.equalsIgnoreCase("finished")) {

								mCurrentState = STATE_FILENAME_SIZE;
								mHandler.obtainMessage(MESSAGE_FINISHED_RECEIVE)
										.sendToTarget();
							} else {
								// Only the last path component of the sender's name is kept; for
								// example, "a/b/report.pdf" becomes "report.pdf" before it is
								// passed to ObdeTixUtils.getFullPath.
								tmpFile = ObdeTixUtils.getFullPath(receivedFileName(tmpFile));
								// Opens mTmpStream, which STATE_FILE writes into.
								setTmpFile(tmpFile);
								mDownloadingFilename = tmpFile;
								Bundle bundle = new Bundle();
								bundle.putString(MESSAGE_KEY, tmpFile);
								Message msg = mHandler
										.obtainMessage(MESSAGE_START_RECEIVING_FILE);
								msg.setData(bundle);
								msg.sendToTarget();
								mCurrentState = STATE_SIZE;
							}
							startTime = System.currentTimeMillis();
						}
						break;
					// Receiving Size
					case STATE_SIZE:
						bytes = readFully(buffer, 8);
						if (bytes >= 0) {
							mTotalLength = ByteBuffer.wrap(buffer, 0, bytes)
									.getLong();
							mCurrentState = STATE_FILE;
							startTime = System.currentTimeMillis();
						}
						break;
					// Receiving File
					case STATE_FILE:
						// Asks for at most what remains of the file, so bytes of the next frame
						// are never consumed here. For example, with a total of 5000, 4096 already
						// read and a 2048 buffer, 904 bytes are requested.
						bytesToRead = (int) Math.min(mTotalLength - mReadLength,
								mBufferSize);
						bytes = mmInStream.read(buffer, 0, bytesToRead);
						if (mTmpStream != null) {
							try {
								mTmpStream.write(buffer, 0, bytes);
							} catch (IOException e) {
								// the file can't be written whole: it is dropped when its bytes end
								Log.e("Bao", "Error write file " + e.getMessage());
								try {
									mTmpStream.close();
								} catch (IOException e1) {
								}
								mTmpStream = null;
							}
						}
						mReadLength += bytes;
						if (mTotalLength != 0) {
							// For example, 1000 of 5000 bytes read gives (1000/5000)×100 = 20.
							int percentage = (int) ((mReadLength * 1.0f / mTotalLength) * 100.0f);
							Message msg = mHandler
									.obtainMessage(MESSAGE_RECEIVE_BYTES);
							Bundle bundle = new Bundle();
							bundle.putInt(MESSAGE_KEY, percentage);
							msg.setData(bundle);
							mHandler.sendMessage(msg);
						}
						if (mTotalLength == mReadLength) {
							mReadLength = 0;
							mTotalLength = 0;
							mCurrentState = STATE_FILENAME_SIZE;
							// A null stream means the file never opened or a write failed, so the
							// partial file is deleted and reported as cancelled rather than
							// received.
							if (mTmpStream == null) {
								new File(mDownloadingFilename).delete();
								mHandler.obtainMessage(MESSAGE_CANCEL_RECEIVE_FILE)
										.sendToTarget();
								startTime = System.currentTimeMillis();
								break;
							}
							try {
								mTmpStream.close();
							} catch (IOException e) {
							}
							mTmpStream = null;
							// Records the path with DataManager before MESSAGE_RECEIVED_FILE
							// reaches the Handler.
							DataManager.addDownloadedFile(mDownloadingFilename);
							Bundle bundle = new Bundle();
							bundle.putString(MESSAGE_KEY, mDownloadingFilename);
							Message message = mHandler
									.obtainMessage(MESSAGE_RECEIVED_FILE);
							message.setData(bundle);
							message.sendToTarget();
						}
						// Any progress restarts the 10 s idle timeout.
						startTime = System.currentTimeMillis();
						break;

					default:
						break;
					}
				} catch (IOException e) {
					Log.e("Bao", "ConnectedThreadRun:" + e.getMessage());
					connectionLost(mIsSender);
					break;
				}
			}
		}

		/** Reads exactly length bytes; the stream's end, or a length the buffer can't hold, loses the connection. */
		private int readFully(byte[] buffer, int length) throws IOException {
			if (length < 0 || length > buffer.length) {
				throw new IOException("Bad frame length " + length);
			}
			new DataInputStream(mmInStream).readFully(buffer, 0, length);
			return length;
		}

		/**
		 * Removes any directory part of the sender's name. A bare "." or ".." becomes "_" or "__",
		 * so the result never names the current or parent directory.
		 */
		private String receivedFileName(String name) {
			String base = new File(name).getName();
			if (base.equals(".") || base.equals("..")) {
				base = base.replace('.', '_');
			}
			return base;
		}

		public void write(byte[] buffer, boolean showProgress) {
			write(buffer, 0, buffer.length, showProgress, false);
		}

		/**
		 * Runs on the caller's thread. After a failed write, isConnectionLost makes every later
		 * write a no-op that reports nothing further. Progress example: with mSendTotalLength
		 * 10000 and 2500 bytes sent so far, the Handler gets 25 and 2500.
		 */
		public void write(byte[] buffer, int offset, int length,
				boolean showProgress, boolean flush) {
			try {
				if (!isConnectionLost) {
					mmOutStream.write(buffer, offset, length);
					if (flush) {
						mmOutStream.flush();
					}
					if (showProgress) {
						mSendReadLength += length;
						if (mSendTotalLength != 0) {
							int percentage = (int) ((mSendReadLength * 1.0f / mSendTotalLength) * 100.0f);
							Message msg = mHandler
									.obtainMessage(MESSAGE_SEND_BYTES);
							Bundle bundle = new Bundle();
							bundle.putInt(MESSAGE_KEY, percentage);
							bundle.putLong(MESSAGE_KEY_2, mSendReadLength);
							msg.setData(bundle);
							mHandler.sendMessage(msg);
						}
					}
				}
			} catch (IOException e) {
				Log.e("Bao", "Write to SocketError" + e.toString());
				isConnectionLost = true;
				connectionLost(mIsSender);
			}
		}

		/**
		 * Closing the socket makes run()'s blocked read throw, so a deliberate cancel is also
		 * reported through connectionLost.
		 */
		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Only logs the service UUIDs reported for a device; registered in start() and removed in
	 * stop().
	 */
	private final BroadcastReceiver mUuidReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothDevice.ACTION_UUID)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.e("Bao", "Action UUID for device " + device.getName());
				Parcelable[] uuidExtra = intent
						.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
				if (uuidExtra != null) {
					ParcelUuid[] uuids = new ParcelUuid[uuidExtra.length];
					for (int i = 0; i < uuidExtra.length; i++) {
						uuids[i] = (ParcelUuid) uuidExtra[i];
						Log.e("Bao", "UUID : " + uuids[i]);
					}
				}
			}
		}
	};

	/**
	 * Runs FileUtils.unzip on the given path off the calling thread.
	 */
	class ZipFileThread extends Thread {
		String mZipFile;

		public ZipFileThread(String zipfile) {
			mZipFile = zipfile;
		}

		@Override
		public void run() {
			FileUtils.unzip(mZipFile);
		}

	}

}
