/*
 * Starts the shake detection service once the device finishes booting, unless the stored
 * preferences turn start-at-boot off or disable the service; when those preferences are missing,
 * the service is started.
 */
package obdetix.shakefiletrans.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import obdetix.shakefiletrans.service.ShakeDetectService;

public class BootStartupReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences pref = context.getSharedPreferences(
				"ObdeTixPreferences", Context.MODE_PRIVATE);
		boolean startAtBoot = pref.getBoolean("ServiceStartAtBoot", true);
		boolean disable = pref.getBoolean("ServiceDisable", false);
		// Any other broadcast is ignored.
		if (intent.getAction()
				.equals(Intent.ACTION_BOOT_COMPLETED)) {
			if (startAtBoot && !disable) {
				Intent service = new Intent(context, ShakeDetectService.class);
				context.startService(service);
			}
		}
	}

}
