/*
 * Runs the connection screen. At first start it picks which fragment to show, runs discovery
 * between resume and pause, and passes every discovery change to whichever fragment is in the
 * frame. A connection starts either from the list or by itself when the remembered device answers.
 * _connecting, _connectingDevice and _rememberDevice track it until the Iscp listener reports the
 * result. Success opens MainActivity and finishes; failure or a disconnect re-enables the fragment
 * and shows a toast. A screen recreated mid-connection takes these fields over through the
 * retained non-configuration instance.
 */
package com.obmelio.jp.onkyoremote.view.discovery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.KnownDeviceList;
import com.obmelio.jp.onkyoremote.app.RemoteApplication;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.iscp.IscpDeviceInfo;
import com.obmelio.jp.onkyoremote.app.iscp.IscpDiscovery;
import com.obmelio.jp.onkyoremote.view.MainActivity;
import com.obmelio.jp.onkyoremote.view.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The connection screen: one ConnectionUiFragment at a time (no Wi-Fi, connecting to the
 * remembered device, or the list of receivers found), with discovery running while it is shown.
 * Once connected it opens the main screen; a failed connection leaves the user here.
 */
public class ConnectionActivity extends Activity implements IscpDiscovery.Listener, Iscp.ConnectionListener
{
  /** Whether the remembered device may be connected without asking (RemoteApplication). */
  public static final String EXTRA_AUTO_CONNECT = "autoConnect";

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Without an Iscp the app goes back to its startup screen. The early return keeps the rest of
    // onCreate from running with a null _iscp.
    this._iscp = ((RemoteApplication) getApplication()).iscp();
    if (null == this._iscp)
    {
      RemoteApplication.startStartupActivity(this);
      finish();
      return;
    }
    Utils.setPreferredOrientation(this);
    setContentView(R.layout.activity_connection);
    // Discovery reports its changes to this activity through the IscpDiscovery.Listener methods
    // below.
    this._discovery = new IscpDiscovery(this);

    // A screen recreated mid-connection (turned, say) takes the connection over.
    ConnectionActivity previous = (ConnectionActivity) getLastNonConfigurationInstance();
    if (null != previous)
    {
      this._connecting = true;
      this._connectingDevice = previous._connectingDevice;
      this._rememberDevice = previous._rememberDevice;
      // The new instance registers itself so the result of the connection reaches the live screen
      // and not the old one.
      this._iscp.setConnectionListener(this);
    }

    // Only on a fresh start; after recreation the fragment manager restores the fragment that was
    // already shown.
    if (null == savedInstanceState)
    {
      ConnectionUiFragment fragment;
      // Order matters: with no Wi-Fi the no-Wi-Fi page wins even when auto-connect is asked for.
      // Auto-connect also needs a remembered identifier, or the list is shown.
      if (!isWifiConnected())
      {
        fragment = new NoWifiFragment();
      }
      else if (getIntent().getBooleanExtra(EXTRA_AUTO_CONNECT, false)
               && null != KnownDeviceList.getSharedInstance().autoConnectDeviceIdentifier())
      {
        fragment = new AutoConnectFragment();
      }
      else
      {
        fragment = new ManualSelectFragment();
      }
      getFragmentManager().beginTransaction().add(R.id.connection_fragment_frame, fragment).commit();
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    try
    {
      // Started here and stopped in onPause, so discovery runs only while the screen is in front.
      this._discovery.start();
    }
    catch (IOException e)
    {
      // No network to search: the list stays empty.
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    this._discovery.stop();
  }

  @Override
  public Object onRetainNonConfigurationInstance()
  {
    // Retained only mid-connection, so any other recreation starts clean.
    return this._connecting ? this : null;
  }

  private boolean isWifiConnected()
  {
    ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager.getActiveNetworkInfo();
    // True only for a connected Wi-Fi network; mobile data or no active network gives false.
    return null != info && info.isConnected() && ConnectivityManager.TYPE_WIFI == info.getType();
  }

  private ConnectionUiFragment currentFragment()
  {
    return (ConnectionUiFragment) getFragmentManager().findFragmentById(R.id.connection_fragment_frame);
  }

  public void openManualSelect()
  {
    getFragmentManager().beginTransaction().replace(R.id.connection_fragment_frame, new ManualSelectFragment()).commit();
    // Runs the replace now, so currentFragment below returns the new list and not the old
    // fragment.
    getFragmentManager().executePendingTransactions();

    // The new list starts with the receivers found so far; it enters a running connection itself.
    if (0 < this._discovery.count())
    {
      // Hands over every index found so far; with three receivers found the list gets [0, 1, 2].
      List<Integer> indexes = new ArrayList<Integer>();
      for (int i = 0; i < this._discovery.count(); i++)
      {
        indexes.add(i);
      }
      currentFragment().notifyDeviceDiscover(this._discovery, indexes);
    }
  }

  public boolean isConnecting()
  {
    return this._connecting;
  }

  public String getAutoConnectDeviceName()
  {
    return KnownDeviceList.getSharedInstance().autoConnectDeviceName();
  }

  /**
   * Connects the app's Iscp to the device; remember makes it the device connected by itself at the
   * next start.
   */
  public void connectDevice(IscpDeviceInfo device, boolean remember)
  {
    this._connecting = true;
    this._connectingDevice = device;
    this._rememberDevice = remember;
    // The fragment disables its controls before connect starts, ahead of any listener callback.
    currentFragment().enterConnecting();
    this._iscp.setConnectionListener(this);
    this._iscp.connect(device);
  }

  // IscpDiscovery.Listener: the current fragment hears every change; the remembered device is
  // connected as soon as it answers while AutoConnectFragment is shown, and not once connected.
  @Override
  public void notifyDeviceDiscover(IscpDiscovery sender, List<Integer> deviceIndexes)
  {
    currentFragment().notifyDeviceDiscover(sender, deviceIndexes);
    // The fragment is updated first, then the remembered device may be connected.
    connectAutoConnectDevice(sender, deviceIndexes);
  }

  @Override
  public void notifyDeviceLost(IscpDiscovery sender, List<Integer> deviceIndexes)
  {
    currentFragment().notifyDeviceLost(sender, deviceIndexes);
  }

  @Override
  public void notifyDeviceUpdated(IscpDiscovery sender, List<Integer> deviceIndexes)
  {
    currentFragment().notifyDeviceUpdated(sender, deviceIndexes);
    connectAutoConnectDevice(sender, deviceIndexes);
  }

  private void connectAutoConnectDevice(IscpDiscovery sender, List<Integer> deviceIndexes)
  {
    // Already connecting blocks a second connect. A finishing screen or any page but
    // AutoConnectFragment never connects by itself.
    if (this._connecting || isFinishing() || !(currentFragment() instanceof AutoConnectFragment))
    {
      return;
    }
    String identifier = KnownDeviceList.getSharedInstance().autoConnectDeviceIdentifier();
    for (int index : deviceIndexes)
    {
      IscpDeviceInfo device = sender.deviceAt(index);
      // The first device whose identifier matches is connected, with remember kept on so it stays
      // the auto-connect device.
      if (identifier.equals(device.identifier()))
      {
        connectDevice(device, true);
        return;
      }
    }
  }

  // Iscp.ConnectionListener: heard only while connecting; later the main screen takes over.
  @Override
  public void iscpConnected(Iscp iscp)
  {
    // Callbacks that come outside a connection, such as after a failure, are ignored.
    if (!this._connecting)
    {
      return;
    }
    this._connecting = false;
    currentFragment().exitConnecting(true);
    if (this._rememberDevice)
    {
      // The device is remembered only after the connection succeeds.
      KnownDeviceList.getSharedInstance().setAutoConnectDevice(this._connectingDevice);
    }
    startActivity(new Intent(this, MainActivity.class));
    // Finishing keeps Back on the main screen from returning here.
    finish();
  }

  @Override
  public void iscpConnectionFailed(Iscp iscp)
  {
    connectionFailed();
  }

  @Override
  public void iscpDisconnected(Iscp iscp)
  {
    // A disconnect during connecting counts as a failure.
    connectionFailed();
  }

  private void connectionFailed()
  {
    // Failure and disconnect may both arrive; the flag makes only the first one report.
    if (!this._connecting)
    {
      return;
    }
    this._connecting = false;
    currentFragment().exitConnecting(false);
    Toast.makeText(this, R.string.connectionFailed, Toast.LENGTH_SHORT).show();
  }

  private Iscp _iscp;
  private IscpDiscovery _discovery;
  private boolean _connecting;
  private IscpDeviceInfo _connectingDevice;
  private boolean _rememberDevice;
}
