/*
 * UNKNOWN also covers any text parseIpodMode does not recognise.
 */
package com.obmelio.jp.onkyoremote.app.netusb;

/**
 * Mode of an iPod on the USB port, as NMD reports it.
 */
public enum IpodMode {
    UNKNOWN,
    STANDARD,
    EXTENDED,
    VIDEO
}
