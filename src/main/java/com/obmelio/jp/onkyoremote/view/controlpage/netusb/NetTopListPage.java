/*
 * Lists the device's network services, each with a name and icon, read live from the ISCP model.
 * Tapping a row asks the current zone to select that service and disables the list. Two UiTimer
 * slots then run: the first shows a busy indicator after a short delay, and the second re-enables
 * the list and hides the indicator after a much longer timeout.
 */
package com.obmelio.jp.onkyoremote.view.controlpage.netusb;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.NetworkServiceList;
import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceInfo;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.view.UiTimer;

public class NetTopListPage extends NetUsbPage {
    private Iscp _iscp;
    private ListView _listView;
    private View _indicatorView;

    // UI
    private UiTimer _timer;

    /**
     * Slot indexes into the UiTimer; NUM_TIMER must stay larger than the highest index.
     */
    private static final int NUM_TIMER = 2;
    private static final int TIMER_DISPLAY_INDICATOR = 0;
    private static final int TIMER_SELECT_TIMEOUT    = 1;

    /**
     * Delays handed to UiTimer.schedule: the indicator shows after 1500, and the list comes back
     * after 15000 in the same unit.
     */
    private static final int INDICATOR_DISPLAY_DELAY = 1500;
    private static final int SERVICE_SELECT_TIMEOUT  = 15000;

    public NetTopListPage(Context context, Iscp iscp) {
        super(context);
        _iscp = iscp;
        _timer = new UiTimer(new Handler(), NUM_TIMER);
    }

    @Override
    public View createView() {
        View view = inflateResourceLayout(R.layout.layout_netusb_net_top);
        _listView = (ListView)view.findViewById(R.id.content_list);
        _listView.setAdapter(new NetTopAdapter(getContext(), _iscp.networkServices()));
        _listView.setOnItemClickListener(onNetworkServiceClickListener);
        _indicatorView = view.findViewById(R.id.indicator_view);
        // Hidden until the indicator timer fires after a selection.
        _indicatorView.setVisibility(View.GONE);
        return setView(view);
    }


    private AdapterView.OnItemClickListener onNetworkServiceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter maps each row straight to serviceAtIndex(position) in the same list, so
            // the row position is also the service index.
            _iscp.currentZone().selectNetworkService(_iscp.networkServices().serviceAtIndex(position));
            // Blocks further taps until the timeout runnable re-enables the list.
            _listView.setEnabled(false);
            _timer.schedule(TIMER_DISPLAY_INDICATOR, INDICATOR_DISPLAY_DELAY, new Runnable() {
                @Override
                public void run() {
                    _indicatorView.setVisibility(View.VISIBLE);
                }
            });
            _timer.schedule(TIMER_SELECT_TIMEOUT, SERVICE_SELECT_TIMEOUT, new Runnable() {
                @Override
                public void run() {
                    _listView.setEnabled(true);
                    _indicatorView.setVisibility(View.GONE);
                }
            });
        }
    };

    /**
     * Holds a reference to the model's service list and reads through it on every call, so the
     * count and rows follow that list and are not copied.
     */
    private class NetTopAdapter extends BaseAdapter {
        private LayoutInflater _inflater;
        private NetworkServiceList _serviceList;

        public NetTopAdapter(Context context, NetworkServiceList serviceList) {
            _inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _serviceList = serviceList;
        }

        @Override
        public int getCount() {
            return _serviceList.count();
        }

        @Override
        public Object getItem(int position) {
            return _serviceList.serviceAtIndex(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NetworkServiceInfo si = _serviceList.serviceAtIndex(position);
            View view;
            // Reuses a recycled row when the ListView offers one, inflating a new cell only on a
            // null convertView; both labels are rewritten every time, so stale content never
            // shows.
            if (convertView == null) {
                view = _inflater.inflate(R.layout.layout_netusb_service_cell, null);
            }
            else {
                view = convertView;
            }

            ((TextView)view.findViewById(R.id.title_label)).setText(si.name());
            ((ImageView)view.findViewById(R.id.content_icon)).setImageDrawable(si.iconDarkBack());

            return view;
        }
    }
}
