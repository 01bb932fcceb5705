/*
 * Shows the main zone's current audio and video signal details in a popup and keeps them current
 * while it is on screen. When attached, it registers as an Iscp state observer, asks the main zone
 * for fresh video and audio info, and starts a repeating timer that asks again; when detached, it
 * unregisters and cancels the timer. Each AUDIO_INFO_UPDATED or VIDEO_INFO_UPDATED notice rebuilds
 * the matching section from the zone's stored info. The two _has flags then decide whether the
 * no-info frame is shown. Tapping anywhere on the popup closes it.
 */
package com.obmelio.jp.onkyoremote.view.popup;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.MainZone;
import com.obmelio.jp.onkyoremote.app.deviceinfo.AudioInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.VideoInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.view.UiTimer;

public class DeviceInfoPopup extends PopupView implements Iscp.StateChangeObserver {
    private View _audioFrame;
    private View _audioInputFrame;
    private TextView _audioInputData;
    private View _audioOutputFrame;
    private TextView _audioOutputData;
    private View _videoFrame;
    private View _videoInputFrame;
    private TextView _videoInputData;
    private View _videoOutputFrame;
    private TextView _videoOutputData;
    private View _noInfoFrame;
    /**
     * Records whether the last audio update found data. Together with _hasVideoInfo, it drives the
     * no-info frame in infoDataChanged; both start false.
     */
    private boolean _hasAudioInfo;
    private boolean _hasVideoInfo;

    /**
     * The timer is built with one slot, and the refresh task uses index TIMER_UPDATE (0) in it.
     * UPDATE_INTERVAL (5000) is passed as both timing arguments of that schedule.
     */
    private static final int NUM_TIMER = 1;
    private static final int TIMER_UPDATE = 0;
    private static final int UPDATE_INTERVAL = 5000;
    private UiTimer _timer;

    private Iscp _iscp;
    private MainZone _zone;


    public DeviceInfoPopup(Context context, Iscp iscp) {
        super(context);
        _iscp = iscp;
        // Only the main zone is shown, whichever zone is current; the cast throws
        // ClassCastException if zoneOf(ZoneId.MAIN) returns anything but a MainZone.
        _zone = (MainZone)_iscp.zoneOf(ZoneId.MAIN);
    }

    @Override
    public View createView() {
        final View view = inflateResourceLayout(R.layout.layout_popup_device_info);

        _audioFrame = view.findViewById(R.id.audio_frame);

        _audioInputFrame = view.findViewById(R.id.audio_input_frame);
        _audioInputData = (TextView) view.findViewById(R.id.audio_input_data);

        _audioOutputFrame = view.findViewById(R.id.audio_output_frame);
        _audioOutputData = (TextView) view.findViewById(R.id.audio_output_data);

        _videoFrame = view.findViewById(R.id.video_frame);

        _videoInputFrame = view.findViewById(R.id.video_input_frame);
        _videoInputData = (TextView) view.findViewById(R.id.video_input_data);

        _videoOutputFrame = view.findViewById(R.id.video_output_frame);
        _videoOutputData = (TextView) view.findViewById(R.id.video_output_data);

        _noInfoFrame = view.findViewById(R.id.no_info_frame);

        // A Handler built with no arguments is tied to the Looper of the thread running
        // createView, so that thread must have one.
        _timer = new UiTimer(new Handler(), NUM_TIMER);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeRequest();
            }
        });

        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Keeps the pivot used for scaling and rotation at the centre of the popup each
                // time its bounds change; for a 301 by 200 view, integer division gives a pivot of
                // (150, 100).
                view.setPivotX((right - left)/2);
                view.setPivotY((bottom - top)/2);
            }
        });


        return view;
    }

    @Override
    protected void onViewAttached(View view) {
        // Registering before the requests means any update they trigger is already being listened
        // for.
        _iscp.addStateChangeObserver(this);
        // The immediate requests pass true, while the repeated ones in the timer pass false.
        _zone.updateVideoInfo(true);
        _zone.updateAudioInfo(true);
        _timer.schedule(TIMER_UPDATE, UPDATE_INTERVAL, UPDATE_INTERVAL, new Runnable() {
            @Override
            public void run() {
                _zone.updateVideoInfo(false);
                _zone.updateAudioInfo(false);
            }
        });
    }

    @Override
    protected void onViewDetached(View view) {
        // Both must be undone here, or the observer and the polling timer would stay active after
        // the popup is gone.
        _iscp.removeStateChangeObserver(this);
        _timer.cancelAll();
    }


    /**
     * current and zid are ignored; any matching update re-reads the main zone's info.
     */
    public void notifyStateChanged(Iscp.ChangedState state, boolean current, ZoneId zid) {
        // Other change kinds are ignored and cause no relayout.
        if (state == Iscp.ChangedState.AUDIO_INFO_UPDATED || state == Iscp.ChangedState.VIDEO_INFO_UPDATED) {
            if (state == Iscp.ChangedState.AUDIO_INFO_UPDATED) {
                updateAudioInfo();
            }
            if (state == Iscp.ChangedState.VIDEO_INFO_UPDATED) {
                updateVideoInfo();
            }
            // New text and changed frame visibility can alter the popup's size, so the popup is
            // marked for layout and its parent is asked for a new layout pass.
            getView().forceLayout();
            getParentView().requestLayout();
        }
    }

    /**
     * Rebuilds the audio section from the zone's stored AudioInfo. Null or empty info hides the
     * whole audio frame. Otherwise the input lines (input, inputFormat, inputFormat2) and output
     * lines (outputFormat, listeningMode) fill their sub-frames, and a sub-frame whose fields are
     * all null is hidden. The audio frame and _hasAudioInfo stay set even when both sub-frames are
     * hidden.
     */
    private void updateAudioInfo() {
        AudioInfo info = _zone.audioInfo();
        if (info == null || !info.hasData()) {
            _audioFrame.setVisibility(View.GONE);
            _hasAudioInfo = false;
        } else {
            _audioFrame.setVisibility(View.VISIBLE);

            StringBuilder sb = new StringBuilder();
            appendStringAfterNewLine(sb, info.input());
            appendStringAfterNewLine(sb, info.inputFormat());
            appendStringAfterNewLine(sb, info.inputFormat2());
            if (sb.length() > 0) {
                _audioInputFrame.setVisibility(View.VISIBLE);
                _audioInputData.setText(sb.toString());
            } else {
                _audioInputFrame.setVisibility(View.GONE);
            }

            sb = new StringBuilder();
            appendStringAfterNewLine(sb, info.outputFormat());
            appendStringAfterNewLine(sb, info.listeningMode());
            if (sb.length() > 0) {
                _audioOutputFrame.setVisibility(View.VISIBLE);
                _audioOutputData.setText(sb.toString());
            } else {
                _audioOutputFrame.setVisibility(View.GONE);
            }

            _hasAudioInfo = true;
        }

        // Runs in both branches, so the no-info frame follows every audio change.
        infoDataChanged();
    }

    /**
     * Uses the same scheme as updateAudioInfo, with three input fields (input, inputFormat,
     * inputColor) and three output fields (output, outputFormat, outputColor).
     */
    private void updateVideoInfo() {
        VideoInfo info = _zone.videoInfo();
        if (info == null || !info.hasData()) {
            _videoFrame.setVisibility(View.GONE);
            _hasVideoInfo = false;
        } else {
            _videoFrame.setVisibility(View.VISIBLE);

            StringBuilder sb = new StringBuilder();
            appendStringAfterNewLine(sb, info.input());
            appendStringAfterNewLine(sb, info.inputFormat());
            appendStringAfterNewLine(sb, info.inputColor());
            if (sb.length() > 0) {
                _videoInputFrame.setVisibility(View.VISIBLE);
                _videoInputData.setText(sb.toString());
            } else {
                _videoInputFrame.setVisibility(View.GONE);
            }

            sb = new StringBuilder();
            appendStringAfterNewLine(sb, info.output());
            appendStringAfterNewLine(sb, info.outputFormat());
            appendStringAfterNewLine(sb, info.outputColor());
            if (sb.length() > 0) {
                _videoOutputFrame.setVisibility(View.VISIBLE);
                _videoOutputData.setText(sb.toString());
            } else {
                _videoOutputFrame.setVisibility(View.GONE);
            }

            _hasVideoInfo = true;
        }

        infoDataChanged();
    }


    /**
     * Skips null values and puts a newline only between entries, never before the first; for
     * example, null, "A", null, "B" gives "A\nB".
     */
    private void appendStringAfterNewLine(StringBuilder sb, String s) {
        if (s != null) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(s);
        }
    }

    /**
     * The no-info frame shows only when neither section has data; data in either one hides it.
     */
    private void infoDataChanged() {
        if (!_hasAudioInfo && !_hasVideoInfo) {
            _noInfoFrame.setVisibility(View.VISIBLE);
        } else {
            _noInfoFrame.setVisibility(View.GONE);
        }
    }
}
