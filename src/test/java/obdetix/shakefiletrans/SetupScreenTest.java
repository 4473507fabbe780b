/*
 * Drives the setup activity ObdeTixMain under Robolectric and checks what its controls leave
 * behind: saved preferences, service starts and stops recorded by the application shadow,
 * confirmation dialogs and started activities. setUp builds a fresh, resumed activity for every
 * test and opens the same preference store the tests read back, so each assertion sees what a
 * click stored. page() switches the pager and returns a view that lives on that page, which the
 * tests click or use as a root for lookups. Tests about closing walk the controller through pause,
 * stop and destroy before checking the service, since closing is what starts or stops it.
 */
package obdetix.shakefiletrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import com.viewpagerindicator.CirclePageIndicator;

import obdetix.shakefiletrans.service.ShakeDetectService;

/** Jobs 1 to 3: the setup screen, its shake settings page and its how-to-use page. */
@RunWith(RobolectricTestRunner.class)
public class SetupScreenTest {
	/**
	 * Kept alongside the activity because the closing tests must drive the rest of its lifecycle
	 * through it.
	 */
	ActivityController<ObdeTixMain> mController;
	ObdeTixMain mActivity;
	SharedPreferences mPref;

	@Before
	public void setUp() throws Exception {
		// Storage is prepared before setup() runs create, start and resume, so the screen finds it
		// from its first callback.
		Phone.mountStorageWithMediaStore();
		mController = Robolectric.buildActivity(ObdeTixMain.class).setup();
		mActivity = mController.get();
		// Read with the name and mode the tests also write with, so preferences committed here and
		// those saved by the screen are one store.
		mPref = mActivity.getSharedPreferences("ObdeTixPreferences", Context.MODE_PRIVATE);
	}

	/**
	 * Position 0 is the shake settings page and any other position the how-to-use page; the view
	 * returned is only a handle that callers click or take the root of.
	 */
	private View page(int position) {
		ViewPager pager = (ViewPager) mActivity.findViewById(R.id.pager);
		pager.setCurrentItem(position);
		// Called between switching and looking up, so the lookup sees the page that was just
		// selected.
		Phone.idle();
		return mActivity.findViewById(position == 0 ? R.id.shake_setting_power_bar : R.id.howtouseStartBtn);
	}

	@Test
	public void launchPagesSetupAndClosingStartsTheService() {
		ViewPager pager = (ViewPager) mActivity.findViewById(R.id.pager);
		// Exactly two pages, the same two that page() can reach.
		assertEquals(2, pager.getAdapter().getCount());
		assertTrue(mActivity.findViewById(R.id.indicator) instanceof CirclePageIndicator);
		RoboMenu menu = new RoboMenu(mActivity);
		mActivity.onCreateOptionsMenu(menu);
		assertTrue(mActivity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));

		mActivity.findViewById(R.id.defaultSetupBtn).performClick();
		// The default setup button finishes the screen; the service is checked only after destroy,
		// because the start is tied to the screen closing.
		assertTrue(mActivity.isFinishing());
		mController.pause().stop().destroy();
		Intent started = shadowOf(mActivity.getApplication()).getNextStartedService();
		assertEquals(ShakeDetectService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void closingWithTheServiceDisabledStopsIt() {
		// With ServiceDisable committed and a running ShakeDetectService reported, closing must
		// stop it and start nothing.
		mPref.edit().putBoolean("ServiceDisable", true).commit();
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(mActivity, ShakeDetectService.class);
		ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
		// The running-service list is faked so a check for a running ShakeDetectService finds one
		// to stop.
		shadowOf(am).setServices(Collections.singletonList(running));

		mController.pause().stop().destroy();
		assertNull(shadowOf(mActivity.getApplication()).getNextStartedService());
		Intent stopped = shadowOf(mActivity.getApplication()).getNextStoppedService();
		assertEquals(ShakeDetectService.class.getName(), stopped.getComponent().getClassName());
	}

	@Test
	public void shakeSettingsAreSavedAndItsButtonsAct() throws Exception {
		// page(0) returns the power bar; its root view is the whole window, so every settings
		// widget is found under it.
		View settings = page(0).getRootView();
		((CheckBox) settings.findViewById(R.id.shake_setting_cb_loadBoot)).performClick();
		((CheckBox) settings.findViewById(R.id.shake_setting_cb_disable)).performClick();
		((RadioButton) settings.findViewById(R.id.shake_setting_one_shake)).performClick();
		SeekBar power = (SeekBar) settings.findViewById(R.id.shake_setting_power_bar);
		// The listener is called directly with fromUser true; progress 15 must be saved as the
		// float 15 and shown as "Current Level: 15".
		shadowOf(power).getOnSeekBarChangeListener().onProgressChanged(power, 15, true);
		// Each default passed to the getter is the opposite of the expected value, so an assertion
		// fails if the key was never written.
		assertFalse(mPref.getBoolean("ServiceStartAtBoot", true));
		assertTrue(mPref.getBoolean("ServiceDisable", false));
		assertFalse(mPref.getBoolean("DoubleShake", true));
		assertEquals(15f, mPref.getFloat("ShakeLevel", 0), 0);
		assertEquals("Current Level: 15", ((TextView) settings.findViewById(R.id.shake_setting_tv_shake_power)).getText());

		// the service toggle
		settings.findViewById(R.id.shake_setting_tb_status).performClick();
		assertEquals(ShakeDetectService.class.getName(),
				shadowOf(mActivity.getApplication()).getNextStartedService().getComponent().getClassName());

		// delete all files asks first
		File received = Phone.file("ShakeFileTransfer/a.txt", 10, System.currentTimeMillis());
		// Delete-all asks first: the negative answer must leave the received file in place.
		settings.findViewById(R.id.shake_setting_bt_clear_all_files).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Phone.idle();
		assertTrue(received.exists());
		// Asked again, the positive answer deletes the file, checked after idling.
		settings.findViewById(R.id.shake_setting_bt_clear_all_files).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertFalse(received.exists());

		// clear cache
		File thumbnail = new File(mActivity.getFilesDir(), "thumbnail/b.jpg.jpg");
		thumbnail.getParentFile().mkdirs();
		thumbnail.createNewFile();
		settings.findViewById(R.id.shake_setting_bt_clear_cache).performClick();
		assertFalse(thumbnail.exists());

		// clear default
		ComponentName home = new ComponentName(mActivity, ObdeTixMain.class);
		// This app is made a preferred activity first, so clear default has something to clear;
		// afterwards none may remain for the package.
		mActivity.getPackageManager().addPreferredActivity(new IntentFilter(Intent.ACTION_VIEW), 0, null, home);
		settings.findViewById(R.id.shake_setting_bt_clear_default).performClick();
		List<ComponentName> preferred = new ArrayList<ComponentName>();
		mActivity.getPackageManager().getPreferredActivities(new ArrayList<IntentFilter>(), preferred, mActivity.getPackageName());
		assertTrue(preferred.isEmpty());

		// start app
		settings.findViewById(R.id.shake_setting_bt_start_app).performClick();
		// Start app launches by the "ObdeTix_Send" action rather than by class, and closes the
		// setup screen.
		assertEquals("ObdeTix_Send", shadowOf(mActivity).getNextStartedActivity().getAction());
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void howToUseStartOpensTheSendScreen() {
		// page(1) returns the how-to-use start button itself, so clicking it is the Start press.
		page(1).performClick();
		Intent started = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(ObdeTixSendActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(mActivity.isFinishing());
	}
}
