/*
 * Keeps a process-wide flag that follows the screen on and off broadcasts; it starts true, so it
 * reports the screen as on until a screen-off broadcast arrives. ShakeDetectService registers it
 * at runtime and reads isScreenOn before launching.
 */
package obdetix.shakefiletrans.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreenReceiver extends BroadcastReceiver {
	private static boolean screenOn = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			Log.e("Tavi", "Screen Off");
			screenOn = false;
		}
		if(action.equals(Intent.ACTION_SCREEN_ON)) {
			Log.e("Tavi", "Screen On");
			screenOn = true;
		}
	}

	public static boolean isScreenOn() {
		return screenOn;
	}
}
