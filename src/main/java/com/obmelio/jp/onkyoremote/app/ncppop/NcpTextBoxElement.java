/*
 * Holds one textbox entry of an NCP popup. parseAttributes fills its type, title, index, value and
 * alignment from an attribute map, and setValue lets the value be replaced. serialize writes back
 * only the uri, the index and the current value.
 */
package com.obmelio.jp.onkyoremote.app.ncppop;

import java.util.HashMap;

public class NcpTextBoxElement extends NcpElement {

	final static String
		ELEMENT = "textbox";

	// attributes
	private NcpElement.TextTypeEnum _textType;
	private String _title;
	private int _index;
	private String _value;
	private NcpElement.AlignTypeEnum _alignType;

	public String title() {
		return _title;
	}

	public String value() {
		return _value;
	}

	public void setValue(String value) {
		_value = value;
	}

	public NcpElement.AlignTypeEnum alignType() {
		return _alignType;
	}

	public NcpElement.TextTypeEnum textType() {
		return _textType;
	}

	@Override
	protected void serialize(NcpSerializer serializer) {
		serializer.beginElement(ELEMENT, _uri);
		serializer.addAttribute("index", _index);
		serializer.addTextBoxValue(_value);
		serializer.endElement(ELEMENT);
	}

	@Override
	protected boolean parseAttributes(HashMap<String, String> attribute) {
		// Fails if the base attributes fail, or if type is present but is neither plain nor
		// password. A missing type counts as plain.
		if(super.parseAttributes(attribute)) {
			String type = attribute.get("type");
			if(type != null) {
				if(type.equals("plain")) {
					_textType = NcpElement.TextTypeEnum.PLAIN;
				}
				else if(type.equals("password")) {
					_textType = NcpElement.TextTypeEnum.PASSWORD;
				}
				else {
					return false;
				}
			}
			else {
				_textType = NcpElement.TextTypeEnum.PLAIN;
			}
			_title = attribute.get("text");

			_index = parseInt(attribute.get("index"));

			_value = attribute.get("value");
			// A missing value becomes an empty string, so value() is non-null right after a
			// successful parse.
			if(_value == null) {
				_value = "";
			}

			_alignType = parseAlign(attribute.get("align"));

			return true;
		}

		return false;
	}

}
