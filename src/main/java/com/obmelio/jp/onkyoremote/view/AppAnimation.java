/*
 * Animates view properties in two ways: static helpers build and start one ValueAnimator per
 * property, and an AppAnimation instance collects such animators and plays them together in one
 * AnimatorSet. Every helper goes through an underscored builder. The builder reads the view's
 * current value as the start and attaches an update listener that writes each frame back to the
 * view. It then lets prepare set the duration, a linear interpolator and an optional
 * CompletionCaller. On top of these sit fade-in and fade-out visibility helpers and two page
 * transitions that start once the incoming page has been laid out.
 */
package com.obmelio.jp.onkyoremote.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;

public final class AppAnimation {
	/**
	 * Durations in milliseconds, used when a caller gives none.
	 */
	public static final int DEFAULT_TRANSLATE_DURATION = 200;
	public static final int DEFAULT_SCALE_DURATION = 200;
	public static final int DEFAULT_ALPHA_DURATION = 200;
	public static final int DEFAULT_COLOR_ANIMATE_DURATION = 200;

	private View _view;
	private AnimatorSet _set;
	/**
	 * Animators gathered by the builder methods; start plays all of them at once.
	 */
	private ArrayList<Animator> _anim;
	
	public interface CompletionListener {
		void onComplete(boolean completed);
	}
	
	public AppAnimation(View view) {
		_view = view;
		_set = new AnimatorSet();
		_anim = new ArrayList<>(5);
	}

	/**
	 * AnimatorSet.setDuration applies to every child, so this replaces the 200 ms that each
	 * builder method set.
	 */
	public AppAnimation(View view, int duration) {
		this(view);
		_set.setDuration(duration);
	}
	/**
	 * An interpolator set on the AnimatorSet replaces the linear one that prepare gave each child.
	 */
	public AppAnimation interpolator(TimeInterpolator interpolator) {
		_set.setInterpolator(interpolator);
		return this;
	}
	public AppAnimation translate(int xTo, int yTo) {
		translateX(xTo);
		translateY(yTo);
		return this;
	}
	public AppAnimation translateX(int xTo) {
		// Start values are read from the view when this is called, not when start runs, so
		// chaining two steps on one property makes both begin at the same value.
		return add(_translateX(_view, DEFAULT_TRANSLATE_DURATION, xTo, null));
	}
	public AppAnimation translateY(int yTo) {
		return add(_translateY(_view, DEFAULT_TRANSLATE_DURATION, yTo, null));
	}
	public AppAnimation scale(float to) {
		return add(_scale(_view, DEFAULT_SCALE_DURATION, to, null));
	}
	public AppAnimation alpha(float to) {
		return add(_alpha(_view, DEFAULT_ALPHA_DURATION, to, null));
	}
	public AppAnimation setBackgroundColorTo(int colorTo) {
		return add(_setBackgroundColorTo(_view, DEFAULT_COLOR_ANIMATE_DURATION, colorTo, null));
	}
	public AppAnimation add(Animator anim) {
		_anim.add(anim);
		return this;
	}
	public void start() {
		start(null);
	}
	/**
	 * Each call adds another listener to the same set, so call start once per instance; the
	 * listener hears true when the set ends and false if it is cancelled.
	 */
	public void start(final CompletionListener listener) {
		if (listener != null) {
			_set.addListener(new CompletionCaller(listener));
		}
		_set.playTogether(_anim);
		_set.start();
	}
	
	public static void visibleOrInvisible(View view, boolean visible) {
		if (visible) {
			show(view);
		} else {
			invisible(view);
		}
	}
	public static void visibleOrGone(View view, boolean visible) {
		if (visible) {
			show(view);
		} else {
			gone(view);
		}
	}
	/**
	 * Only a view that is not already VISIBLE is faded in, starting from alpha 0.
	 */
	public static void show(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			view.setVisibility(View.VISIBLE);
			view.setAlpha(0.f);
			alpha(view, 1.f, null);
		}
	}
	public static void invisible(final View view) {
		hide(view, View.INVISIBLE);
	}
	public static void gone(final View view) {
		hide(view, View.GONE);
	}
	/**
	 * Fades a visible view to 0, then sets the requested visibility and restores alpha to 1, so
	 * the view is opaque when other code makes it visible again; the view stays VISIBLE during the
	 * fade.
	 */
	public static void hide(final View view, final int visibility) {
		if (view.getVisibility() == View.VISIBLE) {
			alpha(view, .0f, new CompletionListener() {
				@Override
				public void onComplete(boolean completed) {
					view.setVisibility(visibility);
					view.setAlpha(1.f);
				}
			});
		}
	}
	
	/**
	 * The static forms start at once; the overloads differ only in using the default duration and
	 * in taking a listener.
	 */
	public static void translateX(View view, int xTo) {
		_translateX(view, DEFAULT_TRANSLATE_DURATION, xTo, null).start();
	}
	public static void translateX(View view, int xTo, CompletionListener listener) {
		_translateX(view, DEFAULT_TRANSLATE_DURATION, xTo, listener).start();
	}
	public static void translateX(View view, int duration, int xTo, CompletionListener listener) {
		_translateX(view, duration, xTo, listener).start();
	}
	private static Animator _translateX(final View view, int duration, int xTo, CompletionListener listener) {
		// The current translation is cast to int, so a fractional start such as 12.7 px begins at
		// 12.
		final ValueAnimator anim = ValueAnimator.ofInt((int)view.getTranslationX(), xTo);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				view.setTranslationX((int) anim.getAnimatedValue());
			}
		});
		prepare(anim, duration, listener);
		return anim;
	}
	public static void translateY(View view, int yTo) {
		_translateY(view, DEFAULT_TRANSLATE_DURATION, yTo, null).start();
	}
	public static void translateY(View view, int yTo, CompletionListener listener) {
		_translateY(view, DEFAULT_TRANSLATE_DURATION, yTo, listener).start();
	}
	public static void translateY(View view, int duration, int yTo, CompletionListener listener) {
		_translateY(view, duration, yTo, listener).start();
	}
	private static Animator _translateY(final View view, int duration, int yTo, CompletionListener listener) {
		final ValueAnimator anim = ValueAnimator.ofInt((int)view.getTranslationY(), yTo);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				view.setTranslationY((int) anim.getAnimatedValue());
			}
		});
		prepare(anim, duration, listener);
		return anim;
	}
	
	public static void scale(View view, float to) {
		_scale(view, DEFAULT_SCALE_DURATION, to, null).start();
	}
	public static void scale(View view, float to, CompletionListener listener) {
		_scale(view, DEFAULT_SCALE_DURATION, to, listener).start();
	}
	public static void scale(View view, int duration, float to, CompletionListener listener) {
		_scale(view, duration, to, listener).start();
	}
	private static Animator _scale(final View view, int duration, float to, CompletionListener listener) {
		// Starts from scaleX and writes the same value to both axes; with scaleX 1 and scaleY 0.5,
		// the first frame sets scaleY to 1.
		final ValueAnimator anim = ValueAnimator.ofFloat(view.getScaleX(), to);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float scaleValue = (float) anim.getAnimatedValue();
				view.setScaleX(scaleValue);
				view.setScaleY(scaleValue);
			}
		});
		prepare(anim, duration, listener);
		return anim;
	}
	
	/**
	 * Like scale, but changes only scaleY, starting from its current value.
	 */
	public static void scaleY(View view, float to) {
		_scaleY(view, DEFAULT_SCALE_DURATION, to, null).start();
	}
	public static void scaleY(View view, float to, CompletionListener listener) {
		_scaleY(view, DEFAULT_SCALE_DURATION, to, listener).start();
	}
	public static void scaleY(View view, int duration, float to, CompletionListener listener) {
		_scaleY(view, duration, to, listener).start();
	}
	private static Animator _scaleY(final View view, int duration, float to, CompletionListener listener) {
		final ValueAnimator anim = ValueAnimator.ofFloat(view.getScaleY(), to);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float scaleValue = (float) anim.getAnimatedValue();
				view.setScaleY(scaleValue);
			}
		});
		prepare(anim, duration, listener);
		return anim;
	}
	
	public static void alpha(View view, float to) {
		_alpha(view, DEFAULT_ALPHA_DURATION, to, null).start();
	}
	public static void alpha(View view, float to, CompletionListener listener) {
		_alpha(view, DEFAULT_ALPHA_DURATION, to, listener).start();
	}
	public static void alpha(View view, int duration, float to, CompletionListener listener) {
		_alpha(view, duration, to, listener).start();
	}
	private static Animator _alpha(final View view, int duration, float to, CompletionListener listener) {
		final ValueAnimator anim = ValueAnimator.ofFloat(view.getAlpha(), to);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				view.setAlpha((float) anim.getAnimatedValue());
			}
		});
		prepare(anim, duration, listener);
		return anim;
	}
	
	public static void setBackgroundColorTo(View view, int colorTo) {
		_setBackgroundColorTo(view, DEFAULT_COLOR_ANIMATE_DURATION, colorTo, null).start();
	}
	public static void setBackgroundColorTo(View view, int colorTo, CompletionListener listener) {
		_setBackgroundColorTo(view, DEFAULT_COLOR_ANIMATE_DURATION, colorTo, listener).start();
	}
	private static Animator _setBackgroundColorTo(View view, int duration, int colorTo, CompletionListener listener) {
		int colorFrom = Color.TRANSPARENT;
		Drawable background = view.getBackground();
		// The start colour is read only from a drawable whose class is exactly ColorDrawable; a
		// subclass or any other background starts from transparent.
		if (background != null && background.getClass().equals(ColorDrawable.class)) {
			colorFrom = ((ColorDrawable) background).getColor();
		}
		return _setBackgroundColor(view, duration, colorFrom, colorTo, listener);
	}
	public static void setBackgroundColor(View view, int colorFrom, int colorTo, CompletionListener listener) {
		_setBackgroundColor(view, DEFAULT_COLOR_ANIMATE_DURATION, colorFrom, colorTo, listener).start();
	}
	public static void setBackgroundColor(View view, int duration, int colorFrom, int colorTo, CompletionListener listener) {
		_setBackgroundColor(view, duration, colorFrom, colorTo, listener).start();
	}
	private static Animator _setBackgroundColor(final View view, int duration, int colorFrom, int colorTo, CompletionListener listener) {
		// ArgbEvaluator blends each channel, so halfway from opaque black to opaque white gives
		// about mid-grey that stays opaque.
		final ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				view.setBackgroundColor((int)anim.getAnimatedValue());
			}
		});
		prepare(anim, duration, listener);
		return anim;
	}
	/**
	 * Shared setup for every single-property animator: an optional completion wrapper, the
	 * duration and a linear interpolator.
	 */
	private static void prepare(ValueAnimator anim, int duration, CompletionListener listener) {
		if (listener != null) {
			anim.addListener(new CompletionCaller(listener));
		}
		anim.setDuration(duration);
		anim.setInterpolator(new LinearInterpolator());
	}
	
	// 次のページのレイアウト後に、横スライドでページを切り替える
	public static void slideTransitionAfterLayout(final FrameLayout parent, final View prevPage, final View nextPage, boolean down, final CompletionListener listener) {
		// With down, the old page leaves to the left and the new one enters from the right; for a
		// 1080 px parent the old page goes to -1080 while the new one starts at 1080 and ends at
		// 0. Width is read at call time, so a parent still at width 0 gives no movement.
		final int prevTo = down ? -parent.getWidth() : parent.getWidth();
		final int nextFrom = down ? parent.getWidth() : -parent.getWidth();
		Utils.registerFirstLayoutObserver(nextPage, new Utils.FirstLayoutObserver() {
			@Override
			public void onLayout() {
				nextPage.setX(nextFrom);
				// The old page is removed from the parent when its slide reports completion,
				// whether it ended or was cancelled.
				translateX(prevPage, prevTo, new CompletionListener() {
					@Override
					public void onComplete(boolean completed) {
						parent.removeView(prevPage);
					}
				});
				// Only the incoming page's animation result is passed on to the caller's listener.
				translateX(nextPage, 0, new CompletionListener() {
					@Override
					public void onComplete(boolean completed) {
						if (listener != null) {
							listener.onComplete(completed);
						}
					}
				});
			}
		});
	}
	public static void flipTransitionAfterLayout(final FrameLayout parent, final View prevPage, final View nextPage, boolean down, final CompletionListener listener) {
		// These are set before layout so the new page stays hidden and at 90% scale until the
		// animation starts from these values.
		nextPage.setAlpha(.0f);
		nextPage.setScaleX(0.9f);
		nextPage.setScaleY(0.9f);
		Utils.registerFirstLayoutObserver(nextPage, new Utils.FirstLayoutObserver() {
			@Override
			public void onLayout() {
				// The old page fades out and shrinks to 90% while the new one fades in and grows
				// to full size, each set running for 200 ms.
				final AppAnimation prevAnimation = new AppAnimation(prevPage).alpha(.0f).scale(0.9f);
				prevAnimation.start(new CompletionListener() {
					@Override
					public void onComplete(boolean completed) {
						parent.removeView(prevPage);
					}
				});
				AppAnimation nextAnimation = new AppAnimation(nextPage).alpha(1).scale(1.f);
				nextAnimation.start(new CompletionListener() {
					@Override
					public void onComplete(boolean completed) {
						if (listener != null) {
							listener.onComplete(completed);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Maps the Animator's end to onComplete(true) and its cancel to onComplete(false); start and
	 * repeat are ignored.
	 */
	private static class CompletionCaller implements Animator.AnimatorListener {
		private CompletionListener _listener;
		public CompletionCaller(CompletionListener listener) {
			_listener = listener;
		}
		@Override
		public void onAnimationStart(Animator animation) {
		}
		@Override
		public void onAnimationEnd(Animator animation) {
			_listener.onComplete(true);
		}
		@Override
		public void onAnimationCancel(Animator animation) {
			_listener.onComplete(false);
		}
		@Override
		public void onAnimationRepeat(Animator animation) {
		}
	}
}
