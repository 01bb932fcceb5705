/*
 * Remote panel for an amplifier with power, input up and down, volume up and down, and mute
 * buttons; each click forwards to one RiAmpController call built from the given Iscp.
 */
package com.obmelio.jp.onkyoremote.view.popup;

import android.content.Context;
import android.view.View;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.controller.RiAmpController;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;

public class RiAmpRemoteControllerView
extends RemoteControllerView {
	private Iscp _iscp;
	private RiAmpController _rc;

	public RiAmpRemoteControllerView(Context context, Iscp iscp) {
		super(context);
		_iscp = iscp;
		// The controller is created before the view, so it exists whenever a wired button can be
		// clicked.
		_rc = RiAmpController.create(iscp);
		createView(R.layout.layout_remote_ri_amp);
	}

	@Override
	public void onViewCreated(View view) {
		setupButton(R.id.power_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.power();
			}
		});

		setupButton(R.id.input_up_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.inputUp();
			}
		});

		setupButton(R.id.input_down_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.inputDown();
			}
		});

		setupButton(R.id.vol_up_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.volumeUp();
			}
		});

		// Volume down uses volume_down_button while volume up uses vol_up_button, and both ids
		// must match the layout.
		setupButton(R.id.volume_down_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.volumeDown();
			}
		});

		setupButton(R.id.mute_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.mute();
			}
		});
	}
}
