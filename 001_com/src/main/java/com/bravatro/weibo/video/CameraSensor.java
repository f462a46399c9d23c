/*
 * Watches the accelerometer and, once the phone moves, sends message 102 to the given Handler 800
 * ms later; the owner pairs regist and unregist.
 */
package com.bravatro.weibo.video;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

public class CameraSensor implements SensorEventListener {
	final float INTERVAL = 0.8f;

	SensorManager mSensorManager;
	Handler mHandler;
	float prevX, prevY, prevZ;
	long prevTime;

	public CameraSensor(SensorManager sensorManager, Handler handler) {
		mSensorManager = sensorManager;
		mHandler = handler;
	}

	public void regist() {
		Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void unregist() {
		mSensorManager.unregisterListener(this);
	}

	public void onSensorChanged(SensorEvent event) {
		long currTime = System.currentTimeMillis();
		// Samples arriving within 200 ms of the last accepted one are ignored.
		if (currTime - prevTime < 200)
			return;
		prevTime = currTime;
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		float deltax = Math.abs(x - prevX);
		float deltay = Math.abs(y - prevY);
		float deltaz = Math.abs(z - prevZ);
		// A change above INTERVAL on any axis since the last accepted sample counts as movement;
		// the first accepted sample is compared against the initial zeros.
		if (deltax > INTERVAL || deltay > INTERVAL || deltaz > INTERVAL) {
			// 手机晃动后延迟通知
			mHandler.removeMessages(102);
			mHandler.sendEmptyMessageDelayed(102, 800);
		}

		prevX = x;
		prevY = y;
		prevZ = z;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
}
