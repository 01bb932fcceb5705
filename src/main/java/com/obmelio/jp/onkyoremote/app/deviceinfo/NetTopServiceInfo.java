/*
 * Builds the fixed top-level network entry with a constant name and empty credentials; unlike
 * createThisDevice, it leaves both icons unset.
 */
package com.obmelio.jp.onkyoremote.app.deviceinfo;

public class NetTopServiceInfo extends NetworkServiceInfo {

    protected NetTopServiceInfo() {
        super();
    }

    static public NetTopServiceInfo create() {
        NetTopServiceInfo netTopService = new NetTopServiceInfo();
        netTopService._serviceId = NetworkServiceId.NET_TOP;
        netTopService._name = "Network";
        netTopService._account = "";
        netTopService._password = "";
        return netTopService;
    }
}
