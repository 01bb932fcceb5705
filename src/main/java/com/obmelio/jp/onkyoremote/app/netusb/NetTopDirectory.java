/*
 * Builds the top-level Network directory with one NetServiceContent per service, marked complete
 * at once. Base construction with count 0 leaves an empty list to append to. Block updates are
 * ignored.
 */
package com.obmelio.jp.onkyoremote.app.netusb;

import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceInfo;

import java.util.ArrayList;

public class NetTopDirectory extends NetUsbDirectory {

	protected NetTopDirectory(ArrayList<NetworkServiceInfo> services) {
		super("Network", 0, NetUsbList.UiType.LIST, 0);

		for(NetworkServiceInfo service : services) {
			_contents.add(NetServiceContent.create(service));
		}
		_numContents = services.size();
		_complete = true;
	}

	static public NetTopDirectory create(ArrayList<NetworkServiceInfo> services) {
		return new NetTopDirectory(services);
	}

	@Override
	public void setBlockContents(ArrayList<NetUsbContent> contents, int at) {
		// nothing to do
	}
}
