/*
 * Sends TV remote keys as parameters of one ISCP command fixed per zone at construction. The main
 * zone uses CTV with the MAIN CEC route, and any other zone uses CT2 with ZONE2. Layout and guards
 * mirror BdDvdRemoteController: fixed strings per key, digits limited to 0 to 9, and color keys
 * sent only when the current zone reports CEC color-key control.
 */
package com.obmelio.jp.onkyoremote.app.controller;

import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.iscp.IscpDeviceInfo;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpCommand;

public class TvRemoteController {
	private Iscp _iscp;
	private IscpCommand _cmd;
	private Iscp.CecRoute _cecRoute;
	
	private TvRemoteController(Iscp iscp, ZoneId zoneId) {
		_iscp = iscp;
		// Zones 3 and 4 fall through to the zone 2 command and route.
		if (zoneId == ZoneId.MAIN) {
			_cmd = IscpCommand.CTV;
			_cecRoute = Iscp.CecRoute.MAIN;
		} else {
			_cmd = IscpCommand.CT2;
			_cecRoute = Iscp.CecRoute.ZONE2;
		}
	}

	public static TvRemoteController create(Iscp iscp, ZoneId zoneId) {
		return new TvRemoteController(iscp, zoneId);
	}

	public void power() { send("POWER"); }
	
	public void setup() { send("SETUP"); }
	public void guide() { send("GUIDE"); }
	public void previous() { send("PREV"); }

	public void cursorUp() { send("UP"); }
	public void cursorDown() { send("DOWN"); }
	public void cursorLeft() { send("LEFT"); }
	public void cursorRight() { send("RIGHT"); }

	public void enterKey() { send("ENTER"); }
	public void returnKey() { send("RETURN"); }

	public void volumeUp() { send("VLUP"); }
	public void volumeDown() { send("VLDN"); }
	public void mute() { send("MUTE"); }

	public void channelUp() { send("CHUP"); }
	public void channelDown() { send("CHDN"); }

	public void input() { send("INPUT"); }
	public void display() { send("DISP"); }

	public void clear() { send("CLEAR"); }

	public void number(int num) {
		// Values outside 0 to 9 send nothing; 4 sends "4".
		if (num >= 0 && num <= 9) {
			send(String.format("%d", num));
		}
	}
	
	public Iscp.CecRoute route() { return _cecRoute; }

	public void colorKey(int key) {
		if (canColorKeyControl() && key >= 0 && key <= ColorKey.YELLOW) {
			// BLUE 0 gives "A" and YELLOW 3 gives "D".
			char c = (char)('A' + key);
			send(String.format("%c", c));
		}
	}

	public boolean canColorKeyControl() {
		// Checks the zone Iscp treats as current, which can differ from the zone passed to create.
		return _iscp.currentZone().caps().cecColorKeyControl();
	}
	
	public int[] colorKeyOrder(IscpDeviceInfo.Destination dest) {
		return ColorKey.getColorKeyOrder(dest);
	}

	private void send(String parameter) {
		// Every key uses the command chosen in the constructor, so one instance always targets one
		// zone's TV.
		_iscp.send(_cmd, parameter);
	}
}
