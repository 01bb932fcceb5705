/*
 * A label group that accepts only line elements as children. Any other child is rejected, and the
 * parser skips it.
 */
package com.obmelio.jp.onkyoremote.app.ncppop;

public class NcpLabelElement extends NcpGroupElement {

	@Override
	public boolean addChildren(NcpElement child) {
		if (child instanceof NcpLineElement) {
			return super.addChildren(child);
		}
		return false;
	}

}
