/*
 * Drives an AccelerationSensorListener with accelerometer events built through Robolectric shadows
 * and records each callback as "shake" or "double" in a shared list. The tests then compare the
 * order of callbacks with the listener's threshold, count, interval and high-pass rules. Each
 * listener comes from listener(), which always passes 10f as the second constructor argument and
 * hooks up the recorder. Events carry only an x value, with y and z left at zero.
 */
package obdetix.shakefiletrans.utils;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The shake rules: threshold, counter, interval and the high-pass filter's every tenth event. */
@RunWith(RobolectricTestRunner.class)
public class AccelerationSensorListenerTest {
	/**
	 * JUnit makes a new test instance for each method, so this list starts empty in every test,
	 * and only the second half of the gap test has to clear it.
	 */
	final List<String> mShakes = new ArrayList<String>();

	AccelerationSensorListener listener(boolean highPass, long interval) {
		AccelerationSensorListener listener = new AccelerationSensorListener(highPass, 10f);
		listener.setInterval(interval);
		listener.setOnShakeListener(new AccelerationSensorListener.OnShakeListener() {
			public void onShake() {
				mShakes.add("shake");
			}

			public void onDoubleShake() {
				mShakes.add("double");
			}
		});
		return listener;
	}

	static void event(AccelerationSensorListener listener, float x) {
		listener.onSensorChanged(SensorEventBuilder.newBuilder().setValues(new float[] { x, 0f, 0f })
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).build());
	}

	@Test
	public void twoShakesWithinTheIntervalMakeADoubleAndTheCountRestarts() {
		// The assertion expects the 5f reading to add nothing. The first 30f gives a shake and the
		// second a double. The third is reported as a single shake again, so the count restarts
		// after the double.
		AccelerationSensorListener listener = listener(false, 1000);
		event(listener, 5f);
		event(listener, 30f);
		event(listener, 30f);
		event(listener, 30f);
		assertEquals("[shake, double, shake]", mShakes.toString());
	}

	@Test
	public void gapsLongerThanTheIntervalDropThePartialCount() throws Exception {
		// a quiet reading after the gap abandons the count
		AccelerationSensorListener listener = listener(false, 200);
		event(listener, 30f);
		// Sleeping 400 ms is twice the 200 ms interval, so the next reading arrives after the gap
		// has run out.
		Thread.sleep(400);
		event(listener, 0f);
		event(listener, 30f);
		event(listener, 30f);
		assertEquals("[shake, shake, double]", mShakes.toString());

		// a shake that reaches the count after the gap does not keep it
		mShakes.clear();
		listener = listener(false, 200);
		event(listener, 30f);
		Thread.sleep(400);
		// Each of these readings is expected as a single shake, so the count held before the gap
		// is not carried over.
		event(listener, 30f);
		event(listener, 30f);
		assertEquals("[shake, shake, shake]", mShakes.toString());
	}

	@Test
	public void theHighPassFilterMeasuresEveryTenthEventWithoutGravity() {
		AccelerationSensorListener listener = listener(true, 1000);
		for (int i = 0; i < 9; i++)
			event(listener, 0f);
		// Only this tenth reading is expected to be measured, giving one shake.
		event(listener, 60f);
		assertEquals(1, mShakes.size());
		// nine strong readings go unmeasured, and by the tenth the steady part is filtered out
		for (int i = 0; i < 10; i++)
			event(listener, 60f);
		assertEquals(1, mShakes.size());
	}
}
