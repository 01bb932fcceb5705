/*
 * Parses a text setup reply into a store-page marker and a table of values keyed by two-character
 * codes. create runs parse once. parse reads the first character as the page, then walks the rest
 * as records made of a key, a fixed-width value and padding, with the widths taken from a key
 * table chosen by the command. setupParamOf and area read the result.
 */
package com.obmelio.jp.onkyoremote.app.iscp.message;

import java.util.Hashtable;

public class IscpParameterSetup {
	
	public enum SetupParam {
		/**
		 * Each entry gives the key, the value width in characters and the padding skipped after
		 * the value.
		 */
		MA("MA", 12, 1),
		IP("IP", 8, 0),
		SN("SN", 8, 0),
		GW("GW", 8, 0),
		DS("DS", 8, 0),
		PU("PU", 128, 0),
		PP("PP", 4, 4),
		FQ("FQ", 5, 3),
		NM("NM", 10, 3),
		MN("MN", 8, 0),
		CN("CN", 15, 3),
		RN("RN", 15, 3),
		PS("PS", 3, 0),
		BD("BD", 3, 0),
		FS("FS", 3, 0),
		/**
		 * Width and padding used for any key not found in the command's table.
		 */
		other("__", 3, 0)
		; 
		
		private String _cmdString;
		private int _length;
		private int _padding;
		
		SetupParam(String cmdString, int length, int padding) {
			_cmdString = cmdString;
			_length = length;
			_padding = padding;
		}
		
		public String cmdString() { return _cmdString; }
		public int length() { return _length; }
		public int padding() { return _padding; }
	}
	
	public enum StorePage {
		NONE,
		CURRENT,
		STORE
	}

	private static SetupParam[] SetupParams_sNT = { SetupParam.MA, SetupParam.IP, SetupParam.SN, SetupParam.GW, SetupParam.DS, SetupParam.PU, SetupParam.PP };
	private static SetupParam[] SetupParams_sPS = { SetupParam.FQ, SetupParam.NM };
	private static SetupParam[] SetupParams_sMN = { SetupParam.MN, SetupParam.CN, SetupParam.RN };
	
	private StorePage _area;
	private Hashtable<String, String> _setupParams;
	
	private IscpParameterSetup() {
	}
	
	/*
	 * return value may be true though parse failed;
	 */
	public static IscpParameterSetup create(IscpCommand cmd, IscpParameter parameter) {
		
		IscpParameterSetup setup = new IscpParameterSetup();
		
		if (false == setup.parse(cmd, parameter)) {
			setup = null;
		}
		
		return setup;
	}
	
	private boolean parse(IscpCommand cmd, IscpParameter parameter) {
		
		// Shorter parameters leave both the table and the area null.
		if (parameter.toString().length() >= 4) {
			String parameterString = parameter.toString();
			
			_setupParams = new Hashtable<String, String>();
			
			switch (parameterString.charAt(0)) {
			case 'S':
				_area = StorePage.STORE;
				break;
			case 'C':
				_area = StorePage.CURRENT;
				break;
			default:
				_area = StorePage.NONE;
				break;
			}
			
			switch (cmd) {
			case sNT:
				parseSetupParams(parameterString, SetupParams_sNT);
				break;
			case sPS:
				parseSetupParams(parameterString, SetupParams_sPS);
				break;
			case sMN:
				parseSetupParams(parameterString, SetupParams_sMN);
				break;
			default:
				{
					// An empty table makes every key use the other width.
					SetupParam sp[] = {};
					parseSetupParams(parameterString, sp);
				}
				break;
			}

		}
		
		return true;
	}
	
	private void parseSetupParams(String parameterString, SetupParam[] keyTable) {
		
		// The condition needs at least three characters left: two for the key and one more.
		for (int pos = 1; pos < parameterString.length() - 2;) {
			// Example with sPS: in "CFQ12345xyzNM...", the key "FQ" takes the value "12345", then
			// pos skips three padding characters to land on "NM".
			String cmdString = "" + parameterString.charAt(pos) + parameterString.charAt(pos + 1);
			int length = SetupParam.other.length();
			int padding = SetupParam.other.padding();
			
			for (SetupParam sp : keyTable) {
				if (sp.cmdString().equals(cmdString)) {
					length = sp.length();
					padding = sp.padding();
					break;
				}
			}
		
			pos = pos + 2;

			// A record that would run past the end stops parsing, dropping that record and
			// everything after it.
			if (pos + length + padding > parameterString.length()) {
				return;
			}
			
			// A repeated key overwrites the earlier value.
			_setupParams.put(cmdString, parameterString.substring(pos, pos + length));
			
			pos = pos + length + padding;
		}
	}

	public String setupParamOf(SetupParam cmd) {
		
		// A reply too short to hold records (such as "N/A") has none.
		return _setupParams == null ? null : _setupParams.get(cmd.cmdString());
	}
	
	public StorePage area() {
		return _area;
	}
	
}
