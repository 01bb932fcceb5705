package com.obmelio.jp.onkyoremote.app.netusb;

/**
 * NET/USB playback. So far it holds only the kind of a playback menu button, which Resources
 * names; the player itself comes with the other NET/USB classes.
 */
public class NetUsbPlayer {
    /**
     * The icon of a menu button; id() is its code in the receiver's menu status.
     */
    public enum MenuButtonType {
        NONE(-1);

        private final int _id;

        MenuButtonType(int id) {
            _id = id;
        }

        public int id() {
            return _id;
        }
    }
}
