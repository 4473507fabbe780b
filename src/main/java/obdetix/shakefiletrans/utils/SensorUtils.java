/*
 * Checks whether the device has a sensor of a given type and fetches the first one listed, both
 * through the system SensorManager.
 */
package obdetix.shakefiletrans.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.List;

public class SensorUtils {

	public static boolean isAccelerometerSupported(Context context) {
		return checkSensorAvaiability(context, Sensor.TYPE_ACCELEROMETER);
	}

	public static boolean checkSensorAvaiability(Context context, int sensorType) {
		boolean result = false;

		SensorManager manager = (SensorManager) context.getSystemService(
				Context.SENSOR_SERVICE);
		// An empty list, not null, means no sensor of that type.
		List<Sensor> sensors = manager.getSensorList(sensorType);
		if (sensors.size() > 0) {
			result = true;
		}

		return result;
	}

	public static Sensor getSensor(Context context, int sensorTypeId) {

		SensorManager manager = (SensorManager) context.getSystemService(
				Context.SENSOR_SERVICE);
		List<Sensor> sensors = manager.getSensorList(sensorTypeId);
		if (sensors.size() > 0) {
			return sensors.get(0);
		}
		return null;
	}
}
