/*
 * Shows the now-playing screen for network and USB playback and keeps it in step with the
 * NetUsbPlayer taken from the Iscp connection's list. createView inflates the layout and wires
 * handlers that send player commands. On first layout it sizes the artwork and schedules tips.
 * Attaching and detaching the view adds and removes the page as a player observer, and the
 * observer callbacks repaint labels, buttons and bars. One UiTimer with three slots drives hiding
 * the artwork tip, the delayed app-link tip and hold detection on previous/next. Tapping the
 * artwork opens a details frame, and tapping that frame closes it.
 */
package com.obmelio.jp.onkyoremote.view.controlpage.netusb;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceId;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbList;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbPlayer;
import com.obmelio.jp.onkyoremote.setting.AppSettings;
import com.obmelio.jp.onkyoremote.view.AppAnimation;
import com.obmelio.jp.onkyoremote.view.Tips;
import com.obmelio.jp.onkyoremote.view.UiTimer;
import com.obmelio.jp.onkyoremote.view.Utils;
import com.obmelio.jp.onkyoremote.view.widget.ScrollLabel;
import com.obmelio.jp.onkyoremote.view.widget.StepSlideBar;

public class NetUsbPlaybackPage extends NetUsbPage implements NetUsbPlayer.NetUsbPlayerObserver {
	// const
	private static final int NUM_TIMER = 3;
	private static final int ARTWORK_TAP_TIPS_HIDE_TIME = 5000;
	private static final int TIMER_ARTWORK_TAP_TIPS_HIDE = 0;
	/**
	 * Milliseconds a press on previous/next must be held before it becomes rewind/fast-forward
	 * instead of a track skip.
	 */
	private static final int FF_REW_DELAY = 750;
	private static final int TIMER_FF_REW = 2;
	private static final int APP_LINK_CHECK_TIME = 1000;
	private static final int TIMER_APP_LINK_CHECK = 1;
	/**
	 * Height in dp kept free below the artwork for the controls; it is converted to pixels at
	 * first layout.
	 */
	private static final int MIN_CONTROL_AREA_HEIGHT = 100;

	// view
    private View _infoFrame;
    private View _timeFrame;
    private View _albumArtFrame;
	private ImageView _albumArtView;
    private View _artworkTapTipsView;
	private ImageButton _trackMenuButton;
	private ImageButton _menu1Button;
	private ImageButton _menu2Button;
	private ScrollLabel _artistNameLabel;
	private ScrollLabel _albumNameLabel;
	private ScrollLabel _titleLabel;
	private StepSlideBar _seekBar;
	private StepSlideBar _progressBar;
	private TextView _timeLabel;
	private TextView _durLabel;
	private ImageButton _playButton;
	private ImageButton _prevButton;
	private ImageButton _nextButton;
	private ImageButton _repeatButton;
	private ImageButton _randomButton;
	private ImageButton _appLinkButton;

	// data
	private Iscp _iscp;
	private NetUsbList _netUsbList;
	private NetUsbPlayer _player;
	private UiTimer _timer;
	private Drawable _defaultArtwork;
	private Drawable _playImage;
	private Drawable _pauseImage;
	private Drawable _stopImage;
	/**
	 * _ffRewWaiting is true from touch down until the hold timer fires or the touch ends;
	 * _ffRewRequested turns true once ff or rew has been sent, so that release resumes play.
	 */
	private boolean _ffRewRequested;
	private boolean _ffRewWaiting;
	/**
	 * Key of the tip that setAppLinkTips registered, kept so that disabling removes exactly that
	 * tip.
	 */
	private AppSettings.AppTips _appLinkTipsKey;
	private boolean _isFirstAppLinkTips;

	// constructor
	public NetUsbPlaybackPage(Context context, Iscp iscp) {
		super(context);
		_iscp = iscp;
		_netUsbList = iscp.netUsbList();
		_player = _netUsbList.player();
		// The Handler is created on the constructing thread, so timer callbacks run there.
		_timer = new UiTimer(new Handler(), NUM_TIMER);
	}
	
	@Override
	public View createView() {
		View view = inflateResourceLayout(R.layout.layout_netusb_playback);

		// set views:
		_albumArtFrame = view.findViewById(R.id.album_art_frame);
		_albumArtView = (ImageView)view.findViewById(R.id.album_art_view);
		_artworkTapTipsView = view.findViewById(R.id.artwork_tap_tips_view);
		_infoFrame = view.findViewById(R.id.info_frame);
		_trackMenuButton = (ImageButton)view.findViewById(R.id.track_menu_button);
		_menu1Button = (ImageButton)view.findViewById(R.id.menu1_button);
		_menu2Button = (ImageButton)view.findViewById(R.id.menu2_button);
		_artistNameLabel = (ScrollLabel)view.findViewById(R.id.artist_label);
		_albumNameLabel = (ScrollLabel)view.findViewById(R.id.album_label);
		_titleLabel = (ScrollLabel)view.findViewById(R.id.title_label);

		_timeFrame = view.findViewById(R.id.time_frame);
		_timeLabel = (TextView)view.findViewById(R.id.time_label);
		_durLabel = (TextView)view.findViewById(R.id.dur_label);
		_seekBar = (StepSlideBar)view.findViewById(R.id.seek_bar);
		_progressBar = (StepSlideBar)view.findViewById(R.id.progress_bar);
		_playButton = (ImageButton)view.findViewById(R.id.play_button);
		_prevButton = (ImageButton)view.findViewById(R.id.prev_button);
		_nextButton = (ImageButton)view.findViewById(R.id.next_button);
		_repeatButton = (ImageButton)view.findViewById(R.id.repeat_button);
		_randomButton = (ImageButton)view.findViewById(R.id.random_button);
		_appLinkButton = (ImageButton)view.findViewById(R.id.app_link_button);

		Resources res = getContext().getResources();
		// These three images are swapped on the play button by netUsbPlayerStateChanged.
		_playImage = res.getDrawable(R.drawable.control_play);
		_pauseImage = res.getDrawable(R.drawable.control_pause);
		_stopImage = res.getDrawable(R.drawable.control_stop);

		_isFirstAppLinkTips = true;

		_defaultArtwork = res.getDrawable(R.drawable.jct_album_art);
		_albumArtView.setImageDrawable(_defaultArtwork);

		// The app-link button needs both app-link support and a current service, whose icon it
		// shows; otherwise the button is hidden and its tip is removed.
		if (_netUsbList.appLinkSupport() && _netUsbList.currentService() != null) {
			_appLinkButton.setImageDrawable(_netUsbList.currentService().iconDarkBack());
			_appLinkButton.setVisibility(View.VISIBLE);
		}
		else {
			_appLinkButton.setVisibility(View.INVISIBLE);
			Tips.getSharedInstance().removeTips(AppSettings.AppTips.tipsKey_SpotifyConnect);
		}

		// setup listeners for buttons, etc:
		_albumArtView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDetails();
			}
		});
		// The frame's visibility also acts as the details-mode flag, read by showDetails,
		// hideDetails and the repeat, random and progress-bar code.
		_infoFrame.setVisibility(View.INVISIBLE);
		_infoFrame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideDetails();
			}
		});
		_seekBar.setDelegate(_seekBarDelegate);
		_playButton.setOnClickListener(_playButton_OnClickListener);
		// Touch listeners instead of click listeners let a hold be told apart from a tap.
		_prevButton.setOnTouchListener(_prevButton_OnTouchListener);
		_nextButton.setOnTouchListener(_nextButton_OnTouchListener);
		_repeatButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_player.repeat();
			}
		});
		_randomButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_player.random();
			}
		});
		_menu1Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_player.positiveFeed();
			}
		});
		_menu2Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_player.negativeFeed();
			}
		});
		_trackMenuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_player.trackMenu();
			}
		});
		_appLinkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAppLink();
			}
		});
		
		// initialize views on first layout:
		Utils.registerFirstLayoutObserver(view, new Utils.FirstLayoutObserver() {
			public void onLayout() {
		    	// Example: a view 1000 px tall at density 2 keeps 200 px, giving a maximum of 800;
		    	// a width of 720 gives a 720×720 artwork frame, and a width of 900 gives 900×800.
		    	int maxArtworkHeight = (int)(getView().getHeight() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MIN_CONTROL_AREA_HEIGHT, getContext().getResources().getDisplayMetrics()));

		    	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)_albumArtFrame.getLayoutParams();
		    	params.width = getView().getWidth();
		    	params.height = Math.min(getView().getWidth(), maxArtworkHeight);
		    	_albumArtFrame.setLayoutParams(params);

				// Pushes the time frame down by its own height; showDetails slides it back to 0.
				_timeFrame.setTranslationY(_timeFrame.getHeight());
				
				// The artwork tip appears only once because the setting is cleared at once; it
				// fades after 5 s unless showDetails cancels that timer first.
				if (AppSettings.getSharedInstance().tipsArtworkTap()) {
					AppSettings.getSharedInstance().setTipsArtworkTap(false);
					_artworkTapTipsView.setVisibility(View.VISIBLE);
					_timer.schedule(TIMER_ARTWORK_TAP_TIPS_HIDE, ARTWORK_TAP_TIPS_HIDE_TIME, new Runnable() {
						@Override
						public void run() {
							AppAnimation.gone(_artworkTapTipsView);
						}
					});
				}
				else {
					_artworkTapTipsView.setVisibility(View.GONE);
				}

				// The app-link tip is added one second after first layout, through a slot that
				// cancelAll on detach also clears.
				_timer.schedule(TIMER_APP_LINK_CHECK, APP_LINK_CHECK_TIME, new Runnable() {
					@Override
					public void run() {
						setAppLinkTips(true);
					}
				});
				
				// Fills every control from the player's current values, since observer callbacks
				// report only later changes.
				updateUi();
			}
		});

		return setView(view);
	}

	@Override
	protected void onViewAttached(View v) {
		super.onViewAttached(v);
		// Observing only while attached; onViewDetached reverses it.
		_player.addObserver(this);
	}

	@Override
	protected void onViewDetached(View v) {
		super.onViewDetached(v);
		// Cancelling timers stops pending runnables, such as an ff/rew command, from running after
		// detach.
		_timer.cancelAll();
		_player.removeObserver(this);
		setAppLinkTips(false);
	}

	// tips
	private void setAppLinkTips(boolean enable) {
		AppSettings.AppTips tipsKey = null;
		if (_netUsbList.appLinkSupport() && _netUsbList.currentService() != null) {
			if (_netUsbList.currentServiceId() == NetworkServiceId.SPOTIFY) {
				tipsKey = AppSettings.AppTips.tipsKey_SpotifyConnect;
			}
		}

		Tips tips = Tips.getSharedInstance();
		if (enable) {
			if (tipsKey != null) {
				_appLinkTipsKey = tipsKey;
				tips.addTips(tipsKey, _appLinkButton);
				tips.setEnable(tipsKey, true);
			}
		}
		else {
			if (_appLinkTipsKey != null) {
				tips.setEnable(_appLinkTipsKey, false);
				tips.removeTips(_appLinkTipsKey);
				_appLinkTipsKey = null;
			}
		}
	}
	
	/**
	 * Runs on touch down, with ff true for next and false for previous. It always marks a tap as
	 * pending. Only if the player can ff/rew does it arm a 750 ms timer. If that timer fires while
	 * the finger is still down, it sends ff or rew, disables the opposite button during the seek
	 * and turns the pending tap into a hold.
	 */
	private void touchDownForFfReq(final boolean ff) {
		_timer.cancel(TIMER_FF_REW);
		_ffRewWaiting = true;
		if (_player.canFfRew()) {
			_ffRewRequested = false;
			_timer.schedule(TIMER_FF_REW, FF_REW_DELAY, new Runnable() {
				public void run() {
					_ffRewWaiting = false;
					_ffRewRequested = true;
					if (ff) {
						_player.ff();
						_prevButton.setEnabled(false);
					}
					else {
						_player.rew();
						_nextButton.setEnabled(false);
					}
				}
			});
		}
	}

	/**
	 * Runs on release (inside true) or cancel (inside false). Example: a 300 ms tap on next
	 * cancels the timer while a tap is still pending, so trackNext is sent. A 1 s hold has already
	 * sent ff, so release sends play to return to normal speed. A cancel inside the delay sends
	 * nothing. Both buttons are re-enabled every time.
	 */
	private void touchUpForFfReq(boolean inside, boolean next) {
		_timer.cancel(TIMER_FF_REW);
		if (_ffRewWaiting) {
			_ffRewWaiting = false;
			if (inside) {
				if (next) {
					_player.trackNext();
				}
				else {
					_player.trackPrevious();
				}
			}
		}
		else if (_ffRewRequested) {
			_player.play();
		}
		_prevButton.setEnabled(true);
		_nextButton.setEnabled(true);
	}
	
	// update UI
	private void updateUi() {
		netUsbPlayerStateChanged(_player.state());
		netUsbPlayerTimeChanged();
		netUsbPlayerModeChanged();
		_artistNameLabel.setText(_player.artistName());
		_albumNameLabel.setText(_player.albumName());
		_titleLabel.setText(_player.title());
		setArtworkImage(_player.jacketImage());
		netUsbPlayerContentInfoChanged(NetUsbPlayer.ContentInfo.SEEK_CAPABILITY);
		netUsbPlayerContentInfoChanged(NetUsbPlayer.ContentInfo.MENU_STATUS);
	}
	
	// NetUsbPlayerObserver
	@Override
	public void netUsbPlayerStateChanged(NetUsbPlayer.State state) {
		_nextButton.setSelected(state == NetUsbPlayer.State.FF);
		_prevButton.setSelected(state == NetUsbPlayer.State.REW);
		if (state == NetUsbPlayer.State.PLAY) {
			if (_player.canPause()) {
				_playButton.setImageDrawable(_pauseImage);
				_seekBar.cancelTouch();
			}
			else {
				_playButton.setImageDrawable(_stopImage);
			}
		}
		else {
			_playButton.setImageDrawable(_playImage);
			_seekBar.cancelTouch();
		}
	}
	
	@Override
	public void netUsbPlayerModeChanged() {
		Resources res = getContext().getResources();
		// for 'repeat' button
		if (_player.repeatMode() != NetUsbPlayer.RepeatMode.DISABLE) {
			int rid;
			switch (_player.repeatMode()) {
				case ALL:
					rid = R.drawable.repeat_all;
					break;
				case FOLDER:
					rid = R.drawable.repeat_folder;
					break;
				case ONE:
					rid = R.drawable.repeat_one;
					break;
				case OFF:
				default:
					rid = R.drawable.repeat_off;
					break;
			}
			_repeatButton.setImageDrawable(res.getDrawable(rid));
			_repeatButton.setVisibility(_infoFrame.getVisibility() == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
		}
		else {
			_repeatButton.setVisibility(View.INVISIBLE);
		}
		// for 'random' button
		if (_player.randomMode() != NetUsbPlayer.RandomMode.DISABLE) {
			int rid;
			switch (_player.randomMode()) {
				case ALL:
					rid = R.drawable.random_all;
					break;
				case ALBUM:
					rid = R.drawable.random_all;
					break;
				case FOLDER:
					rid = R.drawable.random_all;
					break;
				case OFF:
				default:
					rid = R.drawable.random_off;
					break;
			}
			_randomButton.setImageDrawable(res.getDrawable(rid));
			_randomButton.setVisibility(_infoFrame.getVisibility() == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
		}
		else {
			_randomButton.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void netUsbPlayerTimeChanged() {
		// _seekBar control:
		String time;
		String dur;
		int maxval = 0;
		int value = 0;
		if (_player.hasTime()) {
			value = _player.time();
			time = _player.timeString();
			if (! _seekBar.inTouch()) _timeLabel.setText(time);
			_timeLabel.setVisibility(View.VISIBLE);
		}
		else {
			_timeLabel.setVisibility(View.INVISIBLE);
		}
		if (_player.hasDuration()) {
			maxval = _player.duration();
			dur = _player.durationString();
			_durLabel.setText(dur);
			_durLabel.setVisibility(View.VISIBLE);
		}
		else {
			_durLabel.setVisibility(View.INVISIBLE);
		}
		_seekBar.setRange(0, maxval, 1);
		_progressBar.setRange(0, maxval, 1);
		_progressBar.setValue(value);
		if (! _seekBar.inTouch()) _seekBar.setValue(value);
	}
	
	@Override
	public void netUsbPlayerContentInfoChanged(NetUsbPlayer.ContentInfo info) {
		switch (info) {
			case CONTENT_CHANGE:
				_artistNameLabel.setText("");
				_albumNameLabel.setText("");
				_titleLabel.setText("");
				_seekBar.setValue(0);
				_progressBar.setValue(0);
				_albumArtView.setImageDrawable(_defaultArtwork);
				break;
			case ARTIST:
				_artistNameLabel.setText(_player.artistName());
				break;
			case ALBUM:
				_albumNameLabel.setText(_player.albumName());
				break;
			case TITLE:
				_titleLabel.setText(_player.title());
				break;
			case TIME:
			case DURATION:
				netUsbPlayerTimeChanged();
				break;
			case JACKET_IMAGE:
				setArtworkImage(_player.jacketImage());
				break;
			case SEEK_CAPABILITY:
				// Both bars show only in elapsed/total display mode, and the seek bar accepts
				// input only when seeking is possible. The progress bar stays hidden while the
				// details frame is open, where the seek bar replaces it.
				int visibility = _player.timeDisplayMode() == NetUsbPlayer.TimeDisplayMode.ELLAPSE_TOTAL ? View.VISIBLE : View.INVISIBLE;
				_seekBar.setEnabled(_player.seekCaps() == NetUsbPlayer.SeekCaps.POSSIBLE);
				_seekBar.setVisibility(visibility);
				_progressBar.setVisibility(_infoFrame.getVisibility() == View.VISIBLE ? View.INVISIBLE : visibility);
				break;
			case MENU_STATUS:
				setMenuButtonImage(_menu1Button, _player.button1());
				setMenuButtonImage(_menu2Button, _player.button2());
				_trackMenuButton.setVisibility(_player.hasMenu() ? View.VISIBLE : View.INVISIBLE);
				break;
			default:
				break;
		}
	}

	// util
	private void setArtworkImage(Bitmap image) {
		if (image != null) {
			_albumArtView.setImageBitmap(image);
		}
		else {
			_albumArtView.setImageDrawable(_defaultArtwork);
		}
	}
	
	/**
	 * The button is hidden when the type is NONE or when no ratings icon is found for it.
	 */
	private void setMenuButtonImage(ImageButton button, NetUsbPlayer.MenuButtonType type) {
		Drawable image = null;
		if (type != NetUsbPlayer.MenuButtonType.NONE) {
			image = com.obmelio.jp.onkyoremote.Resources.ratingsIcon(type);
		}
		if (image != null) {
			button.setVisibility(View.VISIBLE);
			button.setImageDrawable(image);
		}
		else {
			button.setVisibility(View.INVISIBLE);
		}
	}
	
	// gui
	private StepSlideBar.Delegate _seekBarDelegate = new StepSlideBar.Delegate() {
		@Override
		public void onBeginTouch() {
		}
		@Override
		public void onUserValueRequest(int userValue) {
			_timeLabel.setText(_player.timeToString(userValue));
		}
		
		@Override
		public void onEndTouch() {
			_player.seekTo(_seekBar.getUserValue());
		}
	};
	
	/**
	 * Does nothing if details are already open. Otherwise it cancels and hides the artwork tip,
	 * fades in the info frame, swaps the progress bar for the time frame, shows repeat/random only
	 * for enabled modes and hides the app-link button.
	 */
	private void showDetails() {
		if (_infoFrame.getVisibility() != View.VISIBLE) {
			_timer.cancel(TIMER_ARTWORK_TAP_TIPS_HIDE);
			if (_artworkTapTipsView.getVisibility() == View.VISIBLE) {
				AppAnimation.hide(_artworkTapTipsView, View.GONE);
			}
			AppAnimation.show(_infoFrame);
			AppAnimation.invisible(_progressBar);
			AppAnimation.translateY(_timeFrame, 0, null);
			AppAnimation.visibleOrInvisible(_repeatButton, _player.repeatMode() != NetUsbPlayer.RepeatMode.DISABLE);
			AppAnimation.visibleOrInvisible(_randomButton, _player.randomMode() != NetUsbPlayer.RandomMode.DISABLE);
			AppAnimation.invisible(_appLinkButton);
		}
	}
	
	/**
	 * Reverses showDetails; the app-link button comes back whenever the list supports app links.
	 */
	private void hideDetails() {	
		if (_infoFrame.getVisibility() == View.VISIBLE) {
			AppAnimation.invisible(_infoFrame);
			AppAnimation.show(_progressBar);
			AppAnimation.translateY(_timeFrame, _timeFrame.getHeight(), null);
			AppAnimation.invisible(_repeatButton);
			AppAnimation.invisible(_randomButton);
			AppAnimation.visibleOrInvisible(_appLinkButton, _netUsbList.appLinkSupport());
		}
	}
	
	/**
	 * In PLAY it sends pause, or stop if the source cannot pause; any other state, including FF
	 * and REW, sends play.
	 */
	private View.OnClickListener _playButton_OnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (_player.state() == NetUsbPlayer.State.PLAY) {
				if (_player.canPause()) {
					_player.pause();
				}
				else {
					_player.stop();
				}
			}
			else {
				_player.play();
			}
		}
	};
	
	private View.OnTouchListener _prevButton_OnTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchDownForFfReq(false);
				break;
			case MotionEvent.ACTION_UP:
				touchUpForFfReq(true, false);
				break;
			case MotionEvent.ACTION_CANCEL:
				touchUpForFfReq(false, false);
				break;
			default:
				break;
			}
			// Returning false leaves the event unconsumed, so the button's own touch handling
			// still runs.
			return false;
		}
	};

	private View.OnTouchListener _nextButton_OnTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchDownForFfReq(true);
				break;
			case MotionEvent.ACTION_UP:
				touchUpForFfReq(true, true);
				break;
			case MotionEvent.ACTION_CANCEL:
				touchUpForFfReq(false, true);
				break;
			default:
				break;
			}
			return false;
		}
	};

	/**
	 * Only one service id is mapped to an app package; any other service makes the tap do nothing.
	 */
	private void openAppLink() {
		NetworkServiceId network = _netUsbList.currentServiceId();
		if (network == NetworkServiceId.SPOTIFY) {
			openAppLink("com.spotify.music");

		}

	}
	/**
	 * Launches the installed app through its launch intent, or opens the store details page for
	 * the package through a market: URI when none exists. Any exception, such as no activity
	 * handling that URI, is caught and printed so the tap cannot crash the page.
	 */
	private void openAppLink(String appId) {
		try {
			PackageManager pm = getContext().getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage(appId);
			if (intent != null) {
				getContext().startActivity(intent);
			}

			else {
				Uri uri = Uri.parse("market://details?id=" + appId);
				Intent gotoGooglePlay = new Intent(Intent.ACTION_VIEW, uri);
				getContext().startActivity(gotoGooglePlay);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
