/*
 * Remote panel for a CD player. The constructor builds a CdRemoteController from the given Iscp
 * and inflates the layout, and onViewCreated binds each button to one controller call. Transport
 * buttons cover power, stop, pause, play, track skip, rewind and fast forward, plus repeat and
 * random. The number pad sends the digit named in its button id.
 */
package com.obmelio.jp.onkyoremote.view.popup;

import android.content.Context;
import android.view.View;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.controller.CdRemoteController;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;

public class RiCdPlayerRemoteControllerView
extends RemoteControllerView {
	private Iscp _iscp;
	private CdRemoteController _rc;

	public RiCdPlayerRemoteControllerView(Context context, Iscp iscp) {
		super(context);
		_iscp = iscp;
		// The controller is created before createView, so every listener bound during inflation
		// has a controller to call.
		_rc = CdRemoteController.create(iscp);
		createView(R.layout.layout_remote_ri_cd_player);
	}

	@Override
	public void onViewCreated(View view) {
		// Each setupButton call uses the default visible state and no label, so the buttons keep
		// the text or image set in the layout.
		setupButton(R.id.power_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.power();
			}
		});

		setupButton(R.id.stop_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.stop();
			}
		});

		setupButton(R.id.pause_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.pause();
			}
		});

		setupButton(R.id.play_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.play();
			}
		});

		// Track skip (prev, next) and seek (fr, ff) are separate buttons bound to separate
		// controller calls.
		setupButton(R.id.prev_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.trackPrevious();
			}
		});

		// fr_button drives rew, so the id and the method name differ; match them by this binding
		// rather than by name.
		setupButton(R.id.fr_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.rew();
			}
		});

		setupButton(R.id.ff_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.ff();
			}
		});

		setupButton(R.id.next_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.trackNext();
			}
		});

		setupButton(R.id.repeat_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.repeat();
			}
		});

		setupButton(R.id.random_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.random();
			}
		});

		// Digit buttons pass their digit to number(n); for example, num_3_button sends number(3).
		setupButton(R.id.num_0_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.number(0);
			}
		});

		setupButton(R.id.num_1_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.number(1);
			}
		});

		setupButton(R.id.num_2_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.number(2);
			}
		});

		setupButton(R.id.num_3_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.number(3);
			}
		});

		setupButton(R.id.num_4_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.number(4);
			}
		});

		setupButton(R.id.num_5_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.number(5);
			}
		});

		setupButton(R.id.num_6_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.number(6);
			}
		});

		setupButton(R.id.num_7_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.number(7);
			}
		});

		setupButton(R.id.num_8_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.number(8);
			}
		});

		setupButton(R.id.num_9_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.number(9);
			}
		});

		setupButton(R.id.num_0_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.number(0);
			}
		});

		// num_10_button passes 10 as a single value, not the digits 1 and 0.
		setupButton(R.id.num_10_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.number(10);
			}
		});
	}
}
