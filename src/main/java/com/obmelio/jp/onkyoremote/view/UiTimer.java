package com.obmelio.jp.onkyoremote.view;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Numbered timer slots, 0 to max-1, whose callbacks run on the given Handler's thread. Scheduling
 * a slot cancels whatever was pending in it.
 */
public class UiTimer
{
	public UiTimer(Handler handler, int max)
	{
		_handler = handler;
		_timers = new Timer[max];
	}
	public boolean isRunning(int which)
	{
		return _timers[which] != null;
	}
	public void schedule(int which, int delay, int period, final Runnable run)
	{
		cancel(which);
		_timers[which] = new Timer();
		TimerTask task = makeTimerTaskForRunnable(which, run, false);
		_timers[which].schedule(task, delay, period);
	}
	public void schedule(int which, int delay, final Runnable run)
	{
		cancel(which);
		_timers[which] = new Timer();
		TimerTask task = makeTimerTaskForRunnable(which, run, true);
		_timers[which].schedule(task, delay);
	}
	private TimerTask makeTimerTaskForRunnable(final int at, final Runnable run, final boolean oneshot)
	{
		final Timer timer = _timers[at];
		final Runnable runWrap = new Runnable()
		{
			@Override
			public void run()
			{
				// A run posted before its slot was cancelled or scheduled again is dropped, since
				// the slot no longer holds its timer. One-shot slots are freed before the
				// callback, so it can reschedule the same slot.
				if (UiTimer.this._timers[at] == timer)
				{
					if (oneshot)
					{
						UiTimer.this.cancel(at);
					}
					run.run();
				}
			}
		};
		return new TimerTask()
		{
			@Override
			public void run()
			{
				UiTimer.this._handler.post(runWrap);
			}
		};
	}
	public void cancel(int which)
	{
		if (_timers[which] != null)
		{
			_timers[which].cancel();
			_timers[which] = null;
		}
	}
	public void cancelAll()
	{
		for (int i = 0; i < _timers.length; i++)
		{
			if (_timers[i] != null)
			{
				_timers[i].cancel();
				_timers[i] = null;
			}
		}
	}
	private Handler _handler;
	private Timer[] _timers;
}
