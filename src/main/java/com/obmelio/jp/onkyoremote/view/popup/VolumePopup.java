/*
 * Shows a volume popup for the receiver's current zone, with a mute toggle, up and down step
 * buttons, a slider and a value label. createView inflates and wires the controls, and each action
 * looks up the Iscp current zone at the moment it runs. While attached, the popup observes Iscp
 * state changes and redraws from the current zone on mute or volume reports. A one-slot UiTimer
 * puts the mute button back to the device's reported value after a tap unless a mute report
 * arrives first; detaching cancels it.
 */
package com.obmelio.jp.onkyoremote.view.popup;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.ZoneDevice;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.view.UiTimer;
import com.obmelio.jp.onkyoremote.view.Utils;
import com.obmelio.jp.onkyoremote.view.widget.StepSlideBar;

public class VolumePopup extends ToolbarPopup implements Iscp.StateChangeObserver {
    /**
     * Slot index in _timer; NUM_TIMER is the slot count, so it must be greater than every slot
     * index.
     */
    private static final int TIMER_MUTE_RESET = 0;
    private static final int NUM_TIMER = 1;

    private View _view;
    private ImageButton _muteButton;
    private TextView _valueLabel;
    private ImageButton _downButton;
    private ImageButton _upButton;
    private StepSlideBar _volumeBar;

    private Iscp _iscp;
    private UiTimer _timer;

    public VolumePopup(Context context, Handler handler, Iscp iscp) {
        super(context);
        _iscp = iscp;
        _timer = new UiTimer(handler, NUM_TIMER);
    }

    @Override
    public View createView() {
        _view = inflateResourceLayout(R.layout.layout_popup_volume);

        _muteButton = (ImageButton)_view.findViewById(R.id.mute_button);
        _muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZoneDevice zone = _iscp.currentZone();
                // The button shows the new mute state at once. The timer then resyncs it with the
                // device value after 3000, in case no mute report confirms the change.
                boolean muted = !zone.mute();
                zone.setMute(muted);
                _muteButton.setSelected(muted);
                _timer.schedule(TIMER_MUTE_RESET, 3000, new Runnable() {
                    @Override
                    public void run() {
                        _muteButton.setSelected(_iscp.currentZone().mute());
                    }
                });
            }
        });
        _valueLabel = (TextView)_view.findViewById(R.id.volume_value_label);
        _downButton = (ImageButton)_view.findViewById(R.id.volume_down_button);
        _downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _iscp.currentZone().volumeDown();
            }
        });
        _upButton = (ImageButton)_view.findViewById(R.id.volume_up_button);
        _upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _iscp.currentZone().volumeUp();
            }
        });

        ZoneDevice zone = _iscp.currentZone();
        _volumeBar = (StepSlideBar)_view.findViewById(R.id.volume_slider);
        // The range and step of 1.0 come from the zone current at creation and are not updated
        // afterwards.
        _volumeBar.setRange(zone.info().minVolume(), zone.info().maxVolume(), 1.0f);
        _volumeBar.setValue(zone.volume());
        _volumeBar.setDelegate(new StepSlideBar.Delegate() {
            @Override
            public void onBeginTouch() {
            }

            @Override
            public void onEndTouch() {
            }

            @Override
            public void onUserValueRequest(int value) {
                ZoneDevice zone = _iscp.currentZone();
                zone.setVolume(value);
                // The label shows the requested value at once; a later VOLUME report redraws
                // everything from the device state.
                _valueLabel.setText(Utils.zoneVolumeToString(zone.info(), zone.mute(), value));
            }
        });
        return _view;
    }

    @Override
    protected void onViewAttached(View view) {
        _iscp.addStateChangeObserver(this);
        updateVolumeState();
    }

    @Override
    protected void onViewDetached(View view) {
        _timer.cancelAll();
        _iscp.removeStateChangeObserver(this);
    }

    @Override
    public void notifyStateChanged(Iscp.ChangedState state, boolean current, ZoneId zone) {
        // Reports that are not for the current zone are ignored.
        if (!current) {
            return;
        }
        switch(state) {
        // MUTE falls through to VOLUME on purpose: a real mute report cancels the pending reset,
        // then redraws like a volume change.
        case MUTE:
            _timer.cancel(TIMER_MUTE_RESET);
        case VOLUME:
            updateVolumeState();
            break;
        }
    }

    private void updateVolumeState() {
        ZoneDevice zone = _iscp.currentZone();
        boolean pow = zone.power();
        _muteButton.setEnabled(pow);
        _muteButton.setSelected(zone.mute());
        _valueLabel.setText(Utils.zoneVolumeToString(zone));
        // When volume equals minVolume, down is disabled, and likewise up at maxVolume. With power
        // off, every control except the label is disabled, and the slider is also disabled while
        // muted.
        _downButton.setEnabled(pow && zone.volume() > zone.info().minVolume());
        _upButton.setEnabled(pow && zone.volume() < zone.info().maxVolume());
        _volumeBar.setEnabled(pow && !zone.mute());
        _volumeBar.setValue(zone.volume());
    }
}
