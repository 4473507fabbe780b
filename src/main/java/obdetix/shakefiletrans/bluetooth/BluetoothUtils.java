/*
 * Static helpers around the device's default Bluetooth adapter, which getAdapter() fetches once
 * and caches for every other method. They cover switching Bluetooth on and off, discoverability
 * prompts, timed device scans, pairing, and opening RFCOMM client and server sockets either by
 * service UUID or by a fixed channel number. The channel-based socket, channel lookup and pairing
 * helpers reach non-public platform methods and fields through reflection. Failures are logged or
 * printed instead of thrown, so callers get null or -1 and must check for it. The one static
 * Handler is used only to time out the scan that startDiscovery begins.
 */
package obdetix.shakefiletrans.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

@SuppressLint("NewApi")
public class BluetoothUtils {
	public static final String TAG =  "BluetoothUtils";
	
	/**
	 * A null adapter is not cached, so getAdapter() asks the platform again on every call until
	 * one is returned.
	 */
	private static BluetoothAdapter mBtAdapter;
	/**
	 * Created when the class first loads, so it is bound to the Looper of that thread, and the
	 * timeout posted by startDiscovery runs there.
	 */
	private static Handler mHander = new Handler();
	public static BluetoothAdapter getAdapter() {
		if (mBtAdapter == null) {
			mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		return mBtAdapter;
	}
	/**
	 * Switches Bluetooth on with no user prompt. The platform call returns before the adapter is
	 * actually on.
	 */
	public static void enable() {
		BluetoothAdapter adapter = getAdapter();
		if (!adapter.isEnabled()) {
			adapter.enable();
		}
	}
	/**
	 * Returns true when Bluetooth is already on. Otherwise it opens the system prompt and returns
	 * false, and the user's answer reaches the activity's onActivityResult under requestCode.
	 */
	public static boolean enable(Activity activity, int requestCode) {
		BluetoothAdapter adapter = getAdapter();
		if (!adapter.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			activity.startActivityForResult(enableBtIntent, requestCode);
			return false;
		}
		return true;
	}

	/**
	 * A connectable but not discoverable scan mode counts as false.
	 */
	public static boolean isDiscoverable() {
		BluetoothAdapter adapter = getAdapter();
		return adapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
	}

	/**
	 * Publishes serverUuid under the name serverId as an unauthenticated RFCOMM service. If
	 * listening fails, the IOException is logged and null is returned.
	 */
	public static BluetoothServerSocket createInsecureServerSocket(
			String serverId, UUID serverUuid) {
		BluetoothAdapter adapter = getAdapter();
		BluetoothServerSocket socket = null;
		try {
			socket = adapter.listenUsingInsecureRfcommWithServiceRecord(
					serverId, serverUuid);
		} catch (IOException e) {
			Log.e("Bao", "Create insecure server error " + e.getMessage());
		}
		return socket;
	}

	/**
	 * Calls the socket's public getChannel method by reflection. A missing method or a failed call
	 * prints the stack trace and returns -1.
	 */
	public static int getServerSocketChannle(BluetoothServerSocket socket) {
		try {
			Method m = socket.getClass().getMethod("getChannel");
			return (Integer) m.invoke(socket);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Unauthenticated client socket whose channel is resolved from the remote service record for
	 * serverUuid. The result is null if creation fails. The socket still has to be connected.
	 */
	public static BluetoothSocket createInsecureSocket(BluetoothDevice device,   UUID serverUuid) {
		BluetoothSocket socket = null;
		try {
			socket = device.createInsecureRfcommSocketToServiceRecord(serverUuid);
		} catch (IOException e) {
			Log.e("Bao", "Create insecure socket error " + e.getMessage());
		}
		return socket;
	}
	/**
	 * Authenticated counterpart of createInsecureServerSocket, with the same null-on-failure
	 * result.
	 */
	public static BluetoothServerSocket createServerSocket(String serverId,  UUID serverUuid) {
		BluetoothAdapter adapter = getAdapter();
		BluetoothServerSocket socket = null;
		try {
			socket = adapter.listenUsingRfcommWithServiceRecord(serverId,
					serverUuid);
		} catch (IOException e) {
			Log.e("Bao", "Create server error " + e.getMessage());
		}
		return socket;
	}
	
	/**
	 *  Using reflection to create a server socket listening on the given port
	 */
	public static BluetoothServerSocket createServerSocketOn(int port) {
		BluetoothAdapter adapter = getAdapter();
		try
		{
			// The method is looked up by name with a single int parameter. An IOException thrown
			// inside it arrives wrapped in InvocationTargetException, and then null is returned.
			final Method m = adapter.getClass().getMethod("listenUsingRfcommOn", new Class[] { int.class });
			
			return  (BluetoothServerSocket) m.invoke(adapter, port);
		}
		catch (NoSuchMethodException e){
			Log.e(TAG, "" + e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "" + e.getMessage());
		} catch (IllegalAccessException e) {
			Log.e(TAG, "" + e.getMessage());
		} catch (InvocationTargetException e) {
			Log.e(TAG, "" + e.getMessage());
		}
		return null;
	}
	/**
	 * Same lookup as createServerSocketOn, but for the unauthenticated variant, with errors
	 * printed instead of logged.
	 */
	public static BluetoothServerSocket createInsecureServerSocketOn(int port) {
		BluetoothAdapter adapter = getAdapter();
		BluetoothServerSocket serverSocket = null;
		try {
			Method m = adapter.getClass().getMethod("listenUsingInsecureRfcommOn", new Class[] { int.class });
			
			serverSocket =  (BluetoothServerSocket) m.invoke(adapter, port);
		}
		catch (NoSuchMethodException e){
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return serverSocket;
	}
	
	/**
	 * Targets a fixed RFCOMM channel directly rather than looking the service up by UUID. For an
	 * exception thrown inside the call, the log shows its cause.
	 */
	public static BluetoothSocket createSocketOn(BluetoothDevice device, int port) {
		BluetoothSocket socket = null;
		try {
			Method m = device.getClass().getMethod("createRfcommSocket",
					new Class[] { int.class });
			socket = (BluetoothSocket) m.invoke(device, new Object[] { port }); 
		} catch (NoSuchMethodException e) {
			Log.e(TAG, e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.e(TAG, e.getMessage());
		} catch (IllegalAccessException e) {
			Log.e(TAG, e.getMessage());
		} catch (InvocationTargetException e) {
			Log.e(TAG, "createSocketOn: " + e.getCause());
		}
		return socket;
	}
	
	/**
	 * Get channel of a socket
	 */
	public static int getSocketChannle(BluetoothSocket socket) {
		try {
			// getDeclaredField only sees fields declared on the socket's own runtime class, not
			// inherited ones. When mPort is absent there, -1 is returned.
			final Field f  = socket.getClass().getDeclaredField("mPort");
			f.setAccessible(true);
			return f.getInt(socket);
		} catch (NoSuchFieldException e) {
			Log.e("Bao", "getSocketChannel " + e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.e("Bao", "getSocketChannel " + e.getMessage());
		} catch (IllegalAccessException e) {
			Log.e("Bao", "getSocketChannel " + e.getMessage());
		} 
		return -1;
	}
	
	/**
	 * Authenticated client socket resolved by service UUID, or null after a logged IOException.
	 */
	public static BluetoothSocket createSocket(BluetoothDevice device,  UUID serverUuid) {
		BluetoothSocket socket = null;
		try {
			socket = device.createRfcommSocketToServiceRecord(serverUuid);
		} catch (IOException e) {
			Log.e("Bao", "Create socket error: " + e.getMessage());
		}
		return socket;
	}

	/**
	 * Using reflection to create an insecure socket on the given port number
	 */
	public static BluetoothSocket createInsecureSocketOn(	BluetoothDevice device,
			int port) {
		BluetoothSocket socket = null;
		try {
			// Mirrors createSocketOn but calls the unauthenticated method.
			final Method m = device.getClass().getMethod(
					"createInsecureRfcommSocket", new Class[] { int.class });
			socket = (BluetoothSocket) m.invoke(device, new Object[] { port });
		} catch (NoSuchMethodException e) {
			Log.e(TAG, e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.e(TAG, e.getMessage());
		} catch (IllegalAccessException e) {
			Log.e(TAG, e.getMessage());
		} catch (InvocationTargetException e) {
			Log.e(TAG, "createInsecureSocketOn: " + e.getCause());
		}
		return socket;
	}

	public static void disable() {
		BluetoothAdapter adapter = getAdapter();
		// Turns the adapter off with no prompt and no check of its current state.
		adapter.disable();
	}

	/**
	 * Does nothing if the device is already discoverable. The duration is narrowed to int, so for
	 * example 300L becomes 300 seconds. No result is reported back to the caller.
	 */
	public static void makeDiscoverable(Context context, long seconds) {
		BluetoothAdapter adapter = getAdapter();
		if (adapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(
					BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, (int) seconds);
			context.startActivity(discoverableIntent);

		}
	}

	/**
	 * Returns true when the prompt was launched and false when the device was already
	 * discoverable. This is the reverse of enable(Activity,int), which returns true when nothing
	 * had to be done.
	 */
	public static boolean makeDiscoverable(Activity context, int requestCode,
			int seconds) {
		BluetoothAdapter adapter = getAdapter();
		if (adapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(
					BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, seconds);
			context.startActivityForResult(discoverableIntent, requestCode);
			return true;
		}
		return false;
	}

	/**
	 * The platform rejects a malformed address string with IllegalArgumentException rather than
	 * returning null.
	 */
	public static BluetoothDevice getDevice(String address) {
		BluetoothAdapter adapter = getAdapter();
		return adapter.getRemoteDevice(address);
	}

	public static Set<BluetoothDevice> getBondDevices() {
		BluetoothAdapter adapter = getAdapter();
		return adapter.getBondedDevices();
	}

	/**
	 * Any running scan is cancelled first, so each call starts a fresh scan. The scan is then cut
	 * off after 5000 ms; an earlier timer is removed, so it can't end the newer scan early.
	 */
	public static void startDiscovery() {
		BluetoothAdapter adapter = getAdapter();
		if (adapter.isDiscovering()) {
			adapter.cancelDiscovery();
		}
		adapter.startDiscovery();
		
		// A null token removes every pending callback on mHander, and only this method posts to
		// it.
		mHander.removeCallbacksAndMessages(null);
		mHander.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Goes through cancelDiscovery, so it does nothing if the scan has already ended
				// by itself.
				cancelDiscovery();

			}
		}, 5000);
	}

	/**
	 * One receiver is registered under four separate filters. A single unregisterReceiver call
	 * removes all four.
	 */
	public static void register(BroadcastReceiver broadcastReceiver, Context context)
	{
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		context.registerReceiver(broadcastReceiver, filter);
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(broadcastReceiver, filter);
		// Register for broadcasts when a device is discovered
		filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		context.registerReceiver(broadcastReceiver, filter);
		// Scan-mode changes arrive at the same receiver as discovery events, so the receiver has
		// to branch on the intent action.
		filter = new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		context.registerReceiver(broadcastReceiver, filter);
	}
	
	public static void cancelDiscovery() {
		BluetoothAdapter adapter = getAdapter();
		if (adapter.isDiscovering()) {
			adapter.cancelDiscovery();
		}
	}
	public static boolean isDiscovering() {
		BluetoothAdapter adapter = getAdapter();
		return adapter.isDiscovering();
	}
	
	
	public static String getDeviceName() {
		BluetoothAdapter adapter = getAdapter();
		return adapter.getName();
	}
	public static String getAddress() {
		BluetoothAdapter adapter = getAdapter();
		return adapter.getAddress();
	}
	/**
	 * Starts bonding through the device's createBond method found by reflection. Its return value
	 * is discarded, and the bond outcome arrives later, asynchronously.
	 */
	public static void pairDevice(BluetoothDevice device) {
		Method m;
		try {
			m = device.getClass().getMethod("createBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "Error pairDevice:" + e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Error pairDevice:" + e.getMessage());
		} catch (IllegalAccessException e) {
			Log.e(TAG, "Error pairDevice:" + e.getMessage());
		} catch (InvocationTargetException e) {
			Log.e(TAG, "Error pairDevice:" + e.getMessage());
		}
	}
	public static void confirmPin(BluetoothDevice device)
	{
		Method m;
		try {
			// Confirms the pending pairing first, then calls cancelPairingUserInput. Because the
			// second method is looked up only after the first call, a missing second method is
			// logged after the confirmation has already been sent.
			m = device.getClass().getMethod("setPairingConfirmation", 
					new Class[] { boolean.class });
		
			m.invoke(device, new Object[] { true });
			m = device.getClass().getMethod("cancelPairingUserInput", (Class[]) null);
			m.invoke(device);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Error confirmPin:" + e.getMessage());
		} catch (IllegalAccessException e) {
			Log.e(TAG, "Error confirmPin:" + e.getMessage());
		} catch (InvocationTargetException e) {
			Log.e(TAG, "Error confirmPin:" + e.getMessage());
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "Error confirmPin:" + e.getMessage());
		}
	}
	
}
