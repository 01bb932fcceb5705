/*
 * Defines four color-key indices and returns, per destination region, the order in which those
 * keys are laid out.
 */
package com.obmelio.jp.onkyoremote.app.controller;

import com.obmelio.jp.onkyoremote.app.iscp.IscpDeviceInfo;

public class ColorKey {
	public static final int BLUE = 0;
	public static final int RED = 1;
	public static final int GREEN = 2;
	public static final int YELLOW = 3;

	/**
	 * Each order array lists all four indices exactly once; the arrays differ only in order.
	 */
	private static final int[] jpColorKeys = {
		BLUE, RED, GREEN, YELLOW
	};

	private static final int[] usaColorKeys = {
		RED, GREEN, BLUE, YELLOW
	};

	private static final int[] euColorKeys = {
		RED, GREEN, YELLOW, BLUE
	};

	public static int[] getColorKeyOrder(IscpDeviceInfo.Destination dest) {
		int[] k;
		switch (dest) {
		// Destinations not matched by a case get the North American order.
		default: k = usaColorKeys; break;
		case JAPAN: k = jpColorKeys; break;
		case NORTH_AMERICA: k = usaColorKeys; break;
		case EU_or_ASIA: k = euColorKeys; break;
		}
		return k;
	}
}
