/*
 * Base for popups that build their content once, grow in from a pivot point and report closing
 * through a delegate. createPopupContent stores the built view and its parent, and getView and
 * getParentView later give them to the open and close animations. beginOpen grows the view from
 * zero scale and zero opacity. beginClose and closeRequest shrink it, and when that animation
 * completes, dismiss calls the delegate.
 */
package com.obmelio.jp.onkyoremote.view.popup;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obmelio.jp.onkyoremote.view.AppAnimation;
import com.obmelio.jp.onkyoremote.view.widget.ControlBase;

public abstract class PopupView extends ControlBase {
	public interface CloseDelegate {
		void onClosed();
	}

	private ViewGroup _parentView;
	private View _view;
	private View _markerView;
	private CloseDelegate _closeDelegate;

	public PopupView(Context context) {
		super(context);
	}

	public View createPopupContent(ViewGroup parentView) {
		_view = createView();
		_parentView = parentView;
		return _view;
	}

	public void setCloseDelegate(CloseDelegate delegate) {
		_closeDelegate = delegate;
	}

	public void updateLayoutParams(FrameLayout.LayoutParams layoutParams) {
		layoutParams.gravity = Gravity.CENTER;
	}

	public View getView() {
		return _view;
	}

	public View getParentView() {
		return _parentView;
	}

	public View getMarkerView() {
		return _markerView;
	}

	public void setMarkerView(View markerView) {
		_markerView = markerView;
	}

	public void closeRequest() {
		beginClose();
	}

	public void beginOpen() {
		scaleInToCenter();
	}

	public void beginClose() {
		scaleOut();
	}

	/**
	 * setCloseDelegate must have been called before a close completes, because the delegate is not
	 * checked for null.
	 */
	protected void dismiss() {
		_closeDelegate.onClosed();
	}

	/**
	 * The pivot is the view's own centre, so a 400x200 view grows from (200, 100).
	 */
	protected void scaleInToCenter() {
		View view = getView();
		scaleInFrom(new Point(view.getWidth() / 2, view.getHeight() / 2));
	}

	protected void scaleInFrom(Point pos) {
		View view = getView();
		view.setPivotX(pos.x);
		view.setPivotY(pos.y);
		view.setScaleX(0);
		view.setScaleY(0);
		view.setAlpha(0);

		new AppAnimation(view)
				.scale(1)
				.alpha(1)
				.start();
	}

	protected void scaleOut() {
		View view = getView();
		new AppAnimation(view)
				.scale(0)
				.alpha(0)
				.start(new AppAnimation.CompletionListener() {
					@Override
					public void onComplete(boolean isLastAnimation) {
						// Dismisses whatever value isLastAnimation has.
						dismiss();
					}
				});
	}
}
