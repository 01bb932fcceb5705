// Stand-in for the outside UPnP library (com.obmelio.jp.upnp), written small on java.net:
// a device that answered an SSDP search, with its description.
package com.obmelio.jp.upnp;

import java.net.InetAddress;

public final class UpnpAdvDevice {
    private final InetAddress _host;
    private final UpnpDeviceDescriptor _descriptor;

    UpnpAdvDevice(InetAddress host, UpnpDeviceDescriptor descriptor) {
        _host = host;
        _descriptor = descriptor;
    }

    public UpnpDeviceDescriptor descriptor() {
        return _descriptor;
    }

    /** The address the SSDP answer came from. */
    public InetAddress host() {
        return _host;
    }

    public String ipAddress() {
        return _host.getHostAddress();
    }
}
