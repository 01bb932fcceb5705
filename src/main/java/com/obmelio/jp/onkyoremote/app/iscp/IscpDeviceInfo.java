/*
 * Holds one discovered receiver's address, ISCP port, unit code, model and naming fields.
 * IscpDiscovery writes the protected fields directly and reads them back through the accessors.
 * Expiry compares a clock value the caller supplies against _updateTime.
 */
package com.obmelio.jp.onkyoremote.app.iscp;

import android.graphics.Bitmap;

import java.net.InetAddress;

/**
 * One receiver: where to reach it over ISCP and what it calls itself. Discovery fills the fields.
 */
public class IscpDeviceInfo {
	public enum Destination {
		NORTH_AMERICA,
		EU_or_ASIA,
		JAPAN,
		UNKNOWN
	}

	/** A device not heard from for this long is gone. */
	private static final long EXPIRE_TIME = 30000;

	protected InetAddress _host;
	/**
	 * Defaults kept when discovery does not set them; the port matches the one in IscpDiscovery's
	 * default query address.
	 */
	protected int _iscpPort = 60128;
	protected char _unitCode = '1';
	protected String _modelName;
	protected Destination _destination = Destination.UNKNOWN;
	protected String _destinationCode;
	protected String _identifier;
	protected String _displayName;
	protected Bitmap _deviceIcon;
	/** When the device last answered, in milliseconds. */
	protected long _updateTime = System.currentTimeMillis();

	public IscpDeviceInfo() {
	}

	public InetAddress host() {
		return _host;
	}

	public int iscpPort() {
		return _iscpPort;
	}

	public char unitCode() {
		return _unitCode;
	}

	public String modelName() {
		return _modelName;
	}

	public Destination destination() {
		return _destination;
	}

	public String identifier() {
		return _identifier;
	}

	public String displayName() {
		return _displayName;
	}

	public Bitmap deviceIcon() {
		return _deviceIcon;
	}

	public boolean isDeviceExpired(long current) {
		// The comparison is strict: updated at 1000 and checked at 31000, the difference is
		// exactly 30000 and the device is kept; at 31001 it is expired.
		return current - _updateTime > EXPIRE_TIME;
	}

	public String ipAddress() {
		// A device without a host gives null, which IscpDiscovery passes through String.valueOf,
		// so it compares as the text "null" rather than throwing.
		return _host != null ? _host.getHostAddress() : null;
	}

	/**
	 * Hands over the icon the device holds: a plain ISCP device has no address to fetch one from,
	 * and only UpnpDeviceInfo fetches its icon through the cache.
	 */
	public void queryDeviceIcon(IscpDeviceIconCache cache, IscpDeviceIconCache.ImageHandler handler) {
		handler.onCompleted(_deviceIcon);
	}
}
