/*
 * Shows and controls what the UPnP player is playing: artwork, artist, album and title labels,
 * elapsed time and duration, a seek bar, a progress bar, and the transport, repeat and random
 * buttons. createView finds the views, wires the buttons to the player and fills them from the
 * player's current content. Attaching the view registers the page as a player delegate, and the
 * callbacks flow through attachContent into onStatusChanged and then onTimeChanged. Detaching
 * unregisters the page and cancels its timer and error dialog. Tapping the artwork slides in a
 * detail overlay with the time frame and mode buttons, and tapping the overlay hides it.
 */
package com.obmelio.jp.onkyoremote.view.controlpage.upnp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.upnp.UpnpPlayer;
import com.obmelio.jp.onkyoremote.medialib.AlbumArtHandler;
import com.obmelio.jp.onkyoremote.medialib.MediaLibrary;
import com.obmelio.jp.onkyoremote.setting.AppSettings;
import com.obmelio.jp.onkyoremote.view.AppAnimation;
import com.obmelio.jp.onkyoremote.view.UiTimer;
import com.obmelio.jp.onkyoremote.view.Utils;
import com.obmelio.jp.onkyoremote.view.widget.ScrollLabel;
import com.obmelio.jp.onkyoremote.view.widget.StepSlideBar;

public class UpnpPlaybackPage extends UpnpContentPage implements UpnpPlayer.Delegate {

	/**
	 * Height kept free below the artwork on first layout; the artwork frame is capped at the view
	 * height minus this amount.
	 */
	private static final int MIN_CONTROL_AREA_HEIGHT = 100; // [dip]
	
	private Drawable _defaultArtwork;
	private Drawable _playImage, _pauseImage;

	private View _connectingIndicationView;
	private View _albumArtFrame;
	private ImageView _albumArtView;
	private View _artworkTapTipsView;
	private View _infoFrame;
	private ScrollLabel _artistNameLabel, _albumNameLabel, _titleLabel;
	private View _timeFrame;
	private TextView _timeLabel, _durLabel;
	private StepSlideBar _seekBar;
	private StepSlideBar _progressBar;
	private ImageButton _playButton, _prevButton, _nextButton, _repeatButton, _randomButton;

	private Iscp _iscp;
	private UpnpPlayer _player;

	private AlertDialog _playErrorAlert;
	
	public UpnpPlaybackPage(Context context, Iscp iscp) {
		super(context, null);
		_iscp = iscp;
		_player = _iscp.upnpPlayer();
		// One timer slot, indexed by TIMER_ARTWORK_TAP_TIPS_HIDE, is enough because the tip-hiding
		// task is the only one scheduled.
		_timer = new UiTimer(new Handler(), NUM_TIMER);
	}
	
	public View createView() {
		View view = inflateResourceLayout(R.layout.layout_upnp_playback);
		
		_albumArtFrame = view.findViewById(R.id.album_art_frame);
		_albumArtView = (ImageView)view.findViewById(R.id.album_art_view);
		_artworkTapTipsView = view.findViewById(R.id.artwork_tap_tips_view);
		_infoFrame = view.findViewById(R.id.info_frame);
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
		_connectingIndicationView = view.findViewById(R.id.connecting_indicator);

		Resources res = getContext().getResources();
		_playImage = res.getDrawable(R.drawable.control_play);
		_pauseImage = res.getDrawable(R.drawable.control_pause);
		
		_defaultArtwork = res.getDrawable(R.drawable.jct_album_art);
		_albumArtView.setImageDrawable(_defaultArtwork);
		_albumArtView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDetails();
			}
		});
		
		// The overlay starts hidden, and showDetails and hideDetails test this visibility to
		// decide whether to animate.
		_infoFrame.setVisibility(View.INVISIBLE);
		_infoFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideDetails();
			}
		});
		
		_seekBar.setDelegate(_seekBarDelegate);
		
		_playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// State 1 starts playback, 3 resumes and 4 pauses. Any other state ignores the
				// tap, and onStatusChanged disables the button in state 2.
				switch (_player.state()) {
				case 1:
					playCurrentContent();
					break;
				case 3:
					_player.resume();
					break;
				case 4:
					_player.pause();
					break;
				}
			}
		});
		
		_prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_player.previousTrack();
			}
		});
		
		_nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_player.nextTrack();
			}
		});
		
		_repeatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cycle through the repeat modes
				switch (_player.repeatMode()) {
				case 0:
					_player.setRepeatMode(1);
					break;
				case 1:
					_player.setRepeatMode(2);
					break;
				case 2:
					_player.setRepeatMode(0);
					break;
				}
				updateRepeatModeImage();
			}
		});
		
		_randomButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any non-zero mode is switched to 0, and 0 is switched to 1.
				_player.setRandomMode(_player.randomMode()==0 ? 1 : 0);
				updateRandomModeImage();
			}
		});
		
		updateRepeatModeImage();
		updateRandomModeImage();
		// Filling the views here, before onViewAttached registers the delegate, lets the page show
		// the current track even if no callback arrives.
		attachContent(_player.content());
		
		Utils.registerFirstLayoutObserver(view, new Utils.FirstLayoutObserver() {
			@Override
			public void onLayout() {
				// Example: a 1080×1920 px view at density 3 reserves 300 px, so the cap is 1620
				// and the frame becomes a 1080×1080 square. In a 1920×1080 landscape view the cap
				// of 780 is smaller, so the frame is 1920×780.
				float minControlAreaHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MIN_CONTROL_AREA_HEIGHT, UpnpPlaybackPage.this.getContext().getResources().getDisplayMetrics());
				int artworkMaxHeight = (int)(UpnpPlaybackPage.this.getView().getHeight() - minControlAreaHeight);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)_albumArtFrame.getLayoutParams();
				lp.width = UpnpPlaybackPage.this.getView().getWidth();
				lp.height = Math.min(UpnpPlaybackPage.this.getView().getWidth(), artworkMaxHeight);
				_albumArtFrame.setLayoutParams(lp);
				
				// Pushes the time frame down by its own height so it starts out of place;
				// showDetails slides it to 0 and hideDetails slides it back.
				_timeFrame.setTranslationY(_timeFrame.getHeight());
				
				// The tip is shown once because the setting is cleared before it appears. The
				// timer fades it out after ARTWORK_TAP_TIPS_HIDE_TIME ms unless showDetails
				// cancels it first.
				if (AppSettings.getSharedInstance().tipsArtworkTap()) {
					AppSettings.getSharedInstance().setTipsArtworkTap(false);
					_artworkTapTipsView.setVisibility(View.VISIBLE);
					_timer.schedule(TIMER_ARTWORK_TAP_TIPS_HIDE, ARTWORK_TAP_TIPS_HIDE_TIME, new Runnable() {
						@Override
						public void run() {
							AppAnimation.gone(_artworkTapTipsView);
						}
					});
				} else {
					_artworkTapTipsView.setVisibility(View.GONE);
				}
			}
		});
		
		return setView(view);
	}
	
	@Override
	protected void onViewAttached(View view) {
		super.onViewAttached(view);
		_player.addDelegate(this);
	}
	
	@Override
	protected void onViewDetached(View view) {
		super.onViewDetached(view);
		// Unhooks the art handler so that artwork arriving later does not touch the detached view.
		if (_content != null) {
			_content.removeAlbumArtHandler(_albumArtHandler);
		}
		_timer.cancelAll();
		_player.removeDelegate(this);
		if (_playErrorAlert != null) {
			_playErrorAlert.dismiss();
			_playErrorAlert = null;
		}
	}
	
	public void playCurrentContent() {
		_iscp.upnpPlayer().play();
	}
	
	private void updateRepeatModeImage() {
		int drawableId;
		switch (_player.repeatMode()) {
		case 1:
			drawableId = R.drawable.repeat_one;
			break;
		case 2:
			drawableId = R.drawable.repeat_all;
			break;
		default:
			drawableId = R.drawable.repeat_off;
			break;
		}
		_repeatButton.setImageDrawable(getContext().getResources().getDrawable(drawableId));
	}
	
	private void updateRandomModeImage() {
		int drawableId;
		switch (_player.randomMode()) {
		case 1:
			drawableId = R.drawable.random_all;
			break;
		default:
			drawableId = R.drawable.random_off;
			break;
		}
		_randomButton.setImageDrawable(getContext().getResources().getDrawable(drawableId));
	}
	
	@Override
	public void onContentChanged(MediaLibrary.ContentItem content) {
		attachContent(content);
	}
	
	private MediaLibrary.ContentItem _content;
	private void attachContent(MediaLibrary.ContentItem content) {
		// The handler is removed from the previous item before switching, so that item's artwork
		// cannot overwrite the new item's.
		if (_content != null) {
			_content.removeAlbumArtHandler(_albumArtHandler);
		}
		_content = content;
		if (content != null) {
			_content.queryAlbumArt(_albumArtHandler);
			_artistNameLabel.setText(content.artist());
			_albumNameLabel.setText(content.album());
			_titleLabel.setText(content.title());
			_timeLabel.setText(_player.timeString());
			_durLabel.setText(_player.durationString());
			// Both bars span 0 to the content duration in steps of 1; a null item collapses them
			// to 0..0.
			_seekBar.setRange(0, content.duration(), 1);
			_progressBar.setRange(0, content.duration(), 1);
		} else {
			_albumArtView.setImageDrawable(_defaultArtwork);
			_artistNameLabel.setText("");
			_albumNameLabel.setText("");
			_titleLabel.setText("");
			_durLabel.setText("");
			_timeLabel.setText("");
			_seekBar.setRange(0, 0, 1);
			_progressBar.setRange(0, 0, 1);
		}
		// Status is refreshed here because the enabled buttons depend on whether _content is null.
		onStatusChanged(_player.state());
		onTimeChanged(_player.time());
	}
	
	@Override
	public void onStatusChanged(int status) {
		if (status == 2) {
			_connectingIndicationView.setVisibility(View.VISIBLE);
		} else {
			_connectingIndicationView.setVisibility(View.INVISIBLE);
		}
		// No item or state 0 disables all transport controls. Otherwise seeking needs state 4 and
		// a positive duration, play is disabled only in state 2, and next and previous need state
		// 3 or 4.
		if (_content == null || status == 0) {
			_seekBar.setEnabled(false);
			_playButton.setEnabled(false);
			_nextButton.setEnabled(false);
			_prevButton.setEnabled(false);
		} else {
			_seekBar.setEnabled(status == 4 && _content.duration() > 0);
			_playButton.setEnabled(status != 2);
			_nextButton.setEnabled(status == 4 || status == 3);
			_prevButton.setEnabled(status == 4 || status == 3);
		}
		if (status == 4) {
			_playButton.setImageDrawable(_pauseImage);
		} else {
			_playButton.setImageDrawable(_playImage);
		}
		// Called last so the bars and time label match the new state, for example cleared when the
		// state leaves 3 and 4.
		onTimeChanged(_player.time());
	}
	
	@Override
	public void onTimeChanged(int time) {
		if (_player.state() == 4 || _player.state() == 3) {
			if (_content == null) {
				_seekBar.setValue(0);
				_progressBar.setValue(0);
				_timeLabel.setText("");
			} else {
				// While the user drags the seek bar the player's time is not applied, so the thumb
				// and the label previewed by onUserValueRequest are not overwritten.
				if (!_seekBar.inTouch()) {
					_seekBar.setValue(time);
					_progressBar.setValue(time);
					_timeLabel.setText(_player.timeString());
				}
			}
		} else {
			_seekBar.setValue(0);
			_progressBar.setValue(0);
			_timeLabel.setText("");
		}
	}
	
	@Override
	public void onPlayError(int errorCode) {
		String message, title;
		Resources res = getContext().getResources();
		switch (errorCode) {
		// Error -1001 shows the demo-mode message with no title; any other code is formatted into
		// the generic play-error message.
		case -1001:
			title = "";
			message = res.getString(R.string.upnpDemoModeMessage);
			break;
		default:
			title = res.getString(R.string.upnpPlayErrorTitle);
			message = String.format(res.getString(R.string.upnpPlayErrorMessageAndCode), errorCode);
		}
		_playErrorAlert = new AlertDialog.Builder(getContext())
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Dropping the reference keeps onViewDetached from dismissing a dialog that is
					// already closed; a later dialog keeps its own.
					if (_playErrorAlert == dialog) _playErrorAlert = null;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (_playErrorAlert == dialog) _playErrorAlert = null;
				}
			})
			.show();
		// The controls are then set as for state 1: with an item, play is enabled and shows the
		// play image, while seeking, next and previous are disabled.
		onStatusChanged(1);
	}
	
	private AlbumArtHandler _albumArtHandler = new AlbumArtHandler() {
		@Override
		public void albumArtChanged(Drawable artwork) {
			_albumArtView.setImageDrawable(artwork);
		}
	};
	
	private static final int ARTWORK_TAP_TIPS_HIDE_TIME = 5000;
	private UiTimer _timer;
	private static final int NUM_TIMER = 1;
	private static final int TIMER_ARTWORK_TAP_TIPS_HIDE = 0;
	
	private StepSlideBar.Delegate _seekBarDelegate = new StepSlideBar.Delegate() {
		@Override
		public void onBeginTouch() {
		}
		@Override
		public void onUserValueRequest(int val) {
			// Shows the time under the thumb while dragging; the player is asked to seek only when
			// the touch ends.
			_timeLabel.setText(_player.timeToString(val));
		}
		@Override
		public void onEndTouch() {
			_player.seekTo(_seekBar.getUserValue());
		}
	};

	private void showDetails() {
		if (_infoFrame.getVisibility() != View.VISIBLE) {
			// Opening the overlay cancels the scheduled tip hide and removes the tip at once.
			_timer.cancel(TIMER_ARTWORK_TAP_TIPS_HIDE);
			if (_artworkTapTipsView.getVisibility() == View.VISIBLE) {
				AppAnimation.hide(_artworkTapTipsView, View.GONE);
			}
			AppAnimation.show(_infoFrame);
			// The progress bar is hidden while the time frame slides in to offset 0 and the repeat
			// and random buttons appear.
			AppAnimation.invisible(_progressBar);
			AppAnimation.translateY(_timeFrame, 0, null);
			AppAnimation.show(_repeatButton);
			AppAnimation.show(_randomButton);
		}		
	}
	
	private void hideDetails() {
		if (_infoFrame.getVisibility() == View.VISIBLE) {
			AppAnimation.invisible(_infoFrame);
			AppAnimation.show(_progressBar);
			// Reverses showDetails and returns the time frame to the offset set on first layout.
			AppAnimation.translateY(_timeFrame, _timeFrame.getHeight(), null);
			AppAnimation.invisible(_repeatButton);
			AppAnimation.invisible(_randomButton);
		}
	}
}
