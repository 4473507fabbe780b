/*
 * Runs in the foreground to watch the accelerometer for shakes and, on a shake of the configured
 * kind, opens the send screen. Setup builds an AccelerationSensorListener from stored shake
 * settings, registers it with the sensor service and registers a ScreenReceiver for screen on and
 * off broadcasts; onStartCommand repeats that setup only if the listener is still null, then posts
 * the ongoing notification. The listener calls back onShake or onDoubleShake, and the DoubleShake
 * preference picks which of the two calls launchApplication. onDestroy undoes both registrations.
 */
package obdetix.shakefiletrans.service;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import obdetix.shakefiletrans.R;
import obdetix.shakefiletrans.ObdeTixMain;
import obdetix.shakefiletrans.receiver.ScreenReceiver;
import obdetix.shakefiletrans.utils.AccelerationSensorListener;
import obdetix.shakefiletrans.utils.SensorUtils;

public class ShakeDetectService extends Service implements AccelerationSensorListener.OnShakeListener {
	/**
	 * Notification id passed to startForeground.
	 */
	private static final int START_ID = 1122334455;
	AccelerationSensorListener mListener;
	SensorManager mSensorManager;

	SharedPreferences mPref;
	ScreenReceiver mScreenReceiver;

	public static final String CURRENT_PACKAGE_NAME = "com.sec.android.app.launcher";
	public static final String CURRENT_ACTIVITY = "com.android.launcher2.Launcher";

	public void onCreate() {
		super.onCreate();
		mPref = getSharedPreferences("ObdeTixPreferences", MODE_PRIVATE);
		// Defaults when nothing is stored: 1000 for the interval, 2 for the counter and 10 for the
		// shake level.
		long shakeTime = mPref.getLong("ShakeTime", 1000);
		int shakeCounter = mPref.getInt("ShakeCounter", 2);
		float shakeLevel= mPref.getFloat("ShakeLevel", 10);
		mListener = new AccelerationSensorListener(true, shakeLevel);
		mListener.setCounter(shakeCounter);
		mListener.setInterval(shakeTime);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerator = SensorUtils.getSensor(getApplicationContext(),
				Sensor.TYPE_ACCELEROMETER);
		// Falls back to the linear acceleration sensor when no accelerometer is found; if both are
		// missing, no listener is registered and the service keeps running.
		if (accelerator == null) {
			Toast.makeText(getApplicationContext(),
					"Accelerometer Sensor not found", Toast.LENGTH_LONG).show();
			accelerator = SensorUtils.getSensor(getApplicationContext(),
					Sensor.TYPE_LINEAR_ACCELERATION);
		}
		if (accelerator == null) {
			Toast.makeText(getApplicationContext(),
					"Linear ACCELERATION Sensor not found", Toast.LENGTH_LONG)
					.show();
		} else {
			boolean success = mSensorManager.registerListener(mListener,
					accelerator, SensorManager.SENSOR_DELAY_FASTEST);
			if (!success) {
				Toast.makeText(getApplicationContext(),
						"Your device does not support accelerometer sensor.",
						Toast.LENGTH_LONG).show();

			}
		}
		mListener.setOnShakeListener(this);
		
		// register receiver
		mScreenReceiver = new ScreenReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		// Screen on and off broadcasts are delivered only to receivers registered at runtime, as
		// this one is.
		getApplicationContext().registerReceiver(mScreenReceiver, filter);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// onCreate always assigns mListener before this runs, so in the normal start order this
		// block is skipped and the sensor and receiver are not registered twice.
		if (mListener == null) {
			mPref = getSharedPreferences("ObdeTixPreferences", MODE_PRIVATE);
			long shakeTime = mPref.getLong("ShakeTime", 1000);
			int shakeCounter = mPref.getInt("ShakeCounter", 2);
			float shakeLevel= mPref.getFloat("ShakeLevel", 10);
			mListener = new AccelerationSensorListener(true, shakeLevel);
			mListener.setCounter(shakeCounter);
			mListener.setInterval(shakeTime);
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			Sensor accelerator = SensorUtils.getSensor(getApplicationContext(),
					Sensor.TYPE_ACCELEROMETER);
			if (accelerator == null) {
				Toast.makeText(getApplicationContext(),
						"Accelerometer Sensor not found", Toast.LENGTH_LONG)
						.show();
				accelerator = SensorUtils.getSensor(getApplicationContext(),
						Sensor.TYPE_LINEAR_ACCELERATION);
			}
			if (accelerator == null) {
				Toast.makeText(getApplicationContext(),
						"Linear ACCELERATION Sensor not found",
						Toast.LENGTH_LONG).show();
			} else {
				boolean success = mSensorManager.registerListener(mListener,
						accelerator, SensorManager.SENSOR_DELAY_FASTEST);
				if (!success) {
					Toast.makeText(getApplicationContext(),
							"Your device does not support accelerometer sensor.",
							Toast.LENGTH_LONG).show();

				}
			}
			mListener.setOnShakeListener(this);
			
			// register receiver
			mScreenReceiver = new ScreenReceiver();
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			getApplicationContext().registerReceiver(mScreenReceiver, filter);
		}
		initForground();
		// START_STICKY asks the system to recreate the service after it is killed, calling
		// onStartCommand again with a null intent.
		return START_STICKY;
	}

	public void initForground() {
		Intent intent = new Intent(this, ObdeTixMain.class);
		// SINGLE_TOP with CLEAR_TOP brings an existing ObdeTixMain instance to the front instead
		// of stacking a new one when the notification is tapped.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, intent, 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				getApplicationContext()).setSmallIcon(R.drawable.obdetix_launcher)
				.setContentTitle("Shake File Transfer")
				.setContentText("Shake to start application.")
				.setContentIntent(pendIntent);
		Notification notification = builder.build();
		// Running in the foreground with this ongoing notification makes the system far less
		// likely to kill the service while it listens for shakes.
		startForeground(START_ID, notification);
	}

	public void onDestroy() {
		mSensorManager.unregisterListener(mListener);
		getApplicationContext().unregisterReceiver(mScreenReceiver);
		Toast.makeText(getApplicationContext(),
				"Shake Detect Service has been stopped", Toast.LENGTH_SHORT)
				.show();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	public void onShake() {
		// DoubleShake defaults to true, so single shakes launch nothing unless the preference is
		// set to false.
		boolean isDoubleShake = mPref.getBoolean("DoubleShake", true);
		Log.e("Tavi", "IsOneShake " + !isDoubleShake);
		if(!isDoubleShake) {
			launchApplication();
		}
	}

	/**
	 * launchApplication compares this against launcher package names. get(0) assumes at least one
	 * running task.
	 */
	public String getTopActivityPackageName() {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Asks for at most one task, the one currently in front.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		Log.e("Tavi", "Top Activity: "
				+ taskInfo.get(0).topActivity.getPackageName());
		return taskInfo.get(0).topActivity.getPackageName();
	}

	public ArrayList<String> getLauncherApps() {
		ArrayList<String> lancherApps = new ArrayList<String>();
		PackageManager pm = getPackageManager();

		// Lists every activity that answers the home intent, which means the installed home
		// screens, by package name.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> ris = pm.queryIntentActivities(intent, 0);

		for (ResolveInfo ri : ris) { 
			Log.e("Tavi", "Launcher App " + ri.activityInfo.applicationInfo.packageName);
			lancherApps.add(ri.activityInfo.applicationInfo.packageName);
		}
		return lancherApps;
	}

	public boolean isScreenLocked() {
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// True while the keyguard restricts input, meaning the lock screen is showing.
		return km.inKeyguardRestrictedInputMode();
	}

	@Override
	public void onDoubleShake() {
		boolean isDoubleShake = mPref.getBoolean("DoubleShake", true);
		Log.e("Tavi", "IsDoubleShake "+ isDoubleShake);
		if(isDoubleShake) {
			launchApplication();
		}
		
	}
	
	private void launchApplication() {
		List<String> launcherApps = getLauncherApps();
		String topPackageName = getTopActivityPackageName();
		boolean isScreenLocked = isScreenLocked();
		// Launches only when all three conditions hold: the screen is on as last reported by
		// ScreenReceiver, a home screen app is in front, and the device is not locked. For
		// example, a shake while another app is open does nothing.
		if (ScreenReceiver.isScreenOn()
				&& launcherApps.contains(topPackageName) && !isScreenLocked) {
			// Started by action string, so whichever activity declares ObdeTix_Send receives it;
			// NEW_TASK is needed to start an activity from a service context.
			Intent intent = new Intent("ObdeTix_Send");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			Toast.makeText(this, "Starting Shake File Transfer", Toast.LENGTH_SHORT).show();
		}		
	}
}
