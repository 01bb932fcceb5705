/*
 * Sends disc-player remote keys as parameter strings on one ISCP command chosen by zone when the
 * controller is built. The main zone uses CDV with the MAIN CEC route; every other zone uses CD2
 * with the ZONE2 route. Each key method hands a fixed string to send, while number and colorKey
 * silently drop input out of range.
 */
package com.obmelio.jp.onkyoremote.app.controller;

import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.iscp.IscpDeviceInfo;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpCommand;

public class BdDvdRemoteController {
	
	private Iscp _iscp;
	private IscpCommand _cmd;
	private Iscp.CecRoute _cecRoute;
	
	private BdDvdRemoteController(Iscp iscp, ZoneId zoneId) {
		_iscp = iscp;
		// Any zone other than MAIN, including zones 3 and 4, gets the zone 2 command and route.
		if (zoneId == ZoneId.MAIN) {
			_cmd = IscpCommand.CDV;
			_cecRoute = Iscp.CecRoute.MAIN;
		} else {
			_cmd = IscpCommand.CD2;
			_cecRoute = Iscp.CecRoute.ZONE2;
		}
	}
	
	public static BdDvdRemoteController create(Iscp iscp, ZoneId zoneId) {
		return new BdDvdRemoteController(iscp, zoneId);
	}

	public Iscp.CecRoute route() { return _cecRoute; }
	/**
	 * Reads the capabilities of the zone Iscp reports as current, which can differ from the zone
	 * given to create.
	 */
	public boolean canColorKeyControl() {
		return _iscp.currentZone().caps().cecColorKeyControl();
	}

	public void power() { send("POWER"); }
	public void openClose() { send("OP/CL"); }

	public void play() { send("PLAY"); }
	public void pause() { send("PAUSE"); }
	public void stop() { send("STOP"); }

	public void trackNext() { send("SKIP.F"); }
	public void trackPrevious() { send("SKIP.R"); }
	public void ff() { send("FF"); }
	public void rew() { send("REW"); }

	public void setup() { send("SETUP"); }
	public void topMenu() { send("TOPMENU"); }
	public void menu() { send("MENU"); }

	public void cursorUp() { send("UP"); }
	public void cursorDown() { send("DOWN"); }
	public void cursorLeft() { send("LEFT"); }
	public void cursorRight() { send("RIGHT"); }
	public void enterKey() { send("ENTER"); }
	public void returnKey() { send("RETURN"); }
	
	public void angle() { send("ANGLE"); }
	public void display() { send("DISP"); }
	public void clear() { send("CLEAR"); }

	public void number(int num) {
		// Values outside 0 to 9 send nothing; 7 sends "7".
		if (num >= 0 && num <= 9) {
			send(String.format("%d", num));
		}
	}

	public void colorKey(int key) {
		// Keys become letters counted from 'A': BLUE 0 gives "A" and YELLOW 3 gives "D". Other
		// values, or a current zone without the capability, send nothing.
		if (canColorKeyControl() && key >= 0 && key <= ColorKey.YELLOW) {
			char c = (char)('A' + key);
			send(String.format("%c", c));
		}
	}

	public int[] colorKeyOrder(IscpDeviceInfo.Destination dest) {
		return ColorKey.getColorKeyOrder(dest);
	}
	
	private void send(String parameter) {
		_iscp.send(_cmd, parameter);
	}

}
