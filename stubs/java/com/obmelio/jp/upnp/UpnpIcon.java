// Stand-in for the outside UPnP library (com.obmelio.jp.upnp), written small on java.net:
// one icon of a device description.
package com.obmelio.jp.upnp;

public final class UpnpIcon {
    private final String _url;
    private final String _mimeType;

    UpnpIcon(String url, String mimeType) {
        _url = url;
        _mimeType = mimeType;
    }

    /** Absolute URL of the image. */
    public String url() {
        return _url;
    }

    public String mimeType() {
        return _mimeType;
    }
}
