/*
 * Groups textbox elements: addChildren returns false for any child that is not an
 * NcpTextBoxElement, and serialize wraps the accepted children in a textboxgroup element.
 */
package com.obmelio.jp.onkyoremote.app.ncppop;

public class NcpTextBoxGroupElement extends NcpGroupElement {

	final static String
		ELEMENT = "textboxgroup";

	@Override
	protected void serialize(NcpSerializer serializer) {
		serializer.beginElement(ELEMENT, _uri);
		serializeChildren(serializer);
		serializer.endElement(ELEMENT);
	}

	@Override
	protected boolean addChildren(NcpElement element) {
		if(element instanceof NcpTextBoxElement) {
			return super.addChildren(element);
		}
		return false;
	}

}
