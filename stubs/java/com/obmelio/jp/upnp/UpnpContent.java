// Stand-in for the outside UPnP library (com.obmelio.jp.upnp), written small on java.net:
// a song the phone hands to a renderer; UpnpControl serves it over HTTP from the phone.
package com.obmelio.jp.upnp;

import java.io.IOException;
import java.io.InputStream;

public final class UpnpContent {
    /** Opens the song's bytes each time the renderer asks for them. */
    public interface Source {
        InputStream open() throws IOException;
    }

    final String _title, _artist, _album, _mimeType;
    final long _size;
    final Source _source;

    /** size: byte count, or -1 when unknown. */
    public UpnpContent(String title, String artist, String album, String mimeType, long size, Source source) {
        _title = title;
        _artist = artist;
        _album = album;
        _mimeType = mimeType != null ? mimeType : "application/octet-stream";
        _size = size;
        _source = source;
    }

    /** DIDL-Lite metadata for SetAVTransportURI. */
    String didl(String url) {
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>" + UpnpControl.escape(_title) + "</dc:title>"
                + "<upnp:artist>" + UpnpControl.escape(_artist) + "</upnp:artist>"
                + "<upnp:album>" + UpnpControl.escape(_album) + "</upnp:album>"
                + "<upnp:class>object.item.audioItem.musicTrack</upnp:class>"
                + "<res protocolInfo=\"http-get:*:" + _mimeType + ":*\"" + (_size >= 0 ? " size=\"" + _size + "\"" : "")
                + ">" + UpnpControl.escape(url) + "</res></item></DIDL-Lite>";
    }
}
