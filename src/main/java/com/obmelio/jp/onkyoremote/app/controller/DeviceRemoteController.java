/*
 * Sends on-screen navigation and display keys over ISCP, each gated by a capability of the zone
 * Iscp reports as current. Cursor, enter and return share the enableCursor flag, while home, menu,
 * quick and display each have their own. The check runs on every call, so a capability change
 * applies from the next key.
 */
package com.obmelio.jp.onkyoremote.app.controller;

import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpCommand;

public class DeviceRemoteController {
	
	private Iscp _iscp;
	
	private DeviceRemoteController(Iscp iscp) {
		_iscp = iscp;
	}
	
	public static DeviceRemoteController create(Iscp iscp) {
		return new DeviceRemoteController(iscp);
	}

	public void cursorUp() {
		if (_iscp.currentZone().caps().enableCursor()) {
			_iscp.send(IscpCommand.OSD, "UP");
		}
	}
	public void cursorDown() {
		if (_iscp.currentZone().caps().enableCursor()) {
			_iscp.send(IscpCommand.OSD, "DOWN");
		}
	}
	public void cursorLeft() {
		if (_iscp.currentZone().caps().enableCursor()) {
			_iscp.send(IscpCommand.OSD, "LEFT");
		}
	}
	public void cursorRight() {
		if (_iscp.currentZone().caps().enableCursor()) {
			_iscp.send(IscpCommand.OSD, "RIGHT");
		}
	}

	public void enterKey() {
		if (_iscp.currentZone().caps().enableCursor()) {
			_iscp.send(IscpCommand.OSD, "ENTER");
		}
	}
	public void returnKey() {
		if (_iscp.currentZone().caps().enableCursor()) {
			// The return key goes out as EXIT, not RETURN.
			_iscp.send(IscpCommand.OSD, "EXIT");
		}
	}

	public void homeKey() {
		if (_iscp.currentZone().caps().enableHome()) {
			_iscp.send(IscpCommand.OSD, "HOME");
		}
	}

	public void menuKey() {
		// Allowed if either the menu or the setup capability is set; both cases send MENU.
		if (_iscp.currentZone().caps().enableMenu() || _iscp.currentZone().caps().enableSetup()) {
			_iscp.send(IscpCommand.OSD, "MENU");
		}
	}
	
	public void quickKey() {
		if (_iscp.currentZone().caps().enableQuick()) {
			_iscp.send(IscpCommand.OSD, "QUICK");
		}
	}

	public void dimmer() {
		// The only key here sent without a capability check.
		_iscp.send(IscpCommand.DIM, "DIM");
	}

	public void display() {
		if (_iscp.currentZone().caps().enableDisplay()) {
			_iscp.send(IscpCommand.DIF, "TG");
		}
	}
}
