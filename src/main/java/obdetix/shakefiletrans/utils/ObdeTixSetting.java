/*
 * Holds the name of the app's preferences store and the keys for shake settings, boot start, zip
 * use, storage device, help display, service state and network name and password, so that readers
 * and writers use the same strings.
 */
package obdetix.shakefiletrans.utils;

public class ObdeTixSetting {
	public static final String APP_PREFERENCES = "ObdeTixPreferences";

	// Stored by preference
	public static final String PREF_SHAKE_COUNTER = "ShakeCounter";
	public static final String PREF_SHAKE_TIME = "ShakeTime";
	public static final String PREF_SHAKE_LEVEL = "ShakeLevel";
	public static final String PREF_SERVICE_START_AT_BOOT = "ServiceStartAtBoot";
	public static final String PREF_DOUBLE_SHAKE = "DoubleShake";
	public static final String PREF_USING_ZIP = "ZipFile";
	public static final String PREF_STORAGE_DEVICE = "StorageDevice";
	public static final String PREF_HOW_TO_USE_DO_NOT_SHOW = "HowToUse";
	public static final String PREF_SERVICE_DISABLE = "ServiceDisable";
	
	public static final String PREF_NETWORK_NAME = "NetworkName";
	public static final String PREF_NETWORK_PASS = "NetworkPass";

}
