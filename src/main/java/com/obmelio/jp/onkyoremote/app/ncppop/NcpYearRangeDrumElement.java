/*
 * Holds four integers read from the element's attributes and writes them back under the same
 * names. A parsed drum is therefore written out again through NcpSerializer in the form it was
 * read.
 */
package com.obmelio.jp.onkyoremote.app.ncppop;

import java.util.HashMap;

/**
 * Drum choosing a year between min and max; attribute names follow timer_drum's (the value is
 * named by its unit, "year").
 */
public class NcpYearRangeDrumElement extends NcpElement {

	final static String
		ELEMENT = "yearrange_drum";

	// attributes
	private int _index;
	private int _min;
	private int _max;
	private int _year;

	@Override
	protected void serialize(NcpSerializer serializer) {
		// _uri comes from the base element and becomes the first attribute.
		serializer.beginElement(ELEMENT, _uri);
		serializer.addAttribute("index", _index);
		serializer.addAttribute("min", _min);
		serializer.addAttribute("max", _max);
		serializer.addAttribute("year", _year);
		serializer.endElement(ELEMENT);
	}

	@Override
	protected boolean parseAttributes(HashMap<String, String> attribute) {
		// The four values are read only when the base accepts the shared attributes; otherwise
		// false is returned and the fields keep their values.
		if(super.parseAttributes(attribute)) {
			_index = parseInt(attribute.get("index"));
			_min = parseInt(attribute.get("min"));
			_max = parseInt(attribute.get("max"));
			_year = parseInt(attribute.get("year"));

			return true;
		}

		return false;
	}

}
