/*
 * A transport page for a player reached over HDMI. It sends stop, pause, play, skip and scan
 * commands through a remote controller made for the zone that is current when the view is created.
 * A cover view is laid over the page and shown whenever it reports that CEC control is not
 * possible, and hidden otherwise. Its visibility is checked on resume and each time the cover's
 * delegate reports a CEC state change.
 */
package com.obmelio.jp.onkyoremote.view.controlpage;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.RemoteApplication;
import com.obmelio.jp.onkyoremote.app.ZoneDevice;
import com.obmelio.jp.onkyoremote.app.controller.BdDvdRemoteController;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.view.widget.CecUncontrollableCoverView;

public class HdmiPlayerControlPage extends ControlPage
{
	private Iscp _iscp;
	private ZoneDevice _zone;
	private BdDvdRemoteController _rc;
	private CecUncontrollableCoverView _cecCoverView;

	public HdmiPlayerControlPage()
	{
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_cp_player, container, false);
	}

	@Override
	protected void onViewCreatedSafe(View view, Bundle savedInstanceState)
	{
		super.onViewCreatedSafe(view, savedInstanceState);

		RemoteApplication app = (RemoteApplication)view.getContext().getApplicationContext();

		_iscp = app.iscp();
		_zone = _iscp.currentZone();

		// The controller is bound to this zone's identifier for the life of the view.
		_rc = BdDvdRemoteController.create(_iscp, _zone.identifer());

		// The third argument is true only for the main zone. The cast on the next line needs the
		// layout's root to be a FrameLayout, and the cover is added last so that it stacks above
		// the buttons.
		_cecCoverView = new CecUncontrollableCoverView(getActivity(), _iscp, _zone.identifer() == ZoneId.MAIN, false);
		((FrameLayout)view).addView(_cecCoverView.createView());
		// An opaque app-background fill, so the shown cover hides the controls beneath it.
		_cecCoverView.getView().setBackgroundDrawable(new ColorDrawable(view.getResources().getColor(R.color.app_bkgnd)));

		_cecCoverView.setDelegate(new CecUncontrollableCoverView.Delegate() {
			@Override
			public void onCecStateChanged(boolean canControl)
			{
				updateCecCoverVisibility();
			}
		});

		setupButton(view, R.id.stop_button, new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				_rc.stop();
			}
		});
		setupButton(view, R.id.pause_button, new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				_rc.pause();
			}
		});
		setupButton(view, R.id.play_button, new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				_rc.play();
			}
		});
		setupButton(view, R.id.prev_button, new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				_rc.trackPrevious();
			}
		});
		setupButton(view, R.id.fr_button, new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				_rc.rew();
			}
		});
		setupButton(view, R.id.ff_button, new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				_rc.ff();
			}
		});
		setupButton(view, R.id.next_button, new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				_rc.trackNext();
			}
		});
	}

	protected void setupButton(View view, int resId, View.OnClickListener listener)
	{
		setupButton(view, resId, true, listener);
	}

	/**
	 * INVISIBLE still keeps the button's layout space, and the listener is attached either way.
	 */
	protected void setupButton(View view, int resId, boolean visible, View.OnClickListener listener)
	{
		View btn = view.findViewById(resId);
		btn.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		btn.setOnClickListener(listener);
	}

	@Override
	protected void onResumeSafe()
	{
		super.onResumeSafe();

		updateCecCoverVisibility();
	}

	private void updateCecCoverVisibility()
	{
		// GONE when control works, so the cover neither draws nor takes taps.
		if (_cecCoverView.canControl()) {
			_cecCoverView.getView().setVisibility(View.GONE);
		}
		else {
			_cecCoverView.getView().setVisibility(View.VISIBLE);
		}
	}
}
