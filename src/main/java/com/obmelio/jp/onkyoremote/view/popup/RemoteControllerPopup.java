/*
 * Builds one tab per remote the current zone allows, taking the list and its order from remotes(),
 * and shows the first when the view is created. A tab click marks only that tab selected and puts
 * a newly built remote view for it in the content frame. With no allowed remote there are no tabs
 * and the frame stays empty.
 */
package com.obmelio.jp.onkyoremote.view.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.ZoneDevice;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;

import java.util.ArrayList;

/**
 * Toolbar popup holding the remote pages the current zone's caps allow, one at a time, picked by
 * a row of tabs. The remote views are package-private here, so this popup creates them.
 */
public class RemoteControllerPopup extends ToolbarPopup {
	/**
	 * These values are also indexes into LABELS, so the two must stay in the same order.
	 */
	private static final int RECEIVER = 0;
	private static final int TV = 1;
	private static final int PLAYER = 2;
	private static final int AMP = 3;
	private static final int CD = 4;
	private static final int[] LABELS = {
		R.string.remoteReceiver, R.string.remoteTv, R.string.remotePlayer, R.string.remoteAmp, R.string.remoteCd
	};

	private Iscp _iscp;
	private ViewGroup _contentFrame;
	private ArrayList<Button> _tabs = new ArrayList<>();

	public RemoteControllerPopup(Context context, Iscp iscp) {
		super(context);
		_iscp = iscp;
	}

	/**
	 * The remotes the current zone's caps allow, in tab order; empty when there is none.
	 */
	public static ArrayList<Integer> remotes(Iscp iscp) {
		ZoneDevice.Caps caps = iscp.currentZone().caps();
		ArrayList<Integer> remotes = new ArrayList<>();
		if (caps.enableCursor()) {
			remotes.add(RECEIVER);
		}
		if (caps.cecTvControl()) {
			remotes.add(TV);
		}
		if (caps.cecBdControl()) {
			remotes.add(PLAYER);
		}
		if (caps.riAmpControl()) {
			remotes.add(AMP);
		}
		// CD is added once, whether its control comes by RI or directly.
		if (caps.riCdControl() || caps.cdControl()) {
			remotes.add(CD);
		}
		return remotes;
	}

	@Override
	public View createView() {
		View view = inflateResourceLayout(R.layout.layout_popup_remote);
		LinearLayout tabFrame = (LinearLayout)view.findViewById(R.id.remote_tab_frame);
		_contentFrame = (ViewGroup)view.findViewById(R.id.remote_content_frame);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		ArrayList<Integer> remotes = remotes(_iscp);
		for (final int remote : remotes) {
			final Button tab = (Button)inflater.inflate(R.layout.layout_popup_remote_tab, tabFrame, false);
			tab.setText(LABELS[remote]);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showRemote(tab, remote);
				}
			});
			tabFrame.addView(tab);
			// _tabs is filled in the same order as remotes, which pairs the first tab with
			// remotes.get(0) below.
			_tabs.add(tab);
		}
		if (!_tabs.isEmpty()) {
			showRemote(_tabs.get(0), remotes.get(0));
		}
		return view;
	}

	/**
	 * A new remote view is made on every switch, so it binds the zone current at that moment.
	 */
	private void showRemote(Button tab, int remote) {
		for (Button b : _tabs) {
			// Only the clicked tab is shown selected.
			b.setSelected(b == tab);
		}
		RemoteControllerView rc;
		switch (remote) {
		case RECEIVER:
			// The other view serves later models too (its INFO label is for 2016 and later).
			rc = _iscp.deviceInfo().year() == 2011 ?
					new DeviceRemoteControllerView2011(getContext(), _iscp) :
					new DeviceRemoteControllerView(getContext(), _iscp);
			break;
		case TV:
			rc = new TvRemoteControllerView(getContext(), _iscp);
			break;
		case PLAYER:
			rc = new BdDvdPlayerRemoteControllerView(getContext(), _iscp);
			break;
		case AMP:
			rc = new RiAmpRemoteControllerView(getContext(), _iscp);
			break;
		// The default covers CD and any other value.
		default:
			rc = new RiCdPlayerRemoteControllerView(getContext(), _iscp);
			break;
		}
		// Removes the previous remote's view before the new one goes in.
		_contentFrame.removeAllViews();
		_contentFrame.addView(rc.getView());
	}
}
