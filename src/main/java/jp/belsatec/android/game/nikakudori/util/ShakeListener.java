/*
 * Detects shakes from accelerometer events. A low-pass filter tracks the slow part of each axis,
 * and the sum of absolute differences between the raw and filtered values measures sudden motion.
 * When that sum passes the threshold (20 unless given) and more than ten events have come since
 * the last reported shake, the callback gets a smoothed gravity estimate.
 */
package jp.belsatec.android.game.nikakudori.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class ShakeListener implements SensorEventListener {
	
	private static final float DEFAULT_THRESHOLD = 20.0F;
	
	private float power;
	
	private float[] gravity = {0, 0, 0};  // 重力
    private float[] lowpass = {0, 0, 0};  // ローパス
    private float[] acceleration = {0, 0, 0};  // 直近の加速度
    private float powerThreshold;
    private int counter = 0;
    private Callback callback;

    public ShakeListener() {
        this.powerThreshold = DEFAULT_THRESHOLD;
    }

    public ShakeListener(float powerThreshold) {
        this.powerThreshold = powerThreshold;
    }

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
	        counter++;
	        // ローパスフィルタ
	        lowpass[0] = event.values[0] * 0.1f + lowpass[0] * 0.9f;
	        lowpass[1] = event.values[1] * 0.1f + lowpass[1] * 0.9f;
	        lowpass[2] = event.values[2] * 0.1f + lowpass[2] * 0.9f;
	        // ローパスフィルタを通過した直近の加速度を算出
	        acceleration[0] = event.values[0] - lowpass[0];
	        acceleration[1] = event.values[1] - lowpass[1];
	        acceleration[2] = event.values[2] - lowpass[2];
	        // 加速度差分を得る
	        power = Math.abs(acceleration[0]) + Math.abs(acceleration[1]) + Math.abs(acceleration[2]);
	        if (power > powerThreshold) {
	            if (callback != null && counter > 10) {
	            	counter = 0;
	                // The callback receives the listener's own gravity array, which later events
	                // keep changing.
	                callback.onShake(gravity);
	            }
	        }
	        
	        // Gravity is updated after the callback, so a shake reports the estimate from before
	        // this event.
	        gravity[0] = (gravity[0] + lowpass[0]) * 0.5f;
	        gravity[1] = (gravity[1] + lowpass[1]) * 0.5f;
	        gravity[2] = (gravity[2] + lowpass[2]) * 0.5f;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onShake(float[] gravity);
    }

}
