/*
 * Process-wide stopwatch that logs, for each call, the seconds since a start point and since the
 * previous call, tagged with a caller key. getInstance lazily creates the single shared instance.
 * stop records a time; stopReset moves the start point to now first.
 */
package de.mitano.defiapp.controller;

import android.util.Log;

public class StopTimer {

	private static StopTimer uniqueInstance;
	/**
	 * A value of -1 marks that no start point has been taken yet.
	 */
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
		long nanos = System.nanoTime();
		// On the first call or right after stopReset, the start moves to now, so the logged total
		// is 0.
		if (startTime == -1 || reset)
			startTime = nanos;
		if (lastTime == 0)
			lastTime = nanos;
		long diff = nanos - startTime;
		long diffLast = nanos - lastTime;
		// Converts nanoseconds to seconds, for example 1,500,000,000 ns gives 1.5.
		double seconds = diff / 1000000000.0;
		double secondsLast = diffLast / 1000000000.0;

		Log.d("StopTimer", "/" + seconds + "/s/ diff:" + "/" + secondsLast + "/ key:/" + key);
		lastTime = nanos;
		reset = false;

	}

	public void stopReset(String key) {
		// The flag is read and cleared by stop, so only this one call restarts the total.
		reset = true;
		stop(key);
	}
}
