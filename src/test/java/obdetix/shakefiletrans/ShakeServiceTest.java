/*
 * Runs ShakeDetectService under Robolectric with a shadow accelerometer and a faked home screen on
 * top, feeds it synthetic readings through shake(), and checks which activities it launches. setUp
 * registers the sensor and resolves the home intent to a launcher that is also the top task, so a
 * launch check that compares the two finds the home screen showing. Preferences are committed
 * before the service is built or the boot receiver is called, so each run sees them from the
 * start. Screen broadcasts and destroy are followed through to what the service launches,
 * unregisters and toasts.
 */
package obdetix.shakefiletrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import obdetix.shakefiletrans.receiver.BootStartupReceiver;
import obdetix.shakefiletrans.service.ShakeDetectService;

/** Jobs 4 and 5: the shake detection service and its start at boot. */
@RunWith(RobolectricTestRunner.class)
public class ShakeServiceTest {
	Application mApp;
	SensorManager mSensors;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mSensors = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer must exist before the service is created, or it has no sensor to
		// listen to.
		shadowOf(mSensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// a home app is on top
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.example.home";
		launcher.activityInfo.name = "com.example.home.Home";
		launcher.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		launcher.activityInfo.applicationInfo.packageName = "com.example.home";
		shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(home, launcher);
		// The top task names the same package and class as the resolved home activity.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("com.example.home", "com.example.home.Home");
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** A spike after nine quiet readings: the high-pass filter measures every tenth. */
	static void shake(SensorManager sensors) {
		// Each call is ten readings with the spike on x at the last; one call stands for one
		// shake.
		for (int i = 0; i < 10; i++)
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setValues(new float[] { i == 9 ? 60f : 0f, 0f, 0f })
					.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).build());
	}

	@Test
	public void doubleShakeOnTheHomeScreenOpensTheSendScreen() {
		// Start flags 0 and start id 1; the service is then created and started as the system
		// would.
		ServiceController<ShakeDetectService> controller = Robolectric.buildService(ShakeDetectService.class).create().startCommand(0, 1);
		ShakeDetectService service = controller.get();
		// The foreground notification must open ObdeTixMain when tapped.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ObdeTixMain.class.getName(), opens.getComponent().getClassName());

		shake(mSensors);
		// With no DoubleShake preference set, one shake launches nothing and the second launches
		// the send action.
		assertNull(shadowOf(mApp).getNextStartedActivity());
		shake(mSensors);
		Intent started = shadowOf(mApp).getNextStartedActivity();
		assertEquals("ObdeTix_Send", started.getAction());

		// screen off: no launch
		mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Phone.idle();
		shake(mSensors);
		shake(mSensors);
		assertNull(shadowOf(mApp).getNextStartedActivity());
		mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Phone.idle();

		// Destroy must unregister every sensor listener and say so in a toast.
		controller.destroy();
		assertTrue(shadowOf(mSensors).getListeners().isEmpty());
		assertEquals("Shake Detect Service has been stopped", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void oneShakeSettingLaunchesOnASingleShake() {
		// DoubleShake false is committed before the service exists, so a single shake launches.
		mApp.getSharedPreferences("ObdeTixPreferences", Context.MODE_PRIVATE).edit().putBoolean("DoubleShake", false).commit();
		Robolectric.buildService(ShakeDetectService.class).create().startCommand(0, 1);
		shake(mSensors);
		assertEquals("ObdeTix_Send", shadowOf(mApp).getNextStartedActivity().getAction());
	}

	@Test
	public void bootStartsTheServiceUnlessTurnedOff() {
		// Delivered as a real broadcast with default preferences, boot starts the service.
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Phone.idle();
		Intent service = shadowOf(mApp).getNextStartedService();
		assertEquals(ShakeDetectService.class.getName(), service.getComponent().getClassName());

		mApp.getSharedPreferences("ObdeTixPreferences", Context.MODE_PRIVATE).edit().putBoolean("ServiceStartAtBoot", false).commit();
		// Called directly with ServiceStartAtBoot false: no start; then with it true but
		// ServiceDisable true: still none, so disabling wins.
		new BootStartupReceiver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(mApp).getNextStartedService());
		mApp.getSharedPreferences("ObdeTixPreferences", Context.MODE_PRIVATE).edit().putBoolean("ServiceStartAtBoot", true)
				.putBoolean("ServiceDisable", true).commit();
		new BootStartupReceiver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(mApp).getNextStartedService());
	}
}
