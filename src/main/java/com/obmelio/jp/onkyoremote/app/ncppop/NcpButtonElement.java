/*
 * A single button inside a button group. Parsing needs a uri and a text attribute. Serialization
 * sends back only the uri, index and selection state, and does not send the caption or alignment.
 */
package com.obmelio.jp.onkyoremote.app.ncppop;

import java.util.HashMap;

public class NcpButtonElement extends NcpElement {

	static final String ELEMENT = "button";

	private String _text;						// caption
	private AlignTypeEnum _alignType;			// align
	private int _index;							// index
	private boolean _selected;					// selected

	public String text() {
		return _text;
	}

	public AlignTypeEnum align() {
		return _alignType;
	}

	public boolean selected() {
		return _selected;
	}

	public void setSelected(boolean selected) {
		_selected = selected;
	}

	@Override
	protected void serialize(NcpSerializer serializer) {
		serializer.beginElement(ELEMENT, _uri);
		serializer.addAttribute("index", _index);
		serializer.addAttribute("selected", _selected);
		serializer.endElement(ELEMENT);
	}

	@Override
	protected boolean parseAttributes(HashMap<String, String> attributes) {
		if (super.parseAttributes(attributes)) {
			_text = attributes.get("text");
			_alignType = parseAlign(attributes.get("align"));
			// A missing or non-numeric index becomes 0 through parseInt.
			_index = parseInt(attributes.get("index"));
			// Selection always starts cleared after parsing, whatever the device sent.
			_selected = false;
			// A button with no text attribute is rejected, so the parser skips it.
			if (_text != null) return true;
		}
		return false;
	}

}
