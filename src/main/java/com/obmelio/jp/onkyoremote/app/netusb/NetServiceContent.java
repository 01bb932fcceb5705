/*
 * Wraps a NetworkServiceInfo as a list entry. The NetUsbContent constructor gets the service name,
 * the NET_SERVICE icon id and null, and the service is kept for service().
 */
package com.obmelio.jp.onkyoremote.app.netusb;

import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceInfo;

public class NetServiceContent extends NetUsbContent {

	private NetworkServiceInfo _service;

	protected NetServiceContent(NetworkServiceInfo service) {
		super(service.name(), IconId.NET_SERVICE.id(), null);
		_service = service;
	}
	static public NetServiceContent create(NetworkServiceInfo service) {
		return new NetServiceContent(service);
	}

	public NetworkServiceInfo service() {
		return _service;
	}

}
