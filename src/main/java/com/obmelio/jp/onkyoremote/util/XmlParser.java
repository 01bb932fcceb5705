/*
 * Walks an XML string with a pull parser and reports each start tag, end tag and text to a
 * delegate, along with the current element path. It can drop one root element so that paths start
 * below it. parseXml keeps the delegate, path and root name in fields for the whole run, so one
 * instance must not parse two documents at once. It returns false on any parse or read error.
 */
package com.obmelio.jp.onkyoremote.util;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {
	Delegate _delegate;
	XmlParsePath _path;
	String _ignoreRootElement;

	// 現在の要素までのパスを "/root/child" の形式で保持
	public class XmlParsePath {
		private String _path;
		/**
		 * Holds the path length after each push; e.g. pushing a then b gives "/a/b" with [2,4],
		 * and pop cuts the path back to "/a".
		 */
		private Stack<Integer> _pos;
		
		public XmlParsePath() {
			_path = "";
			_pos = new Stack<>();
		}
		public String path() {
			return _path;
		}
		public boolean equals(String path) {
			return _path.equals(path);
		}
		public boolean isEmpty() {
			return _pos.empty();
		}
		public void push(String element) {
			_path = _path + "/" + element;
			_pos.push(_path.length());
		}
		public void pop() {
			if (! _pos.empty()) {
				_pos.pop();
				if (! _pos.empty()) {
					_path = _path.substring(0, _pos.peek());
				} else {
					_path = "";
				}
			}
		}
	}
	
	/**
	 * Receives the elements and texts found while parsing
	 */
	public interface Delegate {
		abstract public void startElement(XmlParsePath path, String name, HashMap<String, String> attributes);
		abstract public void endElement(XmlParsePath path);
		abstract public void parseTextElement(XmlParsePath path, String value);
	}
	
	/**
	 * Parses xml, skipping the root element if its name equals ignoreRootElement
	 */
	public boolean parseXml(String xml, Delegate delegate, String ignoreRootElement) {
		_delegate = delegate;
		_path = new XmlParsePath();
		_ignoreRootElement = ignoreRootElement;

		boolean ret = false;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			ret = parse(parser);
		} catch (XmlPullParserException ignored) {}

		_delegate = null;
		_path = null;
		return ret;
	}
	
	private boolean parse(XmlPullParser parser) {
		boolean success = true;
		try {
			int event = parser.getEventType();
			String tag;
			// The map is reused and cleared for every element, so a delegate that keeps the
			// attributes must copy them.
			HashMap<String, String> attribute = new HashMap<>();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						tag = parser.getName();
						// The root is skipped only when the path is empty and ignoreRootElement is
						// non-empty and equals the tag; ignoreRootElement must be non-null.
						if (! _path.isEmpty() || _ignoreRootElement.equals("") || ! _ignoreRootElement.equals(tag)) {
							_path.push(tag);
							// Attribute を取得
							attribute.clear();
							for (int i = 0; i < parser.getAttributeCount(); i++) {
								attribute.put(parser.getAttributeName(i), parser.getAttributeValue(i));
							}
							if (_delegate != null) {
								_delegate.startElement(_path, tag, attribute);
							}
						}
						break;
					// endElement sees the path still including the closing element before it is
					// popped; for a skipped root the path is already empty and pop does nothing.
					case XmlPullParser.END_TAG:
						if (_delegate != null) {
							_delegate.endElement(_path);
						}
						if (! _path.isEmpty()) {
							_path.pop();
						}
						break;
					case XmlPullParser.TEXT:
						if (_delegate != null) {
							_delegate.parseTextElement(_path, parser.getText());
						}
						break;
					default:
						break;
				}
				event = parser.next();
			}
		} catch (XmlPullParserException | IOException ignored) {
			success = false;
		}
		return success;
	}
}
