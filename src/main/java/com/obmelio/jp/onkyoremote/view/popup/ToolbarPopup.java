/*
 * Popup anchored to the bottom of its parent that opens from a marker view: it lifts itself to sit
 * above the marker and grows from the marker's centre. setMarkerView must be called before
 * beginOpen.
 */
package com.obmelio.jp.onkyoremote.view.popup;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public abstract class ToolbarPopup extends PopupView {
	public ToolbarPopup(Context context) {
		super(context);
	}

	@Override
	public void updateLayoutParams(FrameLayout.LayoutParams layoutParams) {
		layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
	}

	@Override
	public void beginOpen() {
		View view = getView();
		View marker = getMarkerView();
		Point pos = new Point();

		int[] viewPos = mapLocation(view, getParentView());
		int[] markerPos = mapLocation(marker, getParentView());
		// For example, a parent height of 1000 and a marker top of 900 give -100, which raises the
		// bottom-aligned view so its bottom meets the marker top.
		int markerTop = markerPos[1] - getParentView().getHeight();

		view.setTranslationY(markerTop);

		// Pivot is relative to the untranslated view, so remove the translation offset.
		pos.x = markerPos[0] + marker.getWidth() / 2 - viewPos[0];
		// With the view top at 800, the pivot y is 900 - 800 + 100 = 200, which is the view's
		// bottom edge.
		pos.y = markerPos[1] - viewPos[1] - markerTop;

		scaleInFrom(pos);
	}

	private int[] mapLocation(View view, View to) {
		int pos[] = new int[2];
		int toPos[] = new int[2];

		view.getLocationInWindow(pos);
		to.getLocationInWindow(toPos);
		pos[0] -= toPos[0];
		pos[1] -= toPos[1];

		return pos;
	}
}
