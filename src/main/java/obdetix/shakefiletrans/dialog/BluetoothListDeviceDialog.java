/*
 * Shows a non-cancelable dialog that lists nearby Bluetooth devices found by discovery and reports
 * either the chosen device's MAC address or a cancel to a ListDeviceListener. show() builds the
 * views, registers mReceiver and starts discovery. The receiver then fills the adapter, toggles
 * the spinner and buttons, and re-enables the list as discovery events arrive. Tapping a row or
 * Cancel stops discovery, notifies the listener and calls hide(), which unregisters the receiver
 * and dismisses the dialog.
 */
package obdetix.shakefiletrans.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.FontAwesomeText;

import java.util.ArrayList;
import java.util.Collection;

import obdetix.shakefiletrans.ObdeTixSendActivity;
import obdetix.shakefiletrans.R;
import obdetix.shakefiletrans.bluetooth.BluetoothUtils;

@SuppressLint("NewApi")
public class BluetoothListDeviceDialog implements OnClickListener, OnItemClickListener {

	ListDeviceListener mListener;
	Activity mContext;
	Dialog mDialog;
	ListView mListDevices;
	DeviceArrayAdapter mAdapter;
	Button mScanBtn, mDiscoverBtn;
	FontAwesomeText mWaitingText;
	public BluetoothListDeviceDialog(Activity context) {
		mContext = context;
		mAdapter = new DeviceArrayAdapter(mContext);
	}
	public void setOnListDeviceListener(ListDeviceListener listener){
		mListener = listener;
	}
	
	public void show(){
		// A second show() while the dialog is open only restarts discovery; otherwise a fresh
		// dialog and a fresh empty adapter are built, so devices found earlier are dropped.
		if(mDialog != null && mDialog.isShowing()){
			BluetoothUtils.startDiscovery();
		}else{
			mDialog = new Dialog(mContext);
			mDialog.setTitle("Connect to device");
			mDialog.setContentView(R.layout.dialog_list_device);
			TextView deviceNameTxt = (TextView) mDialog.findViewById(R.id.myDeviceNameTxt);
			deviceNameTxt.setText(BluetoothUtils.getDeviceName());
			mListDevices = (ListView) mDialog.findViewById(R.id.listPairedDevices);
			
			mAdapter = new DeviceArrayAdapter(mContext);
			mListDevices.setAdapter(mAdapter);
			mListDevices.setOnItemClickListener(this);
			mWaitingText = (FontAwesomeText) mDialog.findViewById(R.id.waitingText);
			mScanBtn = (Button) mDialog.findViewById(R.id.scanDeviceBtn);
			mScanBtn.setOnClickListener(this);
			Button cancelBtn = (Button) mDialog.findViewById(R.id.cancelBtn);
			cancelBtn.setOnClickListener(this);
			mDiscoverBtn = (Button) mDialog.findViewById(R.id.discoverDeviceBtn);
			mDiscoverBtn.setOnClickListener(this);
			// The discover button is only useful while the device is not yet discoverable; the
			// receiver keeps it in step afterwards.
			mDiscoverBtn.setEnabled(!BluetoothUtils.isDiscoverable());
			
			BluetoothUtils.register(mReceiver,mContext);
			BluetoothUtils.startDiscovery();
			
			// Not cancelable, so the dialog closes only through Cancel or a row tap, and both
			// paths run hide() and unregister the receiver.
			mDialog.setCancelable(false);
			mDialog.show();
		}
		
	}
	public void hide(){
		// Unregistering a receiver that is not registered throws on Android; the exception is
		// swallowed so hide() can run more than once.
		try {
			mContext.unregisterReceiver(mReceiver);
		} catch (Exception e) {
		}
		if(mDialog != null && mDialog.isShowing()){
			mDialog.dismiss();
			// Dropping the reference makes the next show() build a new dialog.
			mDialog = null;
		}
	}
	/**
	 * Reacts to discovery and scan-mode broadcasts and updates the views bound in show(), so it
	 * must only receive them while the dialog exists.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)){
				showWaitingText();
				mScanBtn.setEnabled(false);
			}else if(BluetoothDevice.ACTION_FOUND.equals(action)){
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.e("Bao", "Found BT device :"+device.getName());
				// addDevice skips MAC addresses already listed, so a device reported twice in one
				// scan shows up only once.
				mAdapter.addDevice(device);
				mAdapter.notifyDataSetChanged();
			}else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
				hideWaitingText();
				mScanBtn.setEnabled(true);
				// Rows become clickable again once discovery has finished.
				enableListView(true);
			}else if(BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)){
				// Pairing requests are ignored
			}else if(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)){
				// Defaults to 0 when the extra is missing, which leaves the discover button
				// enabled.
				int scanmode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, 0);
				mDiscoverBtn.setEnabled(scanmode != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
			}
		}
		
		private void showWaitingText(){
			mWaitingText.setVisibility(View.VISIBLE);
			mWaitingText.startRotate(mContext, true, FontAwesomeText.AnimationSpeed.MEDIUM);
		}
		private void hideWaitingText(){
			mWaitingText.stopAnimation();
			mWaitingText.setVisibility(View.GONE);
		} 
	};
	/**
	 * Caches the row's TextView on a recycled view so getView does not look it up again.
	 */
	public static class ViewHolder{
		TextView textView;
	}
	/**
	 * Holds only the name and MAC address; toString puts them on two lines for the row text.
	 */
	public static class DeviceWrapper{
		String mName;
		String mMacAddress;
		public DeviceWrapper(String name, String macAddress) {
			mName = name;
			mMacAddress = macAddress;
		}
		@Override
		public String toString() {
			return mName+"\n"+mMacAddress;
		}
	}
	public static class DeviceArrayAdapter extends BaseAdapter {
		ArrayList<DeviceWrapper> mListDeviceWrappers;
		Context mContext;
		/**
		 * Read by isEnabled and applied to each row as it is bound, so one flag controls whether
		 * rows respond to taps.
		 */
		boolean mEnabled;
		
		public DeviceArrayAdapter(Context context) {
			mListDeviceWrappers = new ArrayList<DeviceWrapper>();
			mContext  = context;
			mEnabled = true;
		}

		// Adds the device unless one with the same MAC address is already listed
		public void addDevice(BluetoothDevice device){
			String name = device.getName();
			String address = device.getAddress();
			boolean flag= true;
			for (DeviceWrapper d : mListDeviceWrappers) {
				if(d.mMacAddress.equals(address)){
					flag = false;
					break;
				}
			}
			if(flag){
				mListDeviceWrappers.add(new DeviceWrapper(name,address));
			}
		}
	
		/**
		 * Notifies the list once after the whole batch, unlike the receiver, which notifies after
		 * each device.
		 */
		public void addDevices(Collection<BluetoothDevice> devices){
			for (BluetoothDevice bluetoothDevice : devices) {
				addDevice(bluetoothDevice);
			}
			notifyDataSetChanged();
		}

		public void setEnable(boolean flag){
			mEnabled = flag;
		}
		@Override
		public boolean isEnabled(int position) {
			return mEnabled;
		}
		@Override
		public int getCount() {
			return mListDeviceWrappers.size();
		}

		@Override
		public Object getItem(int position) {
			return mListDeviceWrappers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DeviceWrapper device = (DeviceWrapper) getItem(position);
			// A new row is inflated only when there is no recycled view to reuse; a reused row
			// gets its text through the ViewHolder stored in its tag.
			if(convertView == null){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.bluetooth_device_item, null);
				TextView txtView = (TextView) convertView.findViewById(R.id.deviceName);
				txtView.setText(device.toString());
				ViewHolder holder = new ViewHolder();
				holder.textView = txtView;
				convertView.setTag(holder);
			}else{
				ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.textView.setText(device.toString());
			}
			convertView.setEnabled(mEnabled);
			return convertView;
		}
		
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.scanDeviceBtn:
			// Scan restarts discovery and also asks for discoverability, using the host activity's
			// request code.
			BluetoothUtils.startDiscovery();
			BluetoothUtils.makeDiscoverable(mContext,
					ObdeTixSendActivity.REQUEST_BLUETOOTH_DISCOREABLE_CODE, 0);
			break;
		case R.id.discoverDeviceBtn:
			BluetoothUtils.makeDiscoverable(mContext,
					ObdeTixSendActivity.REQUEST_BLUETOOTH_DISCOREABLE_CODE, 0);
			break;
		case R.id.cancelBtn:
			BluetoothUtils.cancelDiscovery();
			if(mListener != null){
				mListener.onCancel();
			}
			hide();
			break;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Discovery is cancelled before the listener runs, so it is no longer active when the
		// caller acts on the chosen address.
		BluetoothUtils.cancelDiscovery();
		DeviceWrapper device = (DeviceWrapper) mAdapter.getItem(position);
		if(mListener != null){
			mListener.onDeviceChoosen(device.mMacAddress);
		}
		hide();
	}
	/**
	 * The adapter flag only affects rows bound from now on, so rows already on screen are enabled
	 * or disabled directly as well.
	 */
	private void enableListView(boolean enable){
		mAdapter.setEnable(enable);
		int childCount = mListDevices.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = mListDevices.getChildAt(i);
			child.setEnabled(enable);
		}
	}
	public interface ListDeviceListener{
		void onDeviceChoosen(String deviceAddr);
		void onCancel();
	}
}
