/*
 * Runs a delegate once after a delay, or repeatedly, on a daemon Timer. With thread=true each run
 * is posted to a Handler created on the thread that called create; otherwise the delegate runs on
 * the timer thread.
 */
package com.obmelio.jp.onkyoremote.util;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class RepeatTask {
	public interface Delegate {
		abstract public void run();
	}
	
	private Delegate _delegate;
	private Handler _handler;
	private Timer _repeatTimer;
	private final Object _lock = new Object();
	
	private RepeatTask() {
	}
	
	public static RepeatTask create(Delegate delegate, boolean thread) {
		RepeatTask timer = new RepeatTask();
		timer._delegate = delegate;
		if (thread) {
			timer._handler = new Handler();
		}
		return timer;
	}
	
	public void start(boolean repeat, int interval) {
		if (_repeatTimer != null) {
			stop();
		}
		_repeatTimer = new Timer(true);
		if (repeat) {
			// Repeating runs start at once and then recur every interval ms; a single run waits
			// interval ms.
			_repeatTimer.schedule(new Task(), 0, interval);
		} else {
			_repeatTimer.schedule(new Task(), interval);
		}
	}
	public void stop() {
		if (_repeatTimer != null) {
			_repeatTimer.cancel();
			_repeatTimer = null;
			// The empty block waits for any Task.run already holding _lock to finish before stop
			// returns.
			synchronized (_lock) {
			}
		}
	}
	
	private class Task extends TimerTask
	{
		@Override
		public void run() {
			synchronized (_lock) {
				if (_handler != null) {
					_handler.post(new Runnable() {
						@Override
						public void run() {
							_delegate.run();
						}
					});
				} else {
					_delegate.run();
				}
			}
		}
	}
}
