/*
 * Sends CD-player remote keys as parameters of the CCD command through the given Iscp. There is no
 * zone selection and no capability check, so every call is passed on as long as its argument is in
 * range.
 */
package com.obmelio.jp.onkyoremote.app.controller;

import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpCommand;

public class CdRemoteController {
	
	private Iscp _iscp;
	
	private CdRemoteController(Iscp iscp) {
		_iscp = iscp;
	}
	
	public static CdRemoteController create(Iscp iscp) {
		return new CdRemoteController(iscp);
	}

	public void power() { _iscp.send(IscpCommand.CCD, "POWER"); }
	public void openClose() { _iscp.send(IscpCommand.CCD, "OP/CL"); }
	public void play() { _iscp.send(IscpCommand.CCD, "PLAY"); }
	public void pause() { _iscp.send(IscpCommand.CCD, "PAUSE"); }
	public void stop() { _iscp.send(IscpCommand.CCD, "STOP"); }
	public void trackNext() { _iscp.send(IscpCommand.CCD, "SKIP.F"); }
	public void trackPrevious() { _iscp.send(IscpCommand.CCD, "SKIP.R"); }
	public void ff() { _iscp.send(IscpCommand.CCD, "FF"); }
	public void rew() { _iscp.send(IscpCommand.CCD, "REW"); }

	public void repeat() { _iscp.send(IscpCommand.CCD, "REPEAT"); }
	public void random() { _iscp.send(IscpCommand.CCD, "RANDOM"); }

	public void number(int num) {
		// Accepts 0 to 10, one wider than the disc and TV controllers; 10 sends "10" and anything
		// else is dropped.
		if (num >= 0 && num <= 10) {
			_iscp.send(IscpCommand.CCD, String.format("%d", num));
		}
	}

	public void addTen() { _iscp.send(IscpCommand.CCD, "+10"); }
	public void discNext() { _iscp.send(IscpCommand.CCD, "DISC.F"); }
	public void discPrevious() { _iscp.send(IscpCommand.CCD, "DISC.R"); }

	public void discOf(int disc) {
		// Only discs 1 to 6 are sent; 3 becomes "DISC3", and other values send nothing.
		if (disc >= 1 && disc <= 6) {
			_iscp.send(IscpCommand.CCD, String.format("DISC%d", disc));
		}
	}

}
