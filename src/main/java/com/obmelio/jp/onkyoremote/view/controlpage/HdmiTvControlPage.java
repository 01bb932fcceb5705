/*
 * A TV remote page that sends input, channel, volume and mute commands through a TV controller
 * made for the zone that is current when the view is created. It lays the same kind of opaque CEC
 * cover over the layout as the player page, shown while control is not possible and rechecked on
 * resume and on the cover's delegate callback. A title label is refreshed on resume, and on CEC
 * enable or route changes while the page is registered as an observer between resume and pause.
 */
package com.obmelio.jp.onkyoremote.view.controlpage;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.RemoteApplication;
import com.obmelio.jp.onkyoremote.app.ZoneDevice;
import com.obmelio.jp.onkyoremote.app.controller.TvRemoteController;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.view.widget.CecUncontrollableCoverView;

public class HdmiTvControlPage extends ControlPage
	implements Iscp.StateChangeObserver
{
	private Iscp _iscp;
	private ZoneDevice _zone;
	private TvRemoteController _rc;
	private TextView _titleLabel;
	private CecUncontrollableCoverView _cecCoverView;

	public HdmiTvControlPage()
	{
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_cp_tv, container, false);
	}

	@Override
	protected void onViewCreatedSafe(View view, Bundle savedInstanceState)
	{
		super.onViewCreatedSafe(view, savedInstanceState);

		RemoteApplication app = (RemoteApplication)view.getContext().getApplicationContext();

		_iscp = app.iscp();
		_zone = _iscp.currentZone();

		_rc = TvRemoteController.create(_iscp, _zone.identifer());

		// The third argument is true only for the main zone, and the fourth is true here where the
		// player page passes false. The root must be a FrameLayout for the cast below, and adding
		// the cover last puts it above the buttons.
		_cecCoverView = new CecUncontrollableCoverView(getActivity(), _iscp, _zone.identifer() == ZoneId.MAIN, true);
		((FrameLayout)view).addView(_cecCoverView.createView());
		_cecCoverView.getView().setBackgroundDrawable(new ColorDrawable(view.getResources().getColor(R.color.app_bkgnd)));

		_cecCoverView.setDelegate(new CecUncontrollableCoverView.Delegate() {
			@Override
			public void onCecStateChanged(boolean canControl)
			{
				updateCecCoverVisibility();
			}
		});

		_titleLabel = (TextView)view.findViewById(R.id.title_label);

		setupButton(view, R.id.input_button, new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				_rc.input();
			}
		});
		setupButton(view, R.id.ch_up_button, new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				_rc.channelUp();
			}
		});
		setupButton(view, R.id.ch_down_button, new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				_rc.channelDown();
			}
		});
		setupButton(view, R.id.vol_up_button, new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				_rc.volumeUp();
			}
		});
		setupButton(view, R.id.volume_down_button, new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				_rc.volumeDown();
			}
		});
		setupButton(view, R.id.mute_button, new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				_rc.mute();
			}
		});
	}

	protected void setupButton(View view, int resId, View.OnClickListener listener)
	{
		setupButton(view, resId, true, listener);
	}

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
		updateTitle();

		// Registered after the first title refresh. The removal in onPauseSafe keeps the page from
		// receiving notifications while it is paused.
		_iscp.addStateChangeObserver(this);
	}

	@Override
	protected void onPauseSafe()
	{
		super.onPauseSafe();

		_iscp.removeStateChangeObserver(this);
	}

	private void updateCecCoverVisibility()
	{
		if (_cecCoverView.canControl()) {
			_cecCoverView.getView().setVisibility(View.GONE);
		}
		else {
			_cecCoverView.getView().setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void notifyStateChanged(Iscp.ChangedState state, boolean current, ZoneId zone)
	{
		// Neither the zone nor the current flag is checked, so a CEC change for any zone refreshes
		// the title.
		if (state == Iscp.ChangedState.CEC_ENABLE
		 || state == Iscp.ChangedState.CEC_ROUTE) {
			updateTitle();
		}
	}

	private void updateTitle()
	{
		// When the zone supports multi-downstream routing, the current route's text is put into
		// the format string. Otherwise a fixed title is shown.
		if (_zone.caps().cecMultiDownStreamRoute()) {
			_titleLabel.setText(
			  String.format(getResources().getString(R.string.ctrlHdmiTvMultiDsTitle),
			    _iscp.cecRoute().toString()));
		}
		else {
			_titleLabel.setText(getResources().getString(R.string.ctrlHdmiTvTitle));
		}
	}
}
