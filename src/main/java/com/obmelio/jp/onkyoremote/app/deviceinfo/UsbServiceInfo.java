/*
 * Builds a network service entry for a USB port with the given name and empty credentials; the id
 * must be front or rear USB, which is checked only when assertions are enabled.
 */
package com.obmelio.jp.onkyoremote.app.deviceinfo;

public class UsbServiceInfo extends NetworkServiceInfo {

    private UsbServiceInfo() {
        super();
    }

    static public UsbServiceInfo create(NetworkServiceId netServiceId, String name) {
        assert netServiceId == NetworkServiceId.USB_FRONT || netServiceId == NetworkServiceId.USB_REAR;
        UsbServiceInfo usbServiceInfo = new UsbServiceInfo();
        usbServiceInfo._serviceId = netServiceId;
        usbServiceInfo._name = name;
        usbServiceInfo._account = "";
        usbServiceInfo._password = "";
        return usbServiceInfo;
    }
}
