package de.mitano.defiapp.controller;

import android.util.Log;

public class StopTimer {

	private static StopTimer uniqueInstance;
	private long startTime = -1;
	private long lastTime = 0;
	private boolean reset = false;

	private StopTimer() {
	}

	public static StopTimer getInstance() {
		if (uniqueInstance == null)
			uniqueInstance = new StopTimer();
		return uniqueInstance;
	}

	public void stop(String key) {
		long millis = System.nanoTime();
		if (startTime == -1 || reset == true)
			startTime = millis;
		if (lastTime == 0)
			lastTime = millis;
		long diff = millis - startTime;
		long diffLast = millis - lastTime;
		double seconds = (double) (diff / 1000000000.0);
		double secondsLast = (double) (diffLast / 1000000000.0);

		Log.d("StopTimer", "/" + seconds + "/s/ diff:" + "/" + secondsLast + "/ key:/" + key);
		lastTime = millis;
		reset = false;

	}

	public void stopReset(String key) {
		reset = true;
		stop(key);
	}
}
