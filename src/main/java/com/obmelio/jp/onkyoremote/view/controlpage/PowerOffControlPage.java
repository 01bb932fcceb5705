/*
 * A page with a single power-on button, which asks the current zone to turn on and locks the
 * button while the request is pending. A tap disables and selects the button, schedules a 3000 ms
 * timer slot to restore it, and then sends the power command. The timer exists only between resume
 * and pause, so tap handling relies on the page being resumed.
 */
package com.obmelio.jp.onkyoremote.view.controlpage;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.RemoteApplication;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.view.UiTimer;

public class PowerOffControlPage extends ControlPage
{
	/**
	 * Slot 0 is the only timer slot, and NUM_TIMER sizes the timer for exactly that one slot.
	 */
	private static final int TIMER_POWER_RESET = 0;
	private static final int NUM_TIMER = 1;

	private Iscp _iscp;
	private UiTimer _powerResetTimer;
	private ImageButton _powerOnButton;

	public PowerOffControlPage()
	{
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_cp_power_off, container, false);
	}

	@Override
	protected void onViewCreatedSafe(View view, Bundle savedInstanceState)
	{
		super.onViewCreatedSafe(view, savedInstanceState);

		RemoteApplication app = (RemoteApplication)view.getContext().getApplicationContext();

		_iscp = app.iscp();
		_powerOnButton = (ImageButton)view.findViewById(R.id.power_on_button);
		_powerOnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				_powerOnButton.setEnabled(false);
				_powerOnButton.setSelected(true);

				// After 3000 ms the button is restored whether or not the power state has changed,
				// so an unanswered request does not leave it locked.
				_powerResetTimer.schedule(TIMER_POWER_RESET, 3000, new Runnable() {
					@Override
					public void run()
					{
						_powerOnButton.setSelected(false);
						_powerOnButton.setEnabled(true);
					}
				});

				_iscp.currentZone().setPower(true);
			}
		});
	}

	@Override
	protected void onResumeSafe()
	{
		super.onResumeSafe();

		// A fresh timer is made on each resume, because onPauseSafe cancels and drops the previous
		// one.
		_powerResetTimer = new UiTimer(new Handler(), NUM_TIMER);
	}

	@Override
	protected void onPauseSafe()
	{
		super.onPauseSafe();

		// Cancelling drops a pending re-enable so it never runs while the page is paused; the
		// button is re-enabled here instead.
		_powerResetTimer.cancelAll();
		_powerResetTimer = null;
		_powerOnButton.setSelected(false);
		_powerOnButton.setEnabled(true);
	}
}
