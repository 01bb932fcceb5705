/*
 * Builds the XML in one StringBuilder through calls a popup makes while walking its tree. Each
 * element starts with beginElement, then takes its addAttribute calls, then its nested begin and
 * end pairs, then endElement. The start tag stays open until a child begins or the element ends,
 * which decides between "/>" and a separate end tag. Attributes have to be added before any child
 * begins, or they land inside the child's tag.
 */
package com.obmelio.jp.onkyoremote.app.ncppop;

/**
 * Writes a popup tree back as XML after a header, in the form NcpParser reads: one element per
 * node, every value an attribute (the text-box value as "value"), childless elements closed
 * with "/>".
 */
public class NcpSerializer {

	private final StringBuilder _sb;
	private final int _options;
	private boolean _startTagOpen;	// the last start tag still lacks its '>'

	private NcpSerializer(String header, int options) {
		_sb = new StringBuilder(header);
		_options = options;
	}

	public static String serializeWithPopup(NcpPopup popup, String header, int options) {
		NcpSerializer serializer = new NcpSerializer(header, options);
		popup.serialize(serializer);
		return serializer._sb.toString();
	}

	public void beginElement(String name, String uri) {
		closeStartTag();
		_sb.append('<').append(name);
		_startTagOpen = true;
		// uri is always the first attribute of every element.
		addAttribute("uri", uri);
	}

	public void addAttribute(String name, String value) {
		_sb.append(' ').append(name).append("=\"");
		// Only &, <, > and " are escaped, enough inside a double-quoted value: a&"b is written as
		// a&amp;&quot;b.
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': _sb.append("&amp;"); break;
			case '<': _sb.append("&lt;"); break;
			case '>': _sb.append("&gt;"); break;
			case '"': _sb.append("&quot;"); break;
			default: _sb.append(c); break;
			}
		}
		_sb.append('"');
	}

	public void addAttribute(String name, int value) {
		addAttribute(name, Integer.toString(value));
	}

	public void addAttribute(String name, boolean value) {
		addAttribute(name, value ? "true" : "false");
	}

	/**
	 * Models with hasXmlPopupTextBoxProblem mishandle an empty text box, so with
	 * NCP_SERIALIZE_OPTION_FIX_EMPTY_TEXTBOX_VALUE an empty value is sent as one space, never as
	 * value="": the attribute stays, so the box still reads as cleared.
	 */
	public void addTextBoxValue(String value) {
		if (value == null || value.length() == 0) {
			// Without the option, null and empty are both written as value="".
			value = ((_options & NcpElement.NCP_SERIALIZE_OPTION_FIX_EMPTY_TEXTBOX_VALUE) != 0) ? " " : "";
		}
		addAttribute("value", value);
	}

	public void endElement(String name) {
		// A childless element becomes <x uri="u"/>, and the name argument is then not used; after
		// a child, the tag is already closed and "</x>" is written.
		if (_startTagOpen) {
			_sb.append("/>");
			_startTagOpen = false;
		}
		else {
			_sb.append("</").append(name).append('>');
		}
	}

	private void closeStartTag() {
		if (_startTagOpen) {
			_sb.append('>');
			_startTagOpen = false;
		}
	}

}
