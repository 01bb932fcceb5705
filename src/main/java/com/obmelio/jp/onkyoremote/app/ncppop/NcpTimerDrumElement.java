/*
 * Represents a timer drum entry of an NCP popup, parsed from index, hour and minute attributes and
 * written back with those three attributes plus the uri.
 */
package com.obmelio.jp.onkyoremote.app.ncppop;

import java.util.HashMap;

public class NcpTimerDrumElement extends NcpElement {

	final static String
		ELEMENT = "timer_drum";

	// attributes
	private int _index;
	private int _hour;
	private int _minute;

	@Override
	protected void serialize(NcpSerializer serializer) {
		serializer.beginElement(ELEMENT, _uri);
		serializer.addAttribute("index", _index);
		serializer.addAttribute("hour", _hour);
		serializer.addAttribute("minute", _minute);
		serializer.endElement(ELEMENT);
	}

	@Override
	protected boolean parseAttributes(HashMap<String, String> attribute) {
		if(super.parseAttributes(attribute)) {
			_index = parseInt(attribute.get("index"));
			// The modulo wraps large values, e.g. hour 25 becomes 1 and minute 75 becomes 15; a
			// negative result stays negative under Java's %.
			_hour = parseInt(attribute.get("hour")) % 24;
			_minute = parseInt(attribute.get("minute")) % 60;

			return true;
		}

		return false;
	}

}
