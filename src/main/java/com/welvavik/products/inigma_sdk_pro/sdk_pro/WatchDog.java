/*
 * Runs one timeout callback after a given number of seconds on a daemon Timer thread, so the timer
 * never keeps the process alive.
 */
package com.welvavik.products.inigma_sdk_pro.sdk_pro;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot scan timeout. OnTimeout runs on the timer's own thread, with no lock of the watchdog
 * held, because SDK calls Stop under SDK.sync and OnTimeout takes SDK.sync.
 */
public class WatchDog
{
	public interface Observer
	{
		void OnTimeout();
	}
	
	Timer timer = new Timer("WatchDog", true);
	TimerTask task = null;
	
	/**
	 * Arms the timer, dropping any earlier one.
	 */
	public void Start(int seconds, final Observer observer)
	{
		// Cancelling first keeps at most one task armed; cancelling a task whose run has already
		// begun does not interrupt it.
		Stop();
		
		task = new TimerTask() { public void run() {
			observer.OnTimeout();
		} };
		// The long multiplier avoids int overflow for large second counts.
		timer.schedule(task, seconds*1000L);
	}
	
	/**
	 * Safe when nothing is armed.
	 */
	public void Stop()
	{
		if (task != null)
		{
			task.cancel();
			task = null;
		}
	}
}
