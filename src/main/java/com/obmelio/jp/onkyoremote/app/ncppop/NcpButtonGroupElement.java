/*
 * A button group that accepts only button children and serializes as a buttongroup element
 * wrapping them.
 */
package com.obmelio.jp.onkyoremote.app.ncppop;

public class NcpButtonGroupElement extends NcpGroupElement {

	static final String ELEMENT = "buttongroup";

	@Override
	protected void serialize(NcpSerializer serializer) {
		serializer.beginElement(ELEMENT, _uri);
		serializeChildren(serializer);
		serializer.endElement(ELEMENT);
	}

	@Override
	protected boolean addChildren(NcpElement child) {
		if (child instanceof NcpButtonElement) {
			return super.addChildren(child);
		}
		// Returning false makes the parser skip this child and everything nested in it.
		return false;
	}

}
