package com.obmelio.jp.onkyoremote.view;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.obmelio.jp.onkyoremote.R;

class FadeController {
	/** デフォルトのフェードインの時間。(300ms) */
	public static final int DEFAULT_FADE_IN_TIME = 300;
	/** デフォルトのフェードアウトの時間。(300ms) */
	public static final int DEFAULT_FADE_OUT_TIME = 300;
	
	private View _view;
	private Animation _in, _out;
	private int _to;
	private Animation _cur;

	/** コンストラクタ。 */
	public FadeController(View view) {
		this(view, DEFAULT_FADE_IN_TIME, DEFAULT_FADE_OUT_TIME);
	}
	
	/**
	 * コンストラクタ。
	 * @param inTime フェードインの時間
	 * @param outTime フェードアウトの時間
	 */
	public FadeController(View view, int inTime, int outTime) {
		_view = view;
		// _to is the visibility applied when a fade-out ends, and it starts as the view's current
		// state. A fade-out end that runs without setVisible therefore leaves the view as it was.
		_to = _view.getVisibility();
		_in = AnimationUtils.loadAnimation(view.getContext(), R.anim.abc_fade_in);
		_out = AnimationUtils.loadAnimation(view.getContext(), R.anim.abc_fade_out);
		_in.setDuration(inTime);
		_out.setDuration(outTime);
		_in.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				// Clear _cur only if it is still this animation, so a newer animation started by
				// setVisible keeps its reference.
				if (_cur == _in) _cur = null;
			}
			public void onAnimationRepeat(Animation animation) {
			}
		});
		_out.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				// The view stays drawn during the fade-out and takes INVISIBLE or GONE only here.
				// _to is read when the animation ends, so the latest setVisible call decides the
				// final state.
				_view.setVisibility(_to);
				if (_cur == _out) _cur = null;
			}
			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	/** コントロールしているビューを返す。 */
	public View view() { return _view; }
	
	/** ビューをフェードインさせながら表示する。 */
	public void show() { show(true); }
	
	/** ビューをフェードアウトさせながら隠す。 */
	public void hide() { hide(true); }

	/** ビューをフェードアウトさせながら隠れた後に消す。 */
	public void gone() { gone(true); }
	
	public void show(boolean animate) {
		// A view fading out is still VISIBLE, and the fade-out is turned back.
		if (_view.getVisibility() != View.VISIBLE || _cur == _out) {
			// Set VISIBLE before the fade-in starts so the animation is drawn.
			_view.setVisibility(View.VISIBLE);
			setVisible(View.VISIBLE, animate);
		}
	}

	public void hide(boolean animate) {
		if (_view.getVisibility() != View.INVISIBLE) {
			// Only a VISIBLE view fades out; from GONE the state switches at once, since nothing
			// is on screen.
			if (_view.getVisibility() == View.VISIBLE) {
				setVisible(View.INVISIBLE, animate);
			} else {
				_view.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void gone(boolean animate) {
		if (_view.getVisibility() != View.GONE) {
			if (_view.getVisibility() == View.VISIBLE) {
				setVisible(View.GONE, animate);
			} else {
				_view.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * ビューのアニメーション開始をして表示/非表示状態を設定する。
	 * @param visible アニメーション終了後に設定する表示状態(View.VISIBLE/INVISIBLE/GONE)
	 * @param animate false sets the state at once, without a fade
	 */
	private void setVisible(int visible, boolean animate) {
		// Stop any running fade before starting the opposite one, so only one animation drives the
		// view. _to is set first, so a cancelled fade-out that ends here leaves the new state.
		_to = visible;
		if (_cur != null) _cur.cancel();
		if (!animate) {
			_view.setVisibility(visible);
			return;
		}
		_cur = (visible == View.VISIBLE ? _in : _out);
		_view.startAnimation(_cur);
	}
}
