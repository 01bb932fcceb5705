/*
 * Toolbar popup with mute, volume down and volume up buttons, each sending one RiAmpController
 * command for the given Iscp; unlike the preout popup, it keeps no mute state.
 */
package com.obmelio.jp.onkyoremote.view.popup;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.controller.RiAmpController;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;

public class RiVolumePopup extends ToolbarPopup {
	private Iscp _iscp;
	private RiAmpController _rc;
	private View _view;

	public RiVolumePopup(Context context, Iscp iscp) {
		super(context);
		_iscp = iscp;
	}

	@Override
	public View createView() {
		_view = inflateResourceLayout(R.layout.layout_popup_volume_ri);

		// Because the controller is created here, _rc is null until createView runs and a new
		// controller is built on each call; buttons can only be clicked after this point.
		_rc = RiAmpController.create(_iscp);

		ImageButton muteButton = (ImageButton)_view.findViewById(R.id.mute_button);
		muteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.mute();
			}
		});

		ImageButton volumeDownButton =
				(ImageButton)_view.findViewById(R.id.volume_down_button);
		volumeDownButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.volumeDown();
			}
		});

		ImageButton volumeUpButton =
				(ImageButton)_view.findViewById(R.id.volume_up_button);
		volumeUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_rc.volumeUp();
			}
		});

		return _view;
	}
}
