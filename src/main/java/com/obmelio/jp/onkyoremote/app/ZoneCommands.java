/*
 * Maps each zone to the ISCP commands used to control it. The mapping is built once as four static
 * entries and looked up by zone index through forZone. Each entry holds one command per control,
 * plus a tone array and a speaker-level array taken from the matching rows of the two tables.
 * Slots a zone lacks hold IscpCommand.nul, so every zone has the same shape.
 */
package com.obmelio.jp.onkyoremote.app;

import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpCommand;

public class ZoneCommands {
	/**
	 * Rows follow zone index 0 to 3 and each has seven slots whose column means the same in every
	 * row. Row 0 fills all seven, rows 1 and 2 fill only the first, and row 3 is all nul.
	 */
	private static final IscpCommand[][] _toneCommands = {
		{ IscpCommand.TFR, IscpCommand.TFW, IscpCommand.TFH, IscpCommand.TCT, IscpCommand.TSR, IscpCommand.TSB, IscpCommand.TSW },
        { IscpCommand.ZTN, IscpCommand.nul, IscpCommand.nul, IscpCommand.nul, IscpCommand.nul, IscpCommand.nul, IscpCommand.nul },
        { IscpCommand.TN3, IscpCommand.nul, IscpCommand.nul, IscpCommand.nul, IscpCommand.nul, IscpCommand.nul, IscpCommand.nul },
        { IscpCommand.nul, IscpCommand.nul, IscpCommand.nul, IscpCommand.nul, IscpCommand.nul, IscpCommand.nul, IscpCommand.nul },
	};
	
	/**
	 * Same row layout with three slots per zone; only row 0 has entries other than nul.
	 */
	private static final IscpCommand[][] _spLevelCommands = {
    	{ IscpCommand.CTL, IscpCommand.SWL, IscpCommand.SW2 },
        { IscpCommand.nul, IscpCommand.nul, IscpCommand.nul },
        { IscpCommand.nul, IscpCommand.nul, IscpCommand.nul },
        { IscpCommand.nul, IscpCommand.nul, IscpCommand.nul }
	};
	
    /**
     * Entry order must match ZoneId.index(), since forZone indexes this array directly.
     */
    private static final ZoneCommands[] _zoneCommands = {
    	new ZoneCommands( 
    			IscpCommand.PWR, IscpCommand.AMT, IscpCommand.MVL, IscpCommand.SLI, IscpCommand.nul, IscpCommand.TUN, IscpCommand.PRS, 
    			IscpCommand.NTC, _toneCommands[0], _spLevelCommands[0] ),
    	new ZoneCommands( 
    			IscpCommand.ZPW, IscpCommand.ZMT, IscpCommand.ZVL, IscpCommand.SLZ, IscpCommand.ZBL, IscpCommand.TUZ, IscpCommand.PRZ, 
    			IscpCommand.NTZ, _toneCommands[1], _spLevelCommands[1] ),
    	new ZoneCommands( 
    			IscpCommand.PW3, IscpCommand.MT3, IscpCommand.VL3, IscpCommand.SL3, IscpCommand.BL3, IscpCommand.TU3, IscpCommand.PR3, 
    			IscpCommand.NT3, _toneCommands[2], _spLevelCommands[2] ),
    	new ZoneCommands( 
    			IscpCommand.PW4, IscpCommand.MT4, IscpCommand.VL4, IscpCommand.SL4, IscpCommand.nul, IscpCommand.TU4, IscpCommand.PR4, 
    			IscpCommand.NT4, _toneCommands[3], _spLevelCommands[3] ),
    };

    public final IscpCommand _power;
    public final IscpCommand _mute;
    public final IscpCommand _volume;
    public final IscpCommand _selector;
    public final IscpCommand _balance;

    public final IscpCommand _tuning;
    public final IscpCommand _tunerPreset;
    public final IscpCommand _netControl;
    /**
     * Refers to the row of _toneCommands itself, so writing into it changes what later forZone
     * calls see.
     */
    public final IscpCommand[] _tones;
    public final IscpCommand[] _spLevels;

    private ZoneCommands(
    		IscpCommand power, IscpCommand mute, IscpCommand volume, 
    		IscpCommand selector, IscpCommand balance, IscpCommand tuning, IscpCommand tunerPreset, 
    		IscpCommand netControl, IscpCommand[] tones, IscpCommand[] spLevels) {
        _power = power;
        _mute = mute;
        _volume = volume;
        _selector = selector;
        _balance = balance;
        _tuning = tuning;
        _tunerPreset = tunerPreset;
        _netControl = netControl;
        _tones = tones;
        _spLevels = spLevels;
    }

    /**
     * An index outside 0 to 3 throws ArrayIndexOutOfBoundsException; repeated calls return the
     * same instance.
     */
    static public ZoneCommands forZone(ZoneId zoneId) {
        return _zoneCommands[zoneId.index()];
    }
}
