/*
 * Base node of the popup tree. Each node holds a uri, a parent link, and its children as a singly
 * linked list through first child and next sibling. While building the tree, the parser calls
 * parseAttributes and addChildren. serialize walks the tree depth first through serializeChildren.
 * The base versions accept no children and write nothing.
 */
package com.obmelio.jp.onkyoremote.app.ncppop;

import java.util.HashMap;

public class NcpElement {

	String _uri;
	protected NcpElement _parent;
	protected NcpElement _firstChildren;
	protected NcpElement _nextSiblings;

	protected NcpElement() {
	}

	public NcpElement firstChildren() {
		return _firstChildren;
	}

	public NcpElement nextSiblings() {
		return _nextSiblings;
	}

	/**
	 * Every element needs a uri. Subclasses call this first and fail when it fails.
	 */
	protected boolean parseAttributes(HashMap<String, String> attributes) {
		String uri = attributes.get("uri");
		if (uri != null) {
			_uri = uri;
			return true;
		}
		return false;
	}

	protected void serialize(NcpSerializer serializer) {
	}

	/**
	 * Children are written in list order, which is the order the parser added them.
	 */
	protected void serializeChildren(NcpSerializer serializer) {
		NcpElement e = _firstChildren;
		while (e != null) {
			e.serialize(serializer);
			e = e._nextSiblings;
		}
	}

	protected boolean addChildren(NcpElement child) {
		return false;
	}

	public static enum AlignTypeEnum {
		LEFT,
		CENTER,
		RIGHT
	}

	/**
	 * Matching is case-sensitive, and anything unrecognised falls back to LEFT. For example,
	 * "Center" or null both give LEFT.
	 */
	protected AlignTypeEnum parseAlign(String align) {
		if (align != null) {
			if (align.equals("left")) {
				return AlignTypeEnum.LEFT;
			}
			if (align.equals("center")) {
				return AlignTypeEnum.CENTER;
			}
			if (align.equals("right")) {
				return AlignTypeEnum.RIGHT;
			}
		}
		return AlignTypeEnum.LEFT;
	}

	/**
	 * A missing or malformed number gives 0. For example, "12" gives 12, while "abc" or "" gives
	 * 0.
	 */
	protected int parseInt(String value) {
		int intValue = 0;
		try {
			if (value != null) {
				intValue = Integer.parseInt(value);
			}
		}
		catch (NumberFormatException e) {
			intValue = 0;
		}
		return intValue;
	}

	// <popup type>

	public static enum PopupTypeEnum {
		INVALID,
		DIALOG,
		OVERLAY
	}

	// <label> ... <textbox type>

	public static enum TextTypeEnum {
		PLAIN,
		PASSWORD
	}

	/**
	 * A bit flag ORed into the options value that AppPopup passes to the serializer.
	 */
	public static final int NCP_SERIALIZE_OPTION_FIX_EMPTY_TEXTBOX_VALUE = 1;

}
