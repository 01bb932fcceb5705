/*
 * Sends amplifier control strings as parameters of the CAP command, gated by the riAmpControl
 * capability of the current zone. Each public method passes one fixed string. When the capability
 * is off, nothing is sent and no error is raised.
 */
package com.obmelio.jp.onkyoremote.app.controller;

import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpCommand;

public class RiAmpController {
	private Iscp _iscp;

	private RiAmpController(Iscp iscp) {
		_iscp = iscp;
	}
	
	public static RiAmpController create(Iscp iscp) {
		return new RiAmpController(iscp);
	}

	public void power() { send("PWRTG"); }
	public void powerOn() { send("PWRON"); }
	public void powerOff() { send("PWROFF"); }

	public void mute() { send("AMTTG"); }
	public void muteOn() { send("AMTON"); }
	public void muteOff() { send("AMTOFF"); }

	public void volumeDown() { send("MVLDOWN"); }
	public void volumeUp() { send("MVLUP"); }

	public void inputDown() { send("SLIDOWN"); }
	public void inputUp() { send("SLIUP"); }

	private void send(String parameter) {
		// Checked on each call, so the public methods need no guard of their own.
		if (_iscp.currentZone().caps().riAmpControl()) {
			_iscp.send(IscpCommand.CAP, parameter);
		}
	}

}
