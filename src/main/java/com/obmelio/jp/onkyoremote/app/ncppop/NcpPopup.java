/*
 * Root of the popup tree. It reads the required type ("custom" becomes DIALOG, "overlay" becomes
 * OVERLAY) and an optional non-negative time. It serializes back with the same type string around
 * its children.
 */
package com.obmelio.jp.onkyoremote.app.ncppop;

import java.util.HashMap;

public class NcpPopup extends NcpGroupElement {

	static final String ELEMENT = "popup";

	private PopupTypeEnum _type;
	private int _time;

	public PopupTypeEnum type() {
		return _type;
	}

	public int time() {
		return _time;
	}

	@Override
	protected void serialize(NcpSerializer serializer) {
		serializer.beginElement(ELEMENT, _uri);
		// parseAttributes succeeds only after setting _type, so a parsed popup always takes a
		// named branch. INVALID writes no type attribute.
		switch (_type) {
		case DIALOG:
			serializer.addAttribute("type", "custom");
			break;
		case OVERLAY:
			serializer.addAttribute("type", "overlay");
			break;
		default:
			break;
		}
		serializeChildren(serializer);
		serializer.endElement(ELEMENT);
	}

	@Override
	protected boolean parseAttributes(HashMap<String, String> attributes) {
		if (super.parseAttributes(attributes)) {
			String type = attributes.get("type");
			if (type == null) {
				return false;
			}
			if (type.equals("custom")) {
				_type = PopupTypeEnum.DIALOG;
			}
			else if (type.equals("overlay")) {
				_type = PopupTypeEnum.OVERLAY;
			}
			else {
				return false;
			}
			_time = parseTime(attributes.get("time"));
			return true;
		}
		return false;
	}

	/**
	 * A missing time gives 0, and negative values are raised to 0. For example, "-5" gives 0,
	 * "abc" gives 0 through parseInt, and "30" gives 30.
	 */
	private int parseTime(String value) {
		int time = 0;
		if (value != null) {
			time = parseInt(value);
			if (time < 0) time = 0;
		}
		return time;
	}

}
