/*
 * Wraps a device found through UPnP advertisement as an IscpDeviceInfo, so that it can be listed
 * and controlled like other ISCP devices. The factory accepts only devices that already carry a
 * descriptor. The constructor copies the model, identifier and host from that descriptor, and
 * takes the display name from AppSettings before falling back to the friendly name. The wrapped
 * device is kept so that ipAddress and queryDeviceIcon can read it later.
 */
package com.obmelio.jp.onkyoremote.app.iscp;

import android.graphics.Bitmap;

import com.obmelio.jp.onkyoremote.setting.AppSettings;
import com.obmelio.jp.upnp.UpnpAdvDevice;
import com.obmelio.jp.upnp.UpnpDeviceDescriptor;
import com.obmelio.jp.upnp.UpnpIcon;

public class UpnpDeviceInfo extends IscpDeviceInfo {

  private UpnpAdvDevice _dev;

  public static IscpDeviceInfo deviceFromUpnpDevice(UpnpAdvDevice dev) {
    if (dev!=null && dev.descriptor()!=null ) {
      return new UpnpDeviceInfo(dev);
    }
    else {
      return null;
    }
  }

  private UpnpDeviceInfo(UpnpAdvDevice dev) {
    UpnpDeviceDescriptor desc= dev.descriptor();
    // The unit code, ISCP port and destination are fixed values here; they are not read from the
    // descriptor.
    _unitCode= '1';
    _modelName= desc.modelNumber();
    _iscpPort= 60128;
    _destination= Destination.UNKNOWN;
    _destinationCode= null;
    _identifier= identifierFromUdn(desc.udn());

    // A name the user saved for this identifier wins over the descriptor's friendly name, and an
    // empty string counts as unset.
    String sname= AppSettings.getSharedInstance().displayNameForDevice(_identifier);
    if (sname!=null && sname.length()>0) {
      _displayName= sname;
    }
    else if (desc.friendlyName()!=null && desc.friendlyName().length()>0) {
      _displayName= desc.friendlyName();
    }
    else {
      _displayName= null;
    }

    _host= dev.host();
    _deviceIcon= null;

    _dev= dev;
  }

  /**
   * Strips a leading "uuid:", so "uuid:abc-1" gives "abc-1". Null, a bare "uuid:" or a UDN without
   * that prefix comes back unchanged.
   */
  public static String identifierFromUdn(String udn) {
    if (udn!=null && udn.length()>5 && udn.substring(0,5).equals("uuid:")) {
      return udn.substring(5);
    }
    else {
      return udn;
    }
  }

  @Override
  public boolean isDeviceExpired(long current) {  // 存在期限が切れているかチェックする
    // Always false, so UPnP-derived entries never expire through this check.
    return false;
  }

  @Override
  public String ipAddress() {
    return _dev.ipAddress();
  }

  @Override
  public void queryDeviceIcon(final IscpDeviceIconCache cache, final IscpDeviceIconCache.ImageHandler handler) {
    // On a cache hit the handler is called at once. Otherwise only the descriptor's first icon is
    // requested, and _deviceIcon is set inside the callback before the handler runs.
    if (cache.hasEntry(identifier())) {
      _deviceIcon= cache.getIcon(identifier());
      handler.onCompleted(_deviceIcon);
    }
    else {
      UpnpDeviceDescriptor desc= _dev.descriptor();
      if (desc==null || desc.icons()==null || desc.icons().length<=0) {
        handler.onCompleted(null);
        return;
      }

      UpnpIcon upnpIcon= desc.icons()[0];

      cache.queryImage(identifier(), upnpIcon.url(), upnpIcon.mimeType(), new IscpDeviceIconCache.ImageHandler() {
        @Override
        public void onCompleted(Bitmap image) {
          _deviceIcon= image;
          handler.onCompleted(image);
        }
      });
    }
  }
}
