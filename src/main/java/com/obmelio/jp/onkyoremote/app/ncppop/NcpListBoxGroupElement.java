/*
 * A listbox group whose type attribute chooses single or multi selection, and its entries apply
 * that mode when their selection changes. It accepts only listbox children and serializes as a
 * listboxgroup wrapping them.
 */
package com.obmelio.jp.onkyoremote.app.ncppop;

import java.util.HashMap;

public class NcpListBoxGroupElement extends NcpGroupElement {

	static final String ELEMENT = "listboxgroup";

	private boolean _multiSelect;						// type

	public boolean multiSelect() {
		return _multiSelect;
	}

	@Override
	protected void serialize(NcpSerializer serializer) {
		serializer.beginElement(ELEMENT, _uri);
		serializeChildren(serializer);
		serializer.endElement(ELEMENT);
	}

	@Override
	protected boolean parseAttributes(HashMap<String, String> attributes) {
		if (super.parseAttributes(attributes)) {
			String type = attributes.get("type");
			// A missing type, or any value other than "single" or "multi", rejects the group. The
			// parser then skips the group and all of its entries.
			if (type == null) {
				return false;
			}
			if (type.equals("single")) {
				_multiSelect = false;
			}
			else if (type.equals("multi")) {
				_multiSelect = true;
			}
			else {
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	protected boolean addChildren(NcpElement child) {
		if (child instanceof NcpListBoxElement) {
			return super.addChildren(child);
		}
		return false;
	}

}
