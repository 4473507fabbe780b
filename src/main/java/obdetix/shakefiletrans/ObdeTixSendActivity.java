/*
 * Runs the sending screen: four picker tabs (Gallery, Music, Apps, Other) backed by the static
 * DataManager, and a Bluetooth link run by a static BluetoothConnectionManager that reports every
 * event back through mBluetoothHandler on the main thread. onStart turns Bluetooth on, starts the
 * server and asks for discoverability, and the device list dialog then opens. Choosing a device
 * connects and shows a waiting dialog, and MESSAGE_DEVICE_CONNECTED enables the Send button. Send
 * starts an ImageSenderThread whose progress messages feed a FileSendingDialog. Received files
 * update tab badges, the media scanner and DataManager, and onDestroy stops and clears the shared
 * manager.
 */
package obdetix.shakefiletrans;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import obdetix.shakefiletrans.bluetooth.BluetoothConnectionManager;
import obdetix.shakefiletrans.bluetooth.BluetoothUtils;
import obdetix.shakefiletrans.bluetooth.ImageSenderThread;
import obdetix.shakefiletrans.dialog.BluetoothListDeviceDialog;
import obdetix.shakefiletrans.dialog.FileSendingDialog;
import obdetix.shakefiletrans.dialog.SortActionDialog;
import obdetix.shakefiletrans.fragment.ApplicationPickerFragment;
import obdetix.shakefiletrans.fragment.FilePickerFragment;
import obdetix.shakefiletrans.fragment.GalleryPickerFragment;
import obdetix.shakefiletrans.fragment.MusicPickerFragment;
import obdetix.shakefiletrans.utils.DataManager;
import obdetix.shakefiletrans.utils.FileUtils;
import obdetix.shakefiletrans.utils.ProgressDialogManager;
import obdetix.shakefiletrans.utils.ObdeTixUtils;

public class ObdeTixSendActivity extends FragmentActivity implements TabHost.OnTabChangeListener, View.OnClickListener,
		SortActionDialog.SortActionListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener {
	public static final String 	Shake_Studio_Send = "ObdeTix_Send";
	/**
	 * These four tags name the tabs, serve as fragment tags for findFragmentByTag, and are the
	 * only values mTabId takes.
	 */
	private static final String GalleryTabs = "Gallery";
	private static final String MusicTabs = "Music";
	private static final String ApplicationTabs ="Application";
	private static final String OtherTabs ="Other";
	/**
	 * Request codes passed to the BluetoothUtils and startActivityForResult calls;
	 * onActivityResult branches on the first two.
	 */
	public static final int REQUEST_BLUETOOTH_DISCOREABLE_CODE = 0x00000100;
	public static final int REQUEST_BLUETOOTH_ENABLE_CODE = 0x00000101;
	public static final int REQUEST_TAKE_PICTURE = 0x00000102;
	/**
	 * Static, so all instances of this activity share it; onCreate builds it only when it is null,
	 * and onDestroy stops and nulls it, so the next instance gets a new manager wired to its own
	 * handler.
	 */
	public static BluetoothConnectionManager mBluetootConnectionManager = null;
	FragmentTabHost mTabHost;
	/**
	 * Tag of the selected tab, starting at GalleryTabs; the handler, onClick, sortItem and
	 * onBackPressed all branch on it.
	 */
	String mTabId;
	/**
	 * Inflated tab indicators, kept so updateTabItem can restyle them and updateDownloadedTab can
	 * reach their download badges.
	 */
	View mGalleryTabItem;
	View mMusicTabItem;
	View mApplicationTabItem;
	View mFileTabItem;
	Button mSendBtn;
	ProgressBar mDownloadProgressBar;
	LinearLayout mProgressContainer;
	TextView mDownloadTxt;
	FileSendingDialog mSendImageDialog;
	/**
	 * At most one sender runs; a new Send or the cancel button cancels the previous one first.
	 */
	ImageSenderThread mImageSenderThread;
	/**
	 * Set first in onDestroy so that handler messages still queued during teardown are ignored.
	 */
	boolean mExit;
	/**
	 * Shared by the back-press and connection-lost quit prompts; onDestroy dismisses it if it is
	 * still showing.
	 */
	AlertDialog mExitDialog;
	Random mRandom;
	BluetoothListDeviceDialog mListDeviceDialog;
	ProgressDialog mWaitingDeviceDialog;
	/**
	 * Makes onStart's storage warning or Bluetooth setup run once per instance; scanDevice and a
	 * successful enable result also set it.
	 */
	boolean mIsEnableBTActStarted;
	InterstitialAd mInterstitialAd;
	SortActionDialog mSortDialog;
	/**
	 * Connects to the chosen device and waits. The handler closes the dialog when the device
	 * connects or the connection fails.
	 */
	BluetoothListDeviceDialog.ListDeviceListener mListDeviceListener = new BluetoothListDeviceDialog.ListDeviceListener() {

		@Override
		public void onDeviceChoosen(String address) {
			BluetoothDevice device = BluetoothUtils.getDevice(address);
			// The waiting dialog shows after connect is called, and its cancel button calls
			// cancelConnect on the same manager.
			mBluetootConnectionManager.connect(device);
			launchWaitingDeviceDialog();

		}

		@Override
		public void onCancel() {

		}
	};
	/**
	 * Cancel button of the sending dialog: it stops the sender and keeps Send disabled for 10*1000
	 * = 10000 ms before enabling it again.
	 */
	DialogInterface.OnClickListener mOnCancelDialog = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			if(mImageSenderThread != null) {
				mImageSenderThread.cancel();
				mImageSenderThread=null;
			}
			enableSendBtn(false);

			// Posted on mBluetoothHandler so the re-enable runs on the main thread once the delay
			// ends.
			mBluetoothHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					enableSendBtn(true);
				}
			}, 10*1000);
			Toast.makeText(ObdeTixSendActivity.this, "Cancel sending files. Please wait 10secs for connection.", Toast.LENGTH_LONG).show();
		}
	};
	/**
	 * When run, it re-requests a 300-second discoverable window every 120 seconds while the server
	 * is started but not yet connected, and removes its own pending callback otherwise.
	 */
	Runnable mEnableDiscoverable = new Runnable() {

		@Override
		public void run() {
			try {
				if(!mBluetootConnectionManager.isServerConnected() && 
						mBluetootConnectionManager.isServerStarted()) {
					BluetoothUtils.makeDiscoverable(ObdeTixSendActivity.this, REQUEST_BLUETOOTH_DISCOREABLE_CODE, 300);
					mBluetoothHandler.postDelayed(mEnableDiscoverable, 120*1000);
				} else {
					mBluetoothHandler.removeCallbacks(mEnableDiscoverable);
				}
			} catch(Exception e) {}
		}
	};
	/**
	 * Every message is dropped once onDestroy has set mExit. type is the DataManager type of the
	 * current tab. On the Application tab it stays 0.
	 */
	public final Handler mBluetoothHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String message;
			if(mExit)
				return;
			int type = 0;
			if(mTabId.equals(GalleryTabs)) {
				type = DataManager.PHOTO_DATA;
			} else if(mTabId.equals(MusicTabs)) {
				type = DataManager.AUDIO_DATA;
			} else if (mTabId.equals(OtherTabs)) {
				type = DataManager.OTHER_DATA;
			}
			switch(msg.what) {
			// isClient is true when this side called connect and the waiting dialog is up; an
			// incoming connection only gets a toast.
			case BluetoothConnectionManager.MESSAGE_DEVICE_CONNECTED:
				String deviceName = msg.getData().getString(
						"BluetoothConnectionMessage");
				boolean isClient = msg.getData().getBoolean("BluetoothConnectionMessage2");
				if(isClient) {
					cancelWaitingDeviceDialog();
					message = "Connected to device " + deviceName;
					Toast.makeText(ObdeTixSendActivity.this, message, Toast.LENGTH_LONG).show();
				} else {
					message = "The device " + deviceName + " connected to your phone";
					Toast.makeText(ObdeTixSendActivity.this, message, Toast.LENGTH_LONG).show();
				}
				// The device list is hidden in both cases, because one link is enough to send.
				mListDeviceDialog.hide();
				enableSendBtn(true);
				break;
			// The current tab's data is refreshed, then Send follows hasConnection; if no
			// connection is left, any send is cancelled and the user is offered to quit.
			case BluetoothConnectionManager.MESSAGE_CONNECTION_LOST:
				Toast.makeText(ObdeTixSendActivity.this, "Connection lost", Toast.LENGTH_SHORT).show();
				DataManager.resetReceivingFlag();
				DataManager.notifyDataChanged(type);
				boolean wasClient = msg.getData().getBoolean("BluetoothConnectionMessage");
				if(wasClient) {
					cancelWaitingDeviceDialog();
				}
				enableSendBtn(mBluetootConnectionManager!=null &&
					mBluetootConnectionManager.hasConnection());
				// Reads back the state set just above, so the quit prompt appears only when
				// hasConnection was false or the manager was null.
				if(!mSendBtn.isEnabled()) {
					if(mImageSenderThread != null)
						mImageSenderThread.cancel();
					cancelProgressDialog();
					AlertDialog.Builder builder= new AlertDialog.Builder(ObdeTixSendActivity.this);
					builder.setTitle("Confirm");
					builder.setMessage("Currently there are no connections in your device\n.Would you like to quit the application?");
					builder.setNegativeButton("Cancel", null);
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							mExitDialog.dismiss();
							finish();
						}
					});
					mExitDialog = builder.create();
					mExitDialog.show();
					// The manager is stopped as soon as the prompt shows, whatever the user
					// answers.
					mBluetootConnectionManager.stop();
					
				}

				break;
			case BluetoothConnectionManager.MESSAGE_CONNECTION_FAILED:
				Toast.makeText(ObdeTixSendActivity.this, "Connection failed", Toast.LENGTH_SHORT).show();
				DataManager.resetReceivingFlag();
				DataManager.notifyDataChanged(type);
				enableSendBtn(mBluetootConnectionManager!=null &&
					mBluetootConnectionManager.hasConnection());
				cancelWaitingDeviceDialog();
				break;
			// Progress is an int and the file size a long, under the two generic bundle keys.
			case BluetoothConnectionManager.MESSAGE_SEND_BYTES:
				Bundle bundle = msg.getData();
				int progress =bundle.getInt("BluetoothConnectionMessage");
				long size = bundle.getLong("BluetoothConnectionMessage2");
				updateProcessDialog(progress, size);
				break;
			case BluetoothConnectionManager.MESSAGE_TRANSFERRED_FILE:
				String filename_transfer = msg.getData().getString("BluetoothConnectionMessage");
				// The payload must contain ";;;;", or index 1 does not exist; for
				// "x;;;;/sdcard/a.jpg" the text is "Sending file:x\nName :a.jpg".
				message = "Sending file:" + filename_transfer.split(";;;;")[0] 
						+ "\nName :" + new File(filename_transfer.split(";;;;")[1]).getName(); 
				size = msg.getData().getLong("BluetoothConnectionMessage2");
				updateProcessDialogMessage(message,size);
				break;
			case BluetoothConnectionManager.MESSAGE_FINISHED_TRANSFER:
				// The sending dialog closes and every selection in DataManager is cleared for the
				// next send.
				cancelProgressDialog();
				DataManager.unSelectAll();
				break;
			case BluetoothConnectionManager.MESSAGE_RECEIVE_BYTES:
				int progress_receive =msg.getData().getInt("BluetoothConnectionMessage");
				// The first progress message makes the download bar visible.
				updateProgressDownload(progress_receive);
				break;
			// type is recomputed from the received file rather than the current tab.
			// resolveFilenameToTab never returns ApplicationTabs, so type is always PHOTO_DATA,
			// AUDIO_DATA or OTHER_DATA here.
			case BluetoothConnectionManager.MESSAGE_RECEIVED_FILE:
				String received_file =msg.getData().getString("BluetoothConnectionMessage");
				String tabId = resolveFilenameToTab(received_file);
				if(tabId.equals(GalleryTabs))
					type = DataManager.PHOTO_DATA;
				else if (tabId.equals(MusicTabs))
					type = DataManager.AUDIO_DATA;
				else if(tabId.equals(OtherTabs))
					type = DataManager.OTHER_DATA;
				// Adds one to the badge of the tab the file belongs to.
				updateDownloadedTab(tabId, 1);
				mediaScanFile(received_file);
				DataManager.notifyDataChanged(type);
				break;
			case BluetoothConnectionManager.MESSAGE_START_RECEIVING_FILE:
				String receiving_filename =msg.getData().getString("BluetoothConnectionMessage");
				updateProgressDownloadFilename("Receiving file: " + new File(receiving_filename).getName());
				break;
			// Both hide the download bar; only a canceled download shows a toast.
			case BluetoothConnectionManager.MESSAGE_CANCEL_RECEIVE_FILE:
				Toast.makeText(ObdeTixSendActivity.this, "Downloading file has been canceled", Toast.LENGTH_SHORT).show();
				closeProgressDownload();
				break;
			case BluetoothConnectionManager.MESSAGE_FINISHED_RECEIVE:
				closeProgressDownload();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView must come before the findViewById calls below, and the manager must exist
		// before onStart uses it.
		super.onCreate(savedInstanceState);
		setTitle("");
		setContentView(R.layout.activity_shake_studio_send);
		mExit = false;
		ObdeTixUtils.initScreenSize(this);
		mListDeviceDialog = new BluetoothListDeviceDialog(this);
		mListDeviceDialog.setOnListDeviceListener(mListDeviceListener);
		if(mBluetootConnectionManager == null) {
			Log.e("Linh","Create new bluetooth manager");
			mBluetootConnectionManager = new BluetoothConnectionManager(this,
					mBluetoothHandler);
		}
		ObdeTixUtils.makeAppRootDir();
		// DataManager is set up before the tab fragments are added.
		DataManager.setupData(this);

		mGalleryTabItem = 	setUpTabItem(GalleryTabs);
		mMusicTabItem = setUpTabItem(MusicTabs);
		mFileTabItem = setUpTabItem(OtherTabs);
		mApplicationTabItem = setUpTabItem(ApplicationTabs);

		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		mTabHost.addTab(mTabHost.newTabSpec(GalleryTabs).setIndicator(mGalleryTabItem), GalleryPickerFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec(MusicTabs).setIndicator(mMusicTabItem), MusicPickerFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec(ApplicationTabs).setIndicator(mApplicationTabItem), ApplicationPickerFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec(OtherTabs).setIndicator(mFileTabItem), FilePickerFragment.class, null);
		// The listener is attached only after all tabs are added, so mTabId and the first
		// highlight are set by hand below.
		mTabHost.setOnTabChangedListener(this);
		mTabId = GalleryTabs;
		updateTabItem(mGalleryTabItem,true);


		mSendBtn = (Button) findViewById(R.id.btnGalleryOk);
		mSendBtn.setOnClickListener(this);
		// Stays disabled until MESSAGE_DEVICE_CONNECTED enables it.
		enableSendBtn(false);

		mProgressContainer = (LinearLayout) findViewById(R.id.downloadProgresContainer);
		mDownloadProgressBar = (ProgressBar)findViewById(R.id.downloadProgresBar);
		mDownloadTxt = (TextView) findViewById(R.id.downloadFilenamTxt);
		mIsEnableBTActStarted = false; 
		AdView adView = (AdView)findViewById(R.id.adViewSend);
		AdRequest adRequest;
		adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		// The interstitial is loaded once here; displayInterstitial shows it only if loading has
		// finished.
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial));
		adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);

		mRandom = new Random(System.currentTimeMillis());

		mSortDialog = new SortActionDialog(this);
		mSortDialog.setOnSortListener(this);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Shows nothing when the ad is not yet loaded, so Send never waits on the ad.
	 */
	void displayInterstitial() {
			if (mInterstitialAd.isLoaded()) {
				mInterstitialAd.show();

			}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// With no writable external storage the warning replaces the Bluetooth setup for this
		// instance; scanDevice can still start it later.
		if(!ObdeTixUtils.isExternalStorageWriteable() && !mIsEnableBTActStarted) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Warning");
			builder.setMessage("Your devices does not have external storage. Please insert sd cards");
			builder.setNegativeButton("Ok", null);
			builder.show();
			mIsEnableBTActStarted = true;
		} else if (!mBluetootConnectionManager.hasConnection() &&
				! mBluetootConnectionManager.isServerStarted() && !mIsEnableBTActStarted) {
			// When enable returns false, the server is started from onActivityResult with
			// REQUEST_BLUETOOTH_ENABLE_CODE instead.
			if(BluetoothUtils.enable(this, REQUEST_BLUETOOTH_ENABLE_CODE)) {
				mBluetootConnectionManager.start();

				// Duration 0 is passed through; if makeDiscoverable returns false the device list
				// opens now, otherwise onActivityResult opens it.
				if(! BluetoothUtils.makeDiscoverable(this, REQUEST_BLUETOOTH_DISCOREABLE_CODE, 0))
					mListDeviceDialog.show();

			}
			mIsEnableBTActStarted = true;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.shake_studio_send, menu);
		MenuItem searchItem = menu.findItem(R.id.itemSearch);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(this);

		return true;
	}

	/**
	 * Returns true for every item, so the event counts as handled even for ids not listed.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) { 
		int id;
		Log.e("Linh", "featureId " + featureId);
		id = item.getItemId();
		switch(id) {
		case R.id.itemRate:
			rateApp();
			break;
		case R.id.itemImportItem:
			reloadData();
			break;
		case R.id.itemScan:
			scanDevice();
			break;
		case R.id.itemSort:
			sortItem();
			break;
		}
		return true;
	}

	@Override
	public void onTabChanged(String tabId) {
		if(mTabId.equals(GalleryTabs))
			updateTabItem(mGalleryTabItem,false);
		else if (mTabId.equals(MusicTabs))
			updateTabItem(mMusicTabItem,false);
		else if (mTabId.equals(ApplicationTabs)) 
			updateTabItem(mApplicationTabItem,false);
		else if(mTabId.equals(OtherTabs))
			updateTabItem(mFileTabItem, false);


		mTabId = tabId;

		if(mTabId.equals(GalleryTabs))
			updateTabItem(mGalleryTabItem,true);
		else if (mTabId.equals(MusicTabs))
			updateTabItem(mMusicTabItem,true);
		else if (mTabId.equals(ApplicationTabs)) 
			updateTabItem(mApplicationTabItem,true);
		else if(mTabId.equals(OtherTabs))
			updateTabItem(mFileTabItem, true);
		updateDownloadedTab(mTabId, 0);
	}


	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case REQUEST_BLUETOOTH_DISCOREABLE_CODE:
			// The device list opens whether discoverability was granted or refused; refusal only
			// adds a warning toast.
			if(resultCode == RESULT_CANCELED)
				Toast.makeText(this, "You just disable discorable mode.\n" +
						"Your device might not be discovered by other devices", Toast.LENGTH_LONG).show();
			mListDeviceDialog.show();
			break;
		case REQUEST_BLUETOOTH_ENABLE_CODE:
			// The server starts only on RESULT_OK; a refusal leaves the manager stopped until
			// scanDevice is used.
			if(resultCode == RESULT_OK) {
				mIsEnableBTActStarted = true;
				mBluetootConnectionManager.start();

				if(! BluetoothUtils.makeDiscoverable(this, REQUEST_BLUETOOTH_DISCOREABLE_CODE, 0))
					mListDeviceDialog.show();

			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		mExit = true;
		Log.e("Linh", "OnDestroy Exit:" + mExit);
		if(mExitDialog!=null && mExitDialog.isShowing())
			mExitDialog.dismiss();
		if(mBluetootConnectionManager != null) {
			mBluetootConnectionManager.stop();
			mBluetootConnectionManager=null;
		}
		DataManager.reset();
		// Bluetooth is turned off as well as the link closed when the activity is destroyed.
		BluetoothUtils.disable();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// In the Gallery tab a back press first leaves the sub grid for the timeline and asks to
		// quit only on the next press.
		if(mTabId.equals(GalleryTabs)) {
			GalleryPickerFragment galleryFragment = ((GalleryPickerFragment)getSupportFragmentManager().findFragmentByTag(GalleryTabs));
			if(galleryFragment != null)  {
				if(galleryFragment.isSubGridViewShowing()) {
					galleryFragment.showTimeline(true);
					return;
				}
			}
		}
		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		builder.setTitle("Confirm");
		builder.setMessage("Are you sure you want to quit ShakeFileTrans?");
		builder.setNegativeButton("Cancel", null);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mExitDialog.dismiss();
				finish();
			}
		});
		mExitDialog = builder.create();
		mExitDialog.show();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.btnGallerySelectAll:
			// The Application tab has no branch, so select-all and unselect-all do nothing there.
			if(mTabId == GalleryTabs)
				DataManager.selectAll(DataManager.PHOTO_DATA, true);
			else if (mTabId == MusicTabs)
				DataManager.selectAll(DataManager.AUDIO_DATA, true);
			else if (mTabId == OtherTabs)
				DataManager.selectAll(DataManager.OTHER_DATA, true);
			break;
		case R.id.btnGalleryUnSelectAll:
			if(mTabId == GalleryTabs)
				DataManager.selectAll(DataManager.PHOTO_DATA, false);
			else if(mTabId == MusicTabs)
				DataManager.selectAll(DataManager.AUDIO_DATA, false);
			else if(mTabId == OtherTabs) 
				DataManager.selectAll(DataManager.OTHER_DATA, false);
			break;
		case R.id.btnGalleryOk:
			displayInterstitial(); 
			//Collect all paths;
			ArrayList<String> paths = DataManager.getPaths();
			for(String path : paths)
				Log.e("Linh","Will send " + path);
			// An earlier sender is cancelled before the new one starts, so two threads never write
			// to the link at once.
			if(mImageSenderThread != null ) {
				mImageSenderThread.cancel();
				mImageSenderThread=null;
			}
			mImageSenderThread = new ImageSenderThread(this, mBluetootConnectionManager, mBluetoothHandler, paths);
			mImageSenderThread.start();
			// The dialog opens after the thread starts; the handler fills it through
			// updateProcessDialog and updateProcessDialogMessage.
			launchProgressDialog();
			break;
		}

	}

	void launchWaitingDeviceDialog() {
		// A dialog still showing is replaced, so repeated device choices leave only one on screen.
		if(mWaitingDeviceDialog != null && mWaitingDeviceDialog.isShowing()) {
			mWaitingDeviceDialog.dismiss();
			mWaitingDeviceDialog = null;
		}
		mWaitingDeviceDialog = ProgressDialogManager.makeWaitingDialog(this, "Waiting", "Trying to connect to device", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mBluetootConnectionManager.cancelConnect();
			}
		});
		mWaitingDeviceDialog.show();		
	}

	void cancelWaitingDeviceDialog() {
		if(mWaitingDeviceDialog != null) {
			mWaitingDeviceDialog.dismiss();
			mWaitingDeviceDialog = null;
		}
	}
	void launchProgressDialog() {
		// Keeps the dialog in mSendImageDialog, which the update methods below read and
		// cancelProgressDialog clears.
		mSendImageDialog = ProgressDialogManager.makeProgressSendingDialog(this, "Sending files", "Preparing to send files", mOnCancelDialog);
		mSendImageDialog.show();
	}

	void cancelProgressDialog() {
		if(mSendImageDialog != null) {
			mSendImageDialog.dismiss();
			mSendImageDialog = null;
		}
	}

	/**
	 * These update methods do nothing once the dialog has been cancelled or the transfer has
	 * finished.
	 */
	void updateProcessDialogMessage(String message) {
		if(mSendImageDialog != null) {
			mSendImageDialog.setMessage(message);
		}
	}

	void updateProcessDialogMessage(String message, long fileSize) {
		if(mSendImageDialog != null) {
			mSendImageDialog.setMessage(message);
			mSendImageDialog.setFileSize(fileSize);
		}
	}

	void updateProcessDialog(int progress) {
		if(mSendImageDialog != null)
			mSendImageDialog.setProgress(progress);
	}

	void updateProcessDialog(int progress, long size) {
		if(mSendImageDialog != null)
			mSendImageDialog.setProgress(progress, size);
	}

	void enableSendBtn(boolean enable) {
		if(mSendBtn!=null)
			mSendBtn.setEnabled(enable);

	}

	void updateDownloadedTab(String tabId, int number) {
		// Only the Gallery, Music and Other tabs have badges; for the Application tab v stays null
		// and nothing changes.
		TextView v = null;
		if(tabId.equals(GalleryTabs)) {
			v = (TextView)mGalleryTabItem.findViewById(R.id.downloadIndicator);
		} else if(tabId.equals(MusicTabs)) {
			v = (TextView)mMusicTabItem.findViewById(R.id.downloadIndicator);
		} else if(tabId.equals(OtherTabs)) { 
			v = (TextView)mFileTabItem.findViewById(R.id.downloadIndicator);
		}
		if(v != null) {
			String cur_num_str = (String) v.getText();
			int cur_num =0;
			try  {
				// Text that does not parse counts as 0, so a bad badge value restarts the count.
				cur_num = Integer.parseInt(cur_num_str);
			}catch(Exception e) {}
			// number 0 clears the badge to "0" and hides it; otherwise it adds, so badge "2" plus
			// 1 shows "3".
			if(number == 0) {
				v.setText("0");
				v.setVisibility(View.GONE);
			}else {
				cur_num += number;
				v.setVisibility(View.VISIBLE);
				v.setText("" + cur_num);
			}
		}
	}

	View setUpTabItem(String tabId) {
		View view;

		// Inflated with no parent because FragmentTabHost attaches the view as the tab indicator.
		view = LayoutInflater.from(this).inflate(R.layout.tab_item, null);
		TextView title = (TextView)view.findViewById(R.id.tabTitle);
		FontAwesomeText txt =(FontAwesomeText)view.findViewById(R.id.tabMark);
		if(tabId.equals(GalleryTabs)) {
			title.setText("Gallery");
			txt.setIcon("fa-picture-o");
		}
		else if(tabId.equals(MusicTabs)) {
			title.setText("Music");
			txt.setIcon("fa-music");
		}
		else if(tabId.equals(OtherTabs)) {
			title.setText("File");
			txt.setIcon("fa-files-o");
		} else if(tabId.equals(ApplicationTabs)) {
			title.setText("Apps");
			txt.setIcon("fa-android");
		}
		return view;
	}

	String resolveFilenameToTab(String filename){
		// For "video/mp4" or "image/png" this gives Gallery, for "audio/mpeg" Music, and for a
		// null or "text/plain" type Other.
		String tabSelect = OtherTabs;
		String type = FileUtils.getMimeType(filename);
		if(type == null)
			tabSelect = OtherTabs;
		else if(type.startsWith("video") || type.startsWith("image"))
			tabSelect = GalleryTabs;
		else if(type.startsWith("audio"))
			tabSelect = MusicTabs;
		return tabSelect;

	}

	/**
	 * Both download updaters first reveal the bar container, so it appears on whichever message
	 * arrives first.
	 */
	void updateProgressDownload(int progress) {
		if(mProgressContainer != null) {
			if(mProgressContainer.getVisibility()==View.GONE)
				mProgressContainer.setVisibility(View.VISIBLE);
			if(mDownloadProgressBar != null)
				mDownloadProgressBar.setProgress(progress);
		}
	}
	void updateProgressDownloadFilename(String filename) {
		if(mProgressContainer != null) {
			if(mProgressContainer.getVisibility()==View.GONE)
				mProgressContainer.setVisibility(View.VISIBLE);
			if(mDownloadTxt != null)
				mDownloadTxt.setText(filename);
		}
	}
	void closeProgressDownload() {
		if(mProgressContainer != null)
			mProgressContainer.setVisibility(View.GONE);
	}

	void mediaScanFile(String filename) {
		File file = new File(filename);
		Uri contentUri = Uri.fromFile(file);
		// The broadcast asks the media scanner to index the received file.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
		sendBroadcast(mediaScanIntent);
	}
	void updateTabItem(View tabItem, boolean selected) {
		TextView title = (TextView)tabItem.findViewById(R.id.tabTitle);
		FontAwesomeText txt =(FontAwesomeText)tabItem.findViewById(R.id.tabMark);
		// The selected tab gets the pressed colour and a visible footer; the others revert to
		// white with the footer hidden.
		if(selected) {
			View footer = tabItem.findViewById(R.id.tabFooter);
			footer.setVisibility(View.VISIBLE);
			title.setTextColor(getResources().getColor(R.color.bbutton_primary_pressed));
			txt.setTextColor(getResources().getColor(R.color.bbutton_primary_pressed));
		} else {
			View footer = tabItem.findViewById(R.id.tabFooter);
			footer.setVisibility(View.GONE);
			title.setTextColor(getResources().getColor(R.color.white));
			txt.setTextColor(getResources().getColor(R.color.white));
		}
	}

	/**
	 * With a link open it only shows a toast; with no server it goes through the same enable path
	 * as onStart; with a server already running it only requests discoverability.
	 */
	void scanDevice() {
		if(!mBluetootConnectionManager.hasConnection()) {
			if(!mBluetootConnectionManager.isServerStarted()) {
				if(BluetoothUtils.enable(this, REQUEST_BLUETOOTH_ENABLE_CODE)) {
					mBluetootConnectionManager.start();
					if(! BluetoothUtils.makeDiscoverable(this, REQUEST_BLUETOOTH_DISCOREABLE_CODE, 0))
						mListDeviceDialog.show();
				}
				mIsEnableBTActStarted = true;
			} else {
				if(! BluetoothUtils.makeDiscoverable(this, REQUEST_BLUETOOTH_DISCOREABLE_CODE, 0))
					mListDeviceDialog.show();
			}
		} else 	 {
			Toast.makeText(this, "Connection has been established", Toast.LENGTH_SHORT).show();
		}
	}

	void takePicture() {
		Intent takePic = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera intent is launched only when some activity can resolve it.
		if (takePic.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(takePic, REQUEST_TAKE_PICTURE);
		}
	}
	/**
	 * Maps the current tab to the sort dialog type that onAction receives back.
	 */
	void sortItem() {
		if(mTabId.equals(GalleryTabs)) {
			mSortDialog.show(SortActionDialog.GALLERY_TYPE);
		}else if (mTabId.equals(MusicTabs)) {
			mSortDialog.show(SortActionDialog.MUSIC_TYPE);
		} else if(mTabId.equals(ApplicationTabs)) {
			mSortDialog.show(SortActionDialog.APPLICATION_TYPE);
		}else if (mTabId.equals(OtherTabs)) {
			mSortDialog.show(SortActionDialog.FILE_TYPE);
		}
	}

	void reloadData() {
		ProgressDialog dialog  = new ProgressDialog(this);
		dialog.setTitle("Reload data");
		dialog.setMessage("Please wait...");
		// The dialog is shown here and passed to DataManager.reload; this method does not dismiss
		// it.
		dialog.show();
		DataManager.reload(dialog);

	}
	void rateApp() {
		// Opens the Play Store page for this app's own package name.
		String appPackage=getPackageName();
		Log.e("Linh","PackageName : " + appPackage);
		Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id="+appPackage));
		startActivity(intent);
	}

	/**
	 * Sort dialog types and DataManager types differ: APPLICATION_TYPE sorts APP_DATA, and FILE_TYPE
	 * sorts OTHER_DATA. GALLERY_TYPE only toggles the gallery view and needs the Gallery fragment to
	 * exist.
	 */
	@Override
	public void onAction(int type, String action, String order) {
		switch(type) {
		case SortActionDialog.GALLERY_TYPE:
		{
			GalleryPickerFragment galleryFragment = ((GalleryPickerFragment)getSupportFragmentManager().findFragmentByTag(GalleryTabs));
			galleryFragment.toggleView(action);
		}
		break;
		case SortActionDialog.MUSIC_TYPE:
			DataManager.sort(DataManager.AUDIO_DATA, action, order);
			break;
		case SortActionDialog.APPLICATION_TYPE:
			DataManager.sort(DataManager.APP_DATA, action, order);
			break;
		case SortActionDialog.FILE_TYPE:
			DataManager.sort(DataManager.OTHER_DATA, action, order);
			break;
		}
	}

	/**
	 * Searches Music, Apps and Other; Gallery is not searched.
	 * Returning false leaves SearchView's default handling in place.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {

		DataManager.search(newText, DataManager.AUDIO_DATA);
		DataManager.search(newText, DataManager.APP_DATA);
		DataManager.search(newText, DataManager.OTHER_DATA);
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submitting does nothing extra, because filtering already happens as the text changes.
		return false;
	}

	@Override
	public boolean onClose() {
		// Rebuilds the index and notifies listeners for the same three types that
		// onQueryTextChange searches.
		DataManager.constructIndex(DataManager.APP_DATA);
		DataManager.notifyDataChanged(DataManager.APP_DATA);

		DataManager.constructIndex(DataManager.AUDIO_DATA);
		DataManager.notifyDataChanged(DataManager.AUDIO_DATA);

		DataManager.constructIndex(DataManager.OTHER_DATA);
		DataManager.notifyDataChanged(DataManager.OTHER_DATA);

		return false;
	}
}
