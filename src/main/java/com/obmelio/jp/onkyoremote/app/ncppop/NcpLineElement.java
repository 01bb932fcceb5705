package com.obmelio.jp.onkyoremote.app.ncppop;

import java.util.HashMap;

public class NcpLineElement extends NcpElement {

	private String _text;						// text
	private AlignTypeEnum _alignType;			// align

	private int _numLines;

	public String text() {
		return _text;
	}

	public AlignTypeEnum align() {
		return _alignType;
	}

	@Override
	protected boolean parseAttributes(HashMap<String, String> attributes) {
		if (super.parseAttributes(attributes)) {
			String text = attributes.get("text");
			// A line without text is rejected, as a button or list box without text is.
			if (text == null) return false;
			assignText(text);
			_alignType = parseAlign(attributes.get("align"));
			return true;
		}
		return false;
	}

	// A middle dot surrounded by spaces (" · " or " ・ ") marks a line break.

	private void assignText(String text) {
		// Example: "a · b" becomes "a\nb" with _numLines 2.
		int i0 = 0;
		int i = 2;
		int len = text.length();
		StringBuilder sb = null;
		_numLines = 0;

		while (i < len) {
			char c0 = text.charAt(i - 2);
			char c1 = text.charAt(i - 1);
			char c2 = text.charAt(i);
			if (c1 == '・' || c1 == '·') {
				if (c0 == ' ' && c2 == ' ') {
					if (sb == null) sb = new StringBuilder(len);
					sb.append(text.substring(i0, i - 2));
					sb.append("\n");
					_numLines++;
					i0 = i + 1;
				}
			}
			i++;
		}

		// Text after the last break counts as one more line; a trailing break adds none, so "a · "
		// gives "a\n" with 1 line.
		if (sb != null) {
			if (i0 < i) {
				sb.append(text.substring(i0, i));
				_numLines++;
			}
		}

		// Text with no break is kept as is and counts as one line.
		if (sb == null) {
			_text = text;
			_numLines = 1;
		}
		else {
			_text = sb.toString();
		}
	}

}
