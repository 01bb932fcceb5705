/*
 * Shows the current zone's input selectors and network services as a list that slides vertically
 * in and out of its container. onAttach builds one row list from the zone's selectors and
 * capability flags; the adapter draws it, and clicks go to the same list by position. Each row
 * makes its own view and its select decides whether the list closes. While resumed, the fragment
 * observes ISCP state and, when a UPnP renderer is found or lost, refreshes only the progress
 * spinner of the visible "this device" row.
 */
package com.obmelio.jp.onkyoremote.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.Resources;
import com.obmelio.jp.onkyoremote.app.RemoteApplication;
import com.obmelio.jp.onkyoremote.app.ZoneDevice;
import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceId;
import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.SelectorInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;

import java.util.ArrayList;

public class SelectorListFragment extends ListFragment
	implements Iscp.StateChangeObserver
{
	private Iscp _iscp;
	/**
	 * Slide distance for onCreateAnimator, taken from the container when the view is made; a
	 * container not yet laid out reports 0, which makes the slide a no-op.
	 */
	private int _containerHeight;
	private ArrayList<SelectorListItem> _items;
	/**
	 * Position of the THIS_DEVICE row in _items, or -1 when the zone has UPnP off and no such row
	 * exists.
	 */
	private int _upnpIndex;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		_containerHeight = container.getHeight();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setDivider(Resources.colorDrawable(R.color.selector_popup_table_separator));
		getListView().setDividerHeight(1);
	}

	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
		// Only open and close transitions get the vertical slide; any other transit falls back to
		// the default animator.
		if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN ||
			transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
		{
			// Entering slides from one container height above into place and exiting reverses it;
			// with a 400px container, enter runs y from -400 to 0.
			return (enter ?
				ObjectAnimator.ofFloat(this, "y", -_containerHeight, 0) :
				ObjectAnimator.ofFloat(this, "y", 0, -_containerHeight));
		}
		return super.onCreateAnimator(transit, enter, nextAnim);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// Rows are ordered: all selectors, then the header if either network capability is on,
		// then the THIS_DEVICE row, then each direct network service.
		ArrayList<SelectorListItem> items = new ArrayList<SelectorListItem>();
        _iscp = ((RemoteApplication)activity.getApplication()).iscp();
        ZoneDevice zone = _iscp.currentZone();
		for (SelectorInfo si : zone.selectors().items()) {
			items.add(new SelectorItem(si));
		}
		if (zone.caps().upnpEnable() || zone.caps().directNetworkServiceSelect()) {
			items.add(new NetworkServiceHeaderItem());
		}
		_upnpIndex = -1;
		if (zone.caps().upnpEnable()) {
			// Taken before the add, so it equals the new row's index; with five selectors plus the
			// header it is 6.
			_upnpIndex = items.size();
			items.add(new NetworkServiceItem(_iscp.networkServices().findService(NetworkServiceId.THIS_DEVICE)));
		}
		if (zone.caps().directNetworkServiceSelect()) {
			for (NetworkServiceInfo si : _iscp.networkServices().items()) {
				items.add(new NetworkServiceItem(si));
			}
		}
		// The adapter gets this same list, so a click position or _upnpIndex indexes the row the
		// adapter drew.
		_items = items;
		
		setListAdapter(new SelectorListAdapter(items));
	}
	
	@Override
	public void onDetach() {
		super.onDetach();

		((MainActivity)getActivity()).onSelectorListDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Observing only between onResume and onPause keeps state callbacks from touching the list
		// view while it is not in the foreground.
		_iscp.addStateChangeObserver(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		_iscp.removeStateChangeObserver(this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Header rows and a THIS_DEVICE row without a connected renderer return false, so the list
		// stays open.
		if (_items.get(position).select(_iscp)) {
			((MainActivity)getActivity()).closeSelectorList();
		}
	}

	/* (非 Javadoc)
	 * @see com.obmelio.jp.onkyoremote.app.iscp.Iscp.StateChangeObserver#
	 * notifyStateChanged(com.obmelio.jp.onkyoremote.app.iscp.Iscp.ChangedState, boolean, com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId)
	 */
	@Override
	public void notifyStateChanged(Iscp.ChangedState state, boolean current, ZoneId zone) {
		if (state == Iscp.ChangedState.UPNP_RENDERER_DISCOVERED ||
			state == Iscp.ChangedState.UPNP_RENDERER_LOST)
		{
			if (_upnpIndex != -1) {
				ListView lv = getListView();
				// Only rows on screen have a child view; others are refreshed by updateProgress
				// when getView next builds them.
				if (lv.getFirstVisiblePosition() <= _upnpIndex && _upnpIndex <= lv.getLastVisiblePosition()) {
					// Child views are indexed from the first visible row; with first visible 2 and
					// _upnpIndex 6 this is child 4.
					View view = lv.getChildAt(_upnpIndex - lv.getFirstVisiblePosition());
					if (view != null) {
						// The tag set in NetworkServiceItem.getView holds the service id, so this
						// check confirms the child is the THIS_DEVICE row before the cast below.
						Integer serviceId = (Integer)view.getTag();
						if (serviceId == NetworkServiceId.THIS_DEVICE.id()) {
							NetworkServiceItem si = (NetworkServiceItem)_items.get(_upnpIndex);
							si.updateProgress(view);
						}
					}
				}
			}
		}
	}

	interface SelectorListItem
	{
		/** Viewを作成して返す。 */
		View getView(LayoutInflater inflater);
		
		/** 選択された時の処理を行う。選択されたらtrueを返す。 */
		boolean select(Iscp iscp);
	};
	
	/** セレクタ一覧のアダプタ。 */
	class SelectorListAdapter extends BaseAdapter {
		private ArrayList<SelectorListItem> _items;
		
		public SelectorListAdapter(ArrayList<SelectorListItem> items) {
			_items = items;
		}

		@Override
		public int getCount() {
			return _items.size();
		}

		@Override
		public Object getItem(int position) {
			return _items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is built from the item on every call and convertView is not reused, so
			// each view carries only its own row's tag and state.
			LayoutInflater inflater = (LayoutInflater)parent.getContext().
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			return _items.get(position).getView(inflater);
		}
	}
	
	/** セレクタ一覧の各行。 */
	class SelectorItem implements SelectorListItem {
		private SelectorInfo _selectorInfo;
		
		public SelectorItem(SelectorInfo si) {
			_selectorInfo = si;
		}

		/* （非 Javadoc）
		 * @see com.obmelio.jp.onkyoremote.view.SelectorListFragment.SelectorListItem#
		 * getView(android.view.LayoutInflater)
		 */
		@Override
		public View getView(LayoutInflater inflater) {
			View view = inflater.inflate(R.layout.layout_selector_list_item, null);

			ImageView imageView = (ImageView)view.findViewById(R.id.selector_icon);
			imageView.setImageDrawable(_selectorInfo.icon().drawable());
			TextView label = (TextView)view.findViewById(R.id.selector_name);
			label.setText(_selectorInfo.name());

			return view;
		}

		/* （非 Javadoc）
		 * @see com.obmelio.jp.onkyoremote.view.SelectorListFragment.SelectorListItem#
		 * select(com.obmelio.jp.onkyoremote.app.iscp.Iscp)
		 */
		@Override
		public boolean select(Iscp iscp) {
			iscp.currentZone().setSelector(_selectorInfo);
			return true;
		}
	}

	/** ネットワークサービス見出し行。 */
	class NetworkServiceHeaderItem implements SelectorListItem {
		private Object _dummy = new Object();
		
		/* （非 Javadoc）
		 * @see com.obmelio.jp.onkyoremote.view.SelectorListFragment.SelectorListItem#
		 * getView(android.view.LayoutInflater)
		 */
		@Override
		public View getView(LayoutInflater inflater) {
			return inflater.inflate(R.layout.layout_selector_list_header, null);
		}

		/* (非 Javadoc)
		 * @see com.obmelio.jp.onkyoremote.view.SelectorListFragment.SelectorListItem#
		 * select(com.obmelio.jp.onkyoremote.app.iscp.Iscp)
		 */
		@Override
		public boolean select(Iscp iscp) {
			// The header is never selectable, and false keeps the list open.
			return false;
		}
	}
	
	/** ネットワークサービス行。 */
	class NetworkServiceItem implements SelectorListItem {
		private NetworkServiceInfo _serviceInfo;
		
		public NetworkServiceItem(NetworkServiceInfo si) {
			_serviceInfo = si;
		}
		
		/* （非 Javadoc）
		 * @see com.obmelio.jp.onkyoremote.view.SelectorListFragment.SelectorListItem#
		 * getView(android.view.LayoutInflater)
		 */
		@Override
		public View getView(LayoutInflater inflater) {
			View view = inflater.inflate(R.layout.layout_selector_list_item, null);

			ImageView imageView = (ImageView)view.findViewById(R.id.selector_icon);
			// The boolean resource picks the icon variant drawn for a light or a dark table
			// background.
			if (getResources().getBoolean(R.bool.lightSelectorTable)) {
				imageView.setImageDrawable(_serviceInfo.iconLightBack());
			} else {
				imageView.setImageDrawable(_serviceInfo.iconDarkBack());
			}
			TextView label = (TextView)view.findViewById(R.id.selector_name);
			label.setText(_serviceInfo.name());
			
			updateProgress(view);
			
			// The tag is read back in notifyStateChanged to find this row among the visible
			// children.
			view.setTag(_serviceInfo.serviceId().id());
			
			return view;
		}
		
		/**
		 * Called when the view is built and again on renderer changes; a disabled row shows the
		 * spinner and refuses input, an enabled one hides it.
		 */
		public void updateProgress(View view) {
			ProgressBar progress = (ProgressBar)view.findViewById(R.id.progress);
			if (isEnabled()) {
				view.setEnabled(true);
				progress.setVisibility(View.GONE);
			} else {
				view.setEnabled(false);
				progress.setVisibility(View.VISIBLE);
			}
		}

		/* （非 Javadoc）
		 * @see com.obmelio.jp.onkyoremote.view.SelectorListFragment.SelectorListItem#
		 * select(com.obmelio.jp.onkyoremote.app.iscp.Iscp)
		 */
		@Override
		public boolean select(Iscp iscp) {
			// A disabled row selects nothing and returns false, so tapping THIS_DEVICE while no
			// renderer is connected leaves the list open.
			if (isEnabled()) {
				_iscp.currentZone().selectNetworkService(_serviceInfo);
				return true;
			}
			return false;
		}
		
		/**
		 * Every service other than THIS_DEVICE is always enabled; THIS_DEVICE is enabled only
		 * while the UPnP renderer is connected.
		 */
		public boolean isEnabled() {
			return (_serviceInfo.serviceId() != NetworkServiceId.THIS_DEVICE ||
		    		_iscp.upnpRendererConnected());
		}
	}
}
