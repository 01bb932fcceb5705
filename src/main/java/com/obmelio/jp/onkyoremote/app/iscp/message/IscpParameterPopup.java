/*
 * Decodes a binary popup parameter into a title, either one message or a list of up to six
 * two-text items, a cursor position and up to two button labels. create builds an instance and
 * runs parse once. It returns null when parse reports that the data ran short, or when UTF-8
 * decoding throws. Strings in the data are zero-terminated and are cut out with findEndOfString
 * and utf8ToString, and the getters only read what parse stored.
 */
package com.obmelio.jp.onkyoremote.app.iscp.message;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class IscpParameterPopup {
		
	protected boolean _isList;
	protected String _title;
	protected String _message;
	/**
	 * Created only for list popups and null otherwise, which lineCount and lineAt check.
	 */
	protected ArrayList<PopupItem> _lines; /* Exntended class can access */
	protected int _buttonNum; /* Exntended class can access */
	/**
	 * Slot 0 holds the first label and slot 1 the second; a slot stays null when its field is
	 * empty.
	 */
	protected String[] _buttonText = new String[2]; /* Exntended class can access */
	/**
	 * 0 for left, 1 for right, -1 for none.
	 */
	protected int _cursorPosition; /* Exntended class can access */
	
	public class PopupItem {
		
		private String _title;
		private String _message;
		
		public PopupItem(String strTitle, String message) {
			_title = strTitle;
			_message = message;
		}
		
		public String title() {
			return _title;
		}
		
		public String message() {
			return _message;
		}
		
	}
	
	private IscpParameterPopup() {
		
	}
	
	public static IscpParameterPopup create(byte[] bytes, int offset, int length) {
		IscpParameterPopup retPopup = null;
		try {
			retPopup = new IscpParameterPopup();
			if (false == retPopup.parse(bytes, offset, length)) {
				retPopup = null;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			retPopup = null;
		}
		
		return retPopup;
	}
	
	/**
	 * Example: 'B', "Title", 0, 0, "Hello", 0, '1', "OK", 0, 0 gives title "Title", message
	 * "Hello", cursor 0 and one button "OK".
	 */
	private boolean parse(byte[] bytes, int offset, int length) throws UnsupportedEncodingException {		
		int startPos = offset;
		int endPos = offset + length;
		int numLine;
		
		// The first byte picks the layout, and an unknown byte fails the parse.
		switch (bytes[startPos]) {
		case 0x42:  // 'B' : Message
		case 0x54:  // 'T' : Title
			numLine = 1;
			_isList = false;
			break;
		case 0x4c:  // 'L' :  List
			numLine = 6;
			_isList = true;
			_lines = new ArrayList<PopupItem>();
			break;
		default:
			return false;
		}
		startPos++;

		// With no zero byte before endPos, the title runs to the end and retPos equals endPos.
		int retPos = findEndOfString(bytes, startPos, endPos);
		_title = utf8ToString(bytes, startPos, (retPos - startPos));
		startPos = retPos + 1;

		for (int index = 0; index < numLine; index++) {
			String [] lineTexts = { null, null };
			for (int ii = 0; ii < 2; ii++) {
				// Both texts of every line must start before endPos, so a short packet fails
				// instead of yielding partial lines.
				if (startPos >= endPos) { return false; };
				retPos = findEndOfString(bytes, startPos, endPos);
				// An empty field leaves its text null.
				if (retPos > startPos) {
					lineTexts[ii] = utf8ToString(bytes, startPos, (retPos - startPos));
				}
				startPos = retPos + 1;
			}
			
			// A line whose two texts are both empty is skipped, so a list can end with fewer than
			// six items; a plain popup keeps only the second text as its message.
			if ((lineTexts[0] != null) || (lineTexts[1] != null)) {
				if (_isList) {
					_lines.add(new PopupItem(lineTexts[0], lineTexts[1]));
				} else {
					_message = lineTexts[1];
				}
			}
		}
		
		if (startPos >= endPos) { return false; };
		switch (bytes[startPos]) {
		case 0x31:  // '1' : Left Cursor
			_cursorPosition = 0;
			break;
		case 0x32:  // '2' : Right Cursor
			_cursorPosition = 1;
			break;
		case 0x30:  // '0' : No Cursor
			_cursorPosition = -1;
			break;
		// Any other cursor byte is treated like left.
		default:
			_cursorPosition = 0;
			break;
		}
		startPos++;
		
		_buttonNum = 0;
		_buttonText[1] = _buttonText[0] = null;
		// buttonNum counts only non-empty labels, so an empty first label with a set second one
		// gives a count of 1 with buttonText1 null.
		for (int index = 0; index < 2; index++) {
			if (startPos >= endPos) { return false; };
			retPos = findEndOfString(bytes, startPos, endPos);
			if (retPos > startPos) { 
				_buttonText[index] = utf8ToString(bytes, startPos, (retPos - startPos));
				_buttonNum++;
			}
			startPos = retPos + 1;
		}

		
		return true;
	}
	
	private String utf8ToString(byte[] bytes, int offset, int length) throws UnsupportedEncodingException {
		return new String(bytes, offset, length, "UTF-8");
	}
	
	/**
	 * Returns the index of the first zero byte from offset, or endPos if there is none.
	 */
	private int findEndOfString(byte[] bytes, int offset, int endPos) {
		int pos = offset;
		while (pos < endPos) {
			if (bytes[pos] == 0) {
				break;
			}
			pos++;
		}
		return pos;
	}
	
	public boolean isList() {
		return _isList;
	}
	
	public String title() {
		return _title;
	}
	
	public String message() {
		return _message;
	}
	
	public int lineCount() {
		return (_lines != null) ? _lines.size() : 0;
	}
	
	public PopupItem lineAt(int at) {
		return (_lines != null) ? _lines.get(at) : null;
	}
	
	public int buttonCount() {
		return _buttonNum;
	}
	
	public String buttonText1() {
		return _buttonText[0];
	}
	
	public String buttonText2() {
		return _buttonText[1];
	}
	
	public int cursorPosition() {
		return _cursorPosition;
	}
	
}
