/*
 * A drum group that accepts only timer drum and year-range drum children and serializes as a
 * drumgroup element wrapping them.
 */
package com.obmelio.jp.onkyoremote.app.ncppop;

public class NcpDrumGroupElement extends NcpGroupElement {

	static final String ELEMENT = "drumgroup";

	@Override
	protected void serialize(NcpSerializer serializer) {
		serializer.beginElement(ELEMENT, _uri);
		serializeChildren(serializer);
		serializer.endElement(ELEMENT);
	}

	@Override
	protected boolean addChildren(NcpElement child) {
		if ((child instanceof NcpTimerDrumElement) || (child instanceof NcpYearRangeDrumElement)) {
			return super.addChildren(child);
		}
		// A rejected child is skipped by the parser together with its subtree.
		return false;
	}

}
