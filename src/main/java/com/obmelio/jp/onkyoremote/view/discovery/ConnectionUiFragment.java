/*
 * Base class for connection-screen fragments: empty hooks for device discovery, loss and update,
 * and for connection start and end, which each subclass overrides only as needed.
 */
package com.obmelio.jp.onkyoremote.view.discovery;

import android.app.Fragment;

import com.obmelio.jp.onkyoremote.app.iscp.IscpDiscovery;

import java.util.List;

public abstract class ConnectionUiFragment extends Fragment
{
  // デバイス検出/喪失通知
  protected void notifyDeviceDiscover(IscpDiscovery sender, List<Integer> deviceIndexes)
  {
  }
  protected void notifyDeviceLost(IscpDiscovery sender, List<Integer> deviceIndexes)
  {
  }
  protected void notifyDeviceUpdated(IscpDiscovery sender, List<Integer> deviceIndexes)
  {
  }

  // 接続状態変化通知
  protected void enterConnecting()
  {
  }

  protected void exitConnecting(boolean success)
  {
  }
}
