/*
 * Toolbar popup with a mute toggle for the current zone, whose selected state follows the device.
 * A click flips the button at once and arms a 3-second timer that resyncs the button from the zone
 * in case no confirmation arrives. A MUTE change for the current zone cancels that timer and
 * resyncs at once. Observer registration and timer cleanup are tied to the view's attach and
 * detach hooks.
 */
package com.obmelio.jp.onkyoremote.view.popup;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.ZoneDevice;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.view.UiTimer;

public class PreoutVolumePopup extends ToolbarPopup
implements Iscp.StateChangeObserver {
	/** Reset mute parameter. */
	private static final int TIMER_MUTE_RESET = 0;
	/** Max timer number. */
	private static final int NUM_TIMER = TIMER_MUTE_RESET + 1;

	/** ISCP. */
	private Iscp _iscp;
	/** Popup view. */
	private View _view;
	/** Mute button. */
	private ImageButton _muteButton;
	/** Timer. */
	private UiTimer _timer;

	/**
	 * Construct this object.
	 * @param context Context.
	 * @param handler UI thread handler for UiTimer.
	 * @param iscp ISCP.
	 */
	public PreoutVolumePopup(Context context, Handler handler, Iscp iscp) {
		super(context);
		_iscp = iscp;
		_timer = new UiTimer(handler, NUM_TIMER);
	}

	@Override
	public View createView() {
		_view = inflateResourceLayout(R.layout.layout_popup_volume_preout);

		_muteButton = (ImageButton)_view.findViewById(R.id.mute_button);
		_muteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZoneDevice zone = _iscp.currentZone();
				boolean doMute = false;
				// Requests the opposite of the zone's current mute state.
				if (!zone.mute()) doMute = true;

				zone.setMute(doMute);
				// Update immediately to reduce the latency visually.
				_muteButton.setSelected(doMute);

				// Reset mute state.
				_timer.schedule(TIMER_MUTE_RESET, 3 * 1000, new Runnable() {
					@Override
					public void run() {
						// Reads the zone's reported state, so a request the device never applied
						// makes the button snap back.
						_muteButton.setSelected(_iscp.currentZone().mute());
					}
				});
			}
		});

		return _view;
	}

	@Override
	protected void onViewAttached(View v) {
		_iscp.addStateChangeObserver(this);
		// Syncs the button on attach, since changes made while detached were not observed.
		_muteButton.setSelected(_iscp.currentZone().mute());
	}

	@Override
	protected void onViewDetached(View v) {
		// Cancels the pending reset so it cannot touch the button after detach.
		_timer.cancelAll();
		_iscp.removeStateChangeObserver(this);
	}

	@Override
	public void notifyStateChanged(Iscp.ChangedState state, boolean isCurrentZone,
											ZoneId zoneId) {
		if (isCurrentZone &&
				state == Iscp.ChangedState.MUTE) {
			_timer.cancel(TIMER_MUTE_RESET);
			_muteButton.setSelected(_iscp.currentZone().mute());
		}
	}
}
