/*
 * Lists the discovered receivers, backed by the IscpDiscovery that last reported to it. The
 * adapter reads that discovery's devices by position, so a discover, lost or updated notice only
 * needs to redraw. A tap asks the activity to connect and remember the device, and the list is
 * disabled while a connection runs.
 */
package com.obmelio.jp.onkyoremote.view.discovery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.iscp.IscpDeviceInfo;
import com.obmelio.jp.onkyoremote.app.iscp.IscpDiscovery;

import java.util.List;

/**
 * The receivers that discovery finds, kept current as they come and go; a tap connects.
 */
public class ManualSelectFragment extends ConnectionUiFragment
{
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_manual_select, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    this._listView = (ListView) view.findViewById(R.id.device_list);
    this._listView.setEmptyView(view.findViewById(R.id.searching_label));
    // Until the first notice sets _discovery the adapter has zero rows, so the searching label
    // shows as the empty view.
    this._listView.setAdapter(this._adapter);
    // A list position is the discovery index, since getCount and getView map positions straight to
    // deviceAt.
    this._listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                          {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                                            {
                                              ((ConnectionActivity) getActivity()).connectDevice(_discovery.deviceAt(position), true);
                                            }});

    // A fragment created while a connection runs, as openManualSelect or a recreated screen can
    // do, starts disabled.
    if (((ConnectionActivity) getActivity()).isConnecting())
    {
      enterConnecting();
    }
  }

  // The list reads the discovery's devices, so any change redraws it whole.
  @Override
  protected void notifyDeviceDiscover(IscpDiscovery sender, List<Integer> deviceIndexes)
  {
    // The indexes are not needed: the sender is kept and the whole list is redrawn from it.
    this._discovery = sender;
    this._adapter.notifyDataSetChanged();
  }

  @Override
  protected void notifyDeviceLost(IscpDiscovery sender, List<Integer> deviceIndexes)
  {
    notifyDeviceDiscover(sender, deviceIndexes);
  }

  @Override
  protected void notifyDeviceUpdated(IscpDiscovery sender, List<Integer> deviceIndexes)
  {
    notifyDeviceDiscover(sender, deviceIndexes);
  }

  @Override
  protected void enterConnecting()
  {
    // Disabling the list keeps a second tap from starting another connection.
    this._listView.setEnabled(false);
  }

  @Override
  protected void exitConnecting(boolean success)
  {
    // Re-enabled on success and on failure alike.
    this._listView.setEnabled(true);
  }

  private class DeviceListAdapter extends BaseAdapter
  {
    @Override
    public int getCount()
    {
      return null == _discovery ? 0 : _discovery.count();
    }

    @Override
    public Object getItem(int position)
    {
      return _discovery.deviceAt(position);
    }

    @Override
    public long getItemId(int position)
    {
      // Row ids are just positions, since the devices carry no id used here.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      View view = convertView;
      if (null == view)
      {
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_device_list_item, parent, false);
      }
      // The name label falls back to the model name when the device has no display name.
      IscpDeviceInfo device = _discovery.deviceAt(position);
      ((TextView) view.findViewById(R.id.device_name_label)).setText(null != device.displayName() ? device.displayName() : device.modelName());
      ((TextView) view.findViewById(R.id.device_address_label)).setText(device.ipAddress());
      ((ImageView) view.findViewById(R.id.device_icon)).setImageBitmap(device.deviceIcon());
      return view;
    }
  }

  private final DeviceListAdapter _adapter = new DeviceListAdapter();
  private ListView _listView;
  private IscpDiscovery _discovery;
}
