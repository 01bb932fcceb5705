/*
 * Builds an NcpPopup tree from the text of a POP parameter. parseXml checks the leading marker and
 * hands the rest to Android's XmlPullParser. parse relays each start and end tag to a delegate,
 * which creates the matching element, asks the current node to adopt it, moves down on success and
 * moves back up on each end tag. Unknown, invalid or rejected elements raise an ignore depth so
 * that their whole subtree is skipped.
 */
package com.obmelio.jp.onkyoremote.app.ncppop;

import android.util.Xml;

import com.obmelio.jp.onkyoremote.app.iscp.message.IscpParameter;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NcpParser {

	private interface Delegate {
		void startElement(String element, HashMap<String, String> attributes);
		void endElement();
	}

	private Delegate _delegate;

	/**
	 * Depth of open elements being skipped; while it is above zero, start tags only count it up and
	 * end tags only count it down.
	 */
	private int _ignoreLevel;

	/**
	 * _root is set by the popup start tag. _current is the node that the next child is offered to.
	 */
	private NcpPopup _root;
	private NcpElement _current;

	private NcpParser() {
	}

	/**
	 * Each call uses a fresh parser, so the per-parse fields never carry over between messages.
	 */
	static public NcpPopup parseNcpPopParam(IscpParameter param) {
		NcpParser parser = new NcpParser();
		return parser.parseXml(param.toString());
	}

	private NcpPopup parseXml(String xmlString) {
		NcpPopup retValue = null;

		_root = null;

		// The text must start with 'X' and have '<' at offset 1 to 5. For "X---<popup ...", '<' is
		// at 4 and parsing starts there. charAt throws on empty text, or on text that ends before
		// a '<' is found.
		if (xmlString.charAt(0) == 'X') {
			int offset = 1;
			while (offset < 6) {
				if (xmlString.charAt(offset) == '<') break;
				offset++;
			}
			if (offset < 6) {

				_delegate = new Delegate() {

					@Override
					public void startElement(String element, HashMap<String, String> attributes) {
						// Until a root exists, only a popup start tag is parsed, and any other tag
						// raises the ignore depth. If the popup's attributes are invalid,
						// parseElement gives null and _root stays null for this tag.
						if (_root == null) {
							if (element.equals(NcpPopup.ELEMENT)) {
								_root = (NcpPopup)parseElement(new NcpPopup(), attributes);
								_current = _root;
							}
							else {
								_ignoreLevel++;
							}
						}
						else if (_ignoreLevel == 0) {
							// Each tag name maps to one element class. An unknown name leaves e
							// null, so the tag is skipped.
							NcpElement e = null;
							if (element.equals("label")) {
								e = parseElement(new NcpLabelElement(), attributes);
							}
							else if (element.equals("line")) {
								e = parseElement(new NcpLineElement(), attributes);
							}
							else if (element.equals("textboxgroup")) {
								e = parseElement(new NcpTextBoxGroupElement(), attributes);
							}
							else if (element.equals("textbox")) {
								e = parseElement(new NcpTextBoxElement(), attributes);
							}
							else if (element.equals(NcpButtonGroupElement.ELEMENT)) {
								e = parseElement(new NcpButtonGroupElement(), attributes);
							}
							else if (element.equals(NcpButtonElement.ELEMENT)) {
								e = parseElement(new NcpButtonElement(), attributes);
							}
							else if (element.equals(NcpListBoxGroupElement.ELEMENT)) {
								e = parseElement(new NcpListBoxGroupElement(), attributes);
							}
							else if (element.equals(NcpListBoxElement.ELEMENT)) {
								e = parseElement(new NcpListBoxElement(), attributes);
							}
							else if (element.equals(NcpDrumGroupElement.ELEMENT)) {
								e = parseElement(new NcpDrumGroupElement(), attributes);
							}
							else if (element.equals("timer_drum")) {
								e = parseElement(new NcpTimerDrumElement(), attributes);
							}
							else if (element.equals("yearrange_drum")) {
								e = parseElement(new NcpYearRangeDrumElement(), attributes);
							}
							if (e != null) {
								// The current node decides whether it accepts this child type. On
								// success the child becomes current so its own children nest under
								// it; otherwise the tag's subtree is skipped.
								if (_current.addChildren(e)) {
									_current = e;
								}
								else {
									_ignoreLevel++;
								}
							}
							else {
								_ignoreLevel++;
							}
						}
						else {
							_ignoreLevel++;
						}
					}

					@Override
					public void endElement() {
						// Each skipped start tag raised the depth by one, so its end tag lowers it
						// again. Otherwise the parser moves up one level, and the root, which has
						// no parent, stays current.
						if (_ignoreLevel > 0) {
							_ignoreLevel--;
						}
						else if (_current != null) {
							if (_current._parent != null) {
								_current = _current._parent;
							}
						}
					}

				};

				try {
					XmlPullParser xpp = Xml.newPullParser();
					xpp.setInput(new StringReader(xmlString.substring(offset)));
					// parse returns false on malformed XML or read errors. The result is then
					// null, even if part of a tree was built.
					if (parse(xpp)) {
						retValue = _root;
					}
				}
				catch (XmlPullParserException e) {
					retValue = null;
				}
				// The delegate is dropped after every attempt, including one where setInput threw.
				_delegate = null;
			}
		}

		return retValue;
	}

	/**
	 * Returns the element only when its attributes are valid, so callers treat null as "skip this
	 * tag".
	 */
	protected NcpElement parseElement(NcpElement e, HashMap<String, String> attributes) {
		if (!e.parseAttributes(attributes)) {
			return null;
		}

		return e;
	}

	private boolean parse(XmlPullParser xpp) {
		try {
			int eventType = xpp.getEventType();
			// One map is reused and cleared for every start tag, so a delegate must read the
			// values during the call and not keep the map.
			HashMap<String, String> attrs = new HashMap<String,String>();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String elem = xpp.getName();
					attrs.clear();
					for (int i = 0; i < xpp.getAttributeCount(); i++) {
						attrs.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
					}
					if (_delegate != null) {
						_delegate.startElement(elem, attrs);
					}
					break;
				// Text content is ignored; all popup data comes from attributes.
				case XmlPullParser.TEXT:
					break;
				case XmlPullParser.END_TAG:
					if (_delegate != null) {
						_delegate.endElement();
					}
					break;
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		return true;
	}

}
