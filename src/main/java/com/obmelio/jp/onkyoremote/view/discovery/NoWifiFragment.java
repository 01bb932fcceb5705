/*
 * Shown when there is no Wi-Fi and offers demo mode: the button has the ConnectionActivity connect
 * to a DemoIscpDeviceInfo instead of a discovered device.
 */
package com.obmelio.jp.onkyoremote.view.discovery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.demo.DemoIscpDeviceInfo;

public class NoWifiFragment extends ConnectionUiFragment
{
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_no_wifi, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    Button demoModeButton = (Button) view.findViewById(R.id.demo_mode_button);
    // The listener casts getActivity() to ConnectionActivity, so this fragment works only when
    // hosted by that activity, and the demo connection goes through the same connectDevice path as
    // a real device.
    demoModeButton.setOnClickListener(new View.OnClickListener()
                                                                  {
                                                                    @Override
                                                                    public void onClick(View v)
                                                                    {
                                                                      ((ConnectionActivity) getActivity()).connectDevice(new DemoIscpDeviceInfo(), false);
                                                                    }});
  }
}
