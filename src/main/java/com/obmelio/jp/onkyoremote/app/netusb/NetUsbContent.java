/*
 * A row holds its title and an icon number, and looks the drawable up through
 * Resources.contentIcon each time icon() is called. isEqualContent compares rows by icon number
 * and title only. IconId.charToEnum turns the property char of an NLS line into an IconId, whose
 * id() is that kind of icon number.
 */
package com.obmelio.jp.onkyoremote.app.netusb;

import android.graphics.drawable.Drawable;

import com.obmelio.jp.onkyoremote.Resources;

/**
 * One row of a NET/USB list: its title and the icon the receiver gave it.
 */
public class NetUsbContent {
    /**
     * The icon of a row; charToEnum reads the property char of an NLS line. id() is the content
     * icon number (Resources.contentIcon); NONE's is outside that range, so it has no icon.
     */
    public enum IconId {
        NONE('-', 0x00),
        FOLDER('F', 0x29),
        MUSIC('M', 0x2A),
        PLAYING('0', 0x2B),
        ARTIST('A', 0x2C),
        ALBUM('B', 0x2D),
        PLAYLIST('P', 0x2E),
        SEARCH('S', 0x2F),
        ACCOUNT('a', 0x30),
        PLAYLIST_C('b', 0x31),
        STARRED('c', 0x32),
        UNSTARRED('d', 0x33),
        WHATS_NEW('e', 0x34),
        /**
         * Its code is the NUL character, so charToEnum('\0') gives NET_SERVICE.
         */
        NET_SERVICE('\0', 0x35);

        private final char _code;
        private final int _id;

        IconId(char code, int id) {
            _code = code;
            _id = id;
        }

        public int id() {
            return _id;
        }

        /** An unknown char gives NONE. */
        public static IconId charToEnum(char code) {
            // The constants are scanned in declaration order; each char appears once, so at most
            // one matches.
            for (IconId icon : values()) {
                if (icon._code == code) {
                    return icon;
                }
            }
            return NONE;
        }
    }

    private final String _title;
    private final int _iconId;

    /**
     * The row shows the icon iconId names; icon is not used (NetServiceContent gives null).
     */
    protected NetUsbContent(String title, int iconId, Drawable icon) {
        _title = title;
        _iconId = iconId;
    }

    public static NetUsbContent create(String title, int iconId) {
        return new NetUsbContent(title, iconId, null);
    }

    public String title() {
        return _title;
    }

    /** A row without text is a blank line and cannot be chosen. */
    public boolean enabled() {
        // An empty title gives false.
        return _title.length() > 0;
    }

    public Drawable icon() {
        return Resources.contentIcon(_iconId);
    }

    public boolean isEqualContent(NetUsbContent content) {
        // A null row is never equal, and the Drawable argument passed to the constructor plays no
        // part.
        return content != null && _iconId == content._iconId && _title.equals(content._title);
    }
}
