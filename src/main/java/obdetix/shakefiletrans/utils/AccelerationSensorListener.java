/*
 * Turns accelerometer events into single-shake and double-shake callbacks. Each event can pass
 * through a high-pass filter that subtracts a running gravity estimate. The magnitude of the
 * resulting vector goes to OnBaseListener when it is above 1, and is compared with the threshold
 * for shake counting. shakeCount and prevShakeTime carry state across events. As a result, counter
 * shakes inside interval milliseconds produce onDoubleShake, and every other shake produces
 * onShake.
 */
package obdetix.shakefiletrans.utils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Listener that detects shaking using accelerometer.
 * user can set threshold, interval and shake counter.
 */

public class AccelerationSensorListener implements SensorEventListener {

    public interface OnShakeListener {
        public void onShake();
        public void onDoubleShake();
    }

    public interface OnBaseListener {
        public void onEventReceived(SensorEvent sensorEvent, float force, long latestEventTimestamp);
    }

    private static final float ALPHA = 0.8f; // constant for our high-pass filter
    private boolean useHighPassFilter;
    /**
     * With the filter on, only every tenth event is evaluated, while the filter itself still
     * updates on every event.
     */
    private static final int HIGH_PASS_MINIMUM = 10;
    private static final int BASE_THRESHOLD = 1;

    private float threshold;
    private long interval;
    private int counter;
    private int shakeCount;
    private long prevShakeTime;

    private OnShakeListener onShakeListener;
    private OnBaseListener onBaseListener;
    public static final float THRESHOLD = 10f;

    // gravity constants
    private float[] gravity;
    private int highPassCount = 0;

    /**
     * Constructor sets shake threshold to threshold (recommended value THRESHOLD)
     * @param useHighPassFilter whether to use high pass filter
     * @param threshold the threshold of shaking
     */
    public AccelerationSensorListener(boolean useHighPassFilter, float threshold){
        this.threshold = threshold;
        this.interval = 1000;
        this.shakeCount = 0;
        this.highPassCount = 0;
        this.counter = 2;
        this.gravity = new float[3];
        this.useHighPassFilter = useHighPassFilter;
        // Starts the timing window at construction, so the first shake is measured against this
        // moment.
        this.prevShakeTime = System.currentTimeMillis();
    }

    /**
     * Specifying number of shakes(Default 2);
     * @param counter
     */
    public void setCounter(int counter){
        this.counter = counter;
    }

    /**
     * Specifying the interval allowed to shake twice
     * @param interval
     */
    public void setInterval(long interval){
        this.interval = interval;
    }

    /**
     * specifying onShake Listener
     * @param listener the ShakeListener
     */
    public void setOnShakeListener(OnShakeListener listener){
        this.onShakeListener = listener;
    }

    /**
     * specifying onBaseListener
     * @param listener
     */
    public void setOnBaseListener(OnBaseListener listener){
        this.onBaseListener = listener;
    }

    /**
     * Set threshold for detection
     * @param threshold
     */
    public void setThreshold(float threshold){
        this.threshold = threshold;
    }

    /**
     * Set Interval for double shake detection
     * @param interval
     */
    public void setInterval(int interval){
        this.interval = interval;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Cloned so the filter never changes event.values, which the base listener still receives
        // as delivered.
        float[] values = event.values.clone();
        if(useHighPassFilter) {
            values = highPass(values[0], values[1], values[2]);
        }

        // This test short-circuits. Without the filter, highPassCount never grows and each event
        // is processed. With the filter, events 1 to 9 are skipped and the tenth is evaluated,
        // after which the count resets.
        if(!useHighPassFilter || (++highPassCount>= HIGH_PASS_MINIMUM)){
            float power = (float)Math.sqrt(values[0]*values[0]+values[1]*values[1]+values[2]*values[2]);
            long curTime = System.currentTimeMillis();
            if(power>BASE_THRESHOLD && onBaseListener!=null){
                onBaseListener.onEventReceived(event, power, curTime);
            }
            if(power>threshold)
            {
                shakeCount++;
                curTime = System.currentTimeMillis();

                // Example with counter 2 and interval 1000. A shake at t gives count 1 and
                // onShake. Another at t+400 gives count 2 inside the interval, so onDoubleShake
                // fires and the count resets. Each event above the threshold counts as one shake.
                if(shakeCount>=counter&&curTime-prevShakeTime<interval){
                    if(onShakeListener!=null)
                        onShakeListener.onDoubleShake();
                    shakeCount = 0;
                }
                else {
                    if(onShakeListener!=null)
                        onShakeListener.onShake();
                }
                // Suppose the second shake comes late, at t+1500 with no quieter event in between.
                // It then fires onShake, and this line resets the count.
                if(curTime-prevShakeTime>interval&&shakeCount>=counter)
                    shakeCount=0;

                prevShakeTime = curTime;
            }

            else{
                curTime = System.currentTimeMillis();
                // A quiet event arriving more than interval after the last shake abandons a
                // partial sequence.
                if(curTime-prevShakeTime>interval)
                    shakeCount = 0;
            }
            highPassCount=0;
        }
    }

    private float[] highPass(float x, float y, float z)
    {
        float[] filteredValues = new float[3];


        // This is an exponential moving average that keeps 80% of the old estimate and adds 20% of
        // the new reading. Gravity starts at zero, so the early filtered values are close to the
        // raw readings.
        gravity[0] = ALPHA*gravity[0] + (1-ALPHA)*x;
        gravity[1] = ALPHA*gravity[1] + (1-ALPHA)*y;
        gravity[2] = ALPHA*gravity[2] + (1-ALPHA)*z;

        filteredValues[0] = x - gravity[0];
        filteredValues[1] = y - gravity[1];
        filteredValues[2] = z - gravity[2];

        return filteredValues;
    }
}
