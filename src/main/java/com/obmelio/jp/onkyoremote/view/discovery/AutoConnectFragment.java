/*
 * Shows the device picked for automatic connection and, if no connection starts within 23000 ms,
 * switches the hosting ConnectionActivity to manual device selection. The other-device button
 * makes that same switch at once. The activity drives enterConnecting and exitConnecting: entering
 * stops the timeout and disables the button, and a failed attempt restarts the full timeout and
 * enables the button again.
 */
package com.obmelio.jp.onkyoremote.view.discovery;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.view.UiTimer;

public class AutoConnectFragment extends ConnectionUiFragment
{
  private static final int NUM_TIMER = 1;
  private static final int TIMER_AUTO_CONNECT_TIMEOUT = 0;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_auto_connect, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    this._deviceNameLabel = (TextView) view.findViewById(R.id.device_name_label);
    this._otherDeviceButton = (Button) view.findViewById(R.id.other_device_button);
    this._otherDeviceButton.setOnClickListener(new View.OnClickListener()
                                                                       {
                                                                         @Override
                                                                         public void onClick(View v)
                                                                         {
                                                                           ((ConnectionActivity) getActivity()).openManualSelect();
                                                                         }});

    // A connection may already be running when the view is recreated; _timer is still null here
    // because it is created in onResume, hence the null check in enterConnecting.
    if (((ConnectionActivity) getActivity()).isConnecting())
    {
      enterConnecting();
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    this._deviceNameLabel.setText(((ConnectionActivity) getActivity()).getAutoConnectDeviceName());

    // A fresh timer on every resume, so the 23 s timeout restarts in full each time, unless a
    // connection is under way.
    this._timer = new UiTimer(new Handler(), NUM_TIMER);
    if (!((ConnectionActivity) getActivity()).isConnecting())
    {
      startTimeoutTimer();
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();
    this._timer.cancelAll();
  }

  @Override
  protected void enterConnecting()
  {
    // Null only when called from onViewCreated before the first onResume.
    if (null != this._timer)
    {
      this._timer.cancelAll();
    }
    this._otherDeviceButton.setEnabled(false);
  }

  @Override
  protected void exitConnecting(boolean success)
  {
    // On success the button stays disabled and no timeout is restarted.
    if (!success)
    {
      startTimeoutTimer();
      this._otherDeviceButton.setEnabled(true);
    }
  }

  private void startTimeoutTimer()
  {
    // Slot 0 is the only slot, as NUM_TIMER is 1.
    this._timer.schedule(TIMER_AUTO_CONNECT_TIMEOUT, 23000, new Runnable()
                                                      {
                                                        @Override
                                                        public void run()
                                                        {
                                                          ((ConnectionActivity) getActivity()).openManualSelect();
                                                        }});
  }

  private TextView _deviceNameLabel;
  private Button _otherDeviceButton;
  private UiTimer _timer;
}
