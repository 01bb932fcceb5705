/*
 * A container node that reads an optional title and alignment. It appends children to the end of
 * its list and sets their parent, so document order is preserved.
 */
package com.obmelio.jp.onkyoremote.app.ncppop;

import java.util.HashMap;

public class NcpGroupElement extends NcpElement {

	private String _title;
	private AlignTypeEnum _alignType;

	public String title() {
		return _title;
	}

	public AlignTypeEnum align() {
		return _alignType;
	}

	@Override
	protected boolean parseAttributes(HashMap<String, String> attributes) {
		if (super.parseAttributes(attributes)) {
			// The title may be null; only the uri is required for a group.
			_title = attributes.get("title");
			_alignType = parseAlign(attributes.get("align"));
			return true;
		}
		return false;
	}

	@Override
	protected boolean addChildren(NcpElement child) {
		if (_firstChildren == null) {
			_firstChildren = child;
			_firstChildren._nextSiblings = null;
			_firstChildren._parent = this;
		}
		else {
			// Appending walks from the first child to the last, so adding n children takes about
			// n²/2 link steps.
			NcpElement e = _firstChildren;
			while (e._nextSiblings != null) {
				e = e._nextSiblings;
			}
			e._nextSiblings = child;
			e._nextSiblings._parent = this;
		}
		return true;
	}

}
