/*
 * Base for remote control panels that inflate a layout, let subclasses wire its buttons, and
 * forward the view's window attach and detach events to overridable hooks.
 */
package com.obmelio.jp.onkyoremote.view.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

abstract class RemoteControllerView {
	private Context _context;
	private View _view;

	private View.OnAttachStateChangeListener _attachStateChangeListener =
			new View.OnAttachStateChangeListener() {
				@Override
				public void onViewAttachedToWindow(View v) {
					onViewAttached(v);
				}

				@Override
				public void onViewDetachedFromWindow(View v) {
					onViewDetached(v);
				}
			};

	protected RemoteControllerView(Context context) {
		_context = context;
	}

	protected View createView(int resId) {
		_view = ((LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(resId, null);

		// _view is assigned first so that setupButton calls made from onViewCreated can find their
		// buttons.
		onViewCreated(_view);
		_view.addOnAttachStateChangeListener(_attachStateChangeListener);

		return _view;
	}

	public abstract void onViewCreated(View view);

	public Context getContext() {
		return _context;
	}

	public View getView() {
		return _view;
	}

	protected void setupButton(int resId,
											View.OnClickListener listener) {
		setupButton(resId, true, listener);
	}

	protected void setupButton(int resId, boolean visible,
											View.OnClickListener listener) {
		setupButton(resId, visible, null, listener);
	}

	/**
	 * resId must exist in the layout, or the null lookup throws. The label is applied only to
	 * Button views, so an ImageButton keeps its image. Hidden buttons use INVISIBLE and keep their
	 * layout space.
	 */
	protected void setupButton(int resId, boolean visible, String label,
															View.OnClickListener listener) {
		View button = _view.findViewById(resId);
		if (label != null &&
				button instanceof Button) {
			Button buttonView = (Button)button;
			buttonView.setText(label);
		}

		button.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		button.setOnClickListener(listener);
	}

	/**
	 * These are no-op defaults, so subclasses override only the hooks they need.
	 */
	protected void onViewAttached(View view) {
	}

	protected void onViewDetached(View view) {
	}
}
