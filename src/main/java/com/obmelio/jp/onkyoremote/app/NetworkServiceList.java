/*
 * Wraps the device's network services in a reorderable list with per-item enable flags, and saves
 * and restores the user's order and flags with Java serialization. The NET_TOP and THIS_DEVICE
 * services are held apart from the list and reached through findService.
 */
package com.obmelio.jp.onkyoremote.app;

import com.obmelio.jp.onkyoremote.app.deviceinfo.DeviceInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceId;
import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceInfo;
import com.obmelio.jp.onkyoremote.util.ReorderbleArray;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;

public class NetworkServiceList {
  ReorderbleArray<NetworkServiceInfo> _services;
  NetworkServiceInfo _netTopService;
  NetworkServiceInfo _thisDeviceService;

  private NetworkServiceList(DeviceInfo deviceInfo) {
    _services = new ReorderbleArray<>(deviceInfo.networkServices());
    _netTopService = deviceInfo.netTopService();
    _thisDeviceService = deviceInfo.thisDeviceNetworkService();
  }

  public static NetworkServiceList create(DeviceInfo deviceInfo) {
    return new NetworkServiceList(deviceInfo);
  }

  public int count() {
    return _services.count();
  }

  public NetworkServiceInfo serviceAtIndex(int index) {
    return _services.objectAt(index);
  }

  public ArrayList<NetworkServiceInfo> allServices() {
    return _services.allItems();
  }

  public ArrayList<NetworkServiceInfo> items() {
    return _services.enabledItems();
  }

  public boolean isEnable(NetworkServiceId serviceId) {
    NetworkServiceInfo serviceInfo = findService(serviceId);
    return _services.isEnable(serviceInfo);
  }

  public void setEnable(NetworkServiceId serviceId, boolean enable) {
    NetworkServiceInfo serviceInfo = findService(serviceId);
    _services.setEnable(serviceInfo, enable);
  }

  public void moveServiceAtIndex(int sourceIndex, int destIndex) {
    _services.moveItem(sourceIndex, destIndex);
  }

  public void resetServices() {
    _services.resetItem();
  }

  /**
   * NET_TOP and THIS_DEVICE come from their own fields; any other id is searched linearly in the
   * list, and null means the device has no such service.
   */
  public NetworkServiceInfo findService(NetworkServiceId serviceId) {
    NetworkServiceInfo result;
    switch (serviceId) {
      case NET_TOP:
        result = _netTopService;
        break;
      case THIS_DEVICE:
        result = _thisDeviceService;
        break;
      default:
        result = null;
        for (NetworkServiceInfo service : _services.allItems()) {
          if (service.serviceId() == serviceId) {
            result = service;
            break;
          }
        }
    }
    return result;
  }

  /**
   * Writes one record per listed service in current order; a write failure is printed and
   * swallowed, so the caller is not told.
   */
  public void archive(ObjectOutput output) {
    ArrayList<NetworkServiceListArchive> array = new ArrayList<>();
    for (NetworkServiceInfo item : _services.allItems()) {
      NetworkServiceListArchive archive = new NetworkServiceListArchive();
      archive._serviceId = item.serviceId();
      archive._enable = _services.isEnable(item);
      array.add(archive);
    }
    try {
      output.writeObject(array);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * A read failure or a null object leaves the list as it was. Each saved id found on this device
   * is moved to position i and its enable flag restored, and i counts only found entries, so ids
   * the device no longer has take no position.
   */
  public void unarchive(ObjectInput input) {
    ArrayList<NetworkServiceListArchive> array = null;
    try {
      array = (ArrayList<NetworkServiceListArchive>)input.readObject();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    if (array != null) {
      int i = 0;
      for (NetworkServiceListArchive archive : array) {
        NetworkServiceInfo service = findService(archive._serviceId);
        if (service != null) {
          _services.moveItem(_services.allItems().indexOf(service), i);
          _services.setEnable(service, archive._enable);
          ++i;
        }
      }
    }
  }

  /**
   * The fields and the fixed serialVersionUID make up the stored format; changing them affects
   * reading archives written earlier.
   */
  private static class NetworkServiceListArchive implements Serializable {
    private static final long serialVersionUID = 1L;
    NetworkServiceId _serviceId;
    boolean          _enable;
  }
}
