/*
 * Builds the audio settings panel for the current zone and keeps it in step with the device.
 * createView shows only the controls the zone's caps allow: a balance slider, tone and speaker
 * level controls picked by caps bit masks, and three switches. It shows a placeholder when none of
 * these apply. While attached, the view observes Iscp state changes and refreshes the matching
 * control. Each switch change is sent to the zone, and a 3 second timer then restores the switch
 * from the zone's value unless a matching state change arrives first and cancels it.
 */
package com.obmelio.jp.onkyoremote.view.popup;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.ZoneDevice;
import com.obmelio.jp.onkyoremote.app.deviceinfo.SpLevelInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ToneInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.view.UiTimer;
import com.obmelio.jp.onkyoremote.view.audiosettings.AudioSettingControl;
import com.obmelio.jp.onkyoremote.view.audiosettings.BassToneControlView;
import com.obmelio.jp.onkyoremote.view.audiosettings.SpLevelControlView;
import com.obmelio.jp.onkyoremote.view.audiosettings.TrebleBassToneControlView;
import com.obmelio.jp.onkyoremote.view.widget.ControlBase;
import com.obmelio.jp.onkyoremote.view.widget.StepSlideBar;

class AudioSettingsView extends ControlBase implements Iscp.StateChangeObserver {
    private static final int BALANCE_MAX = 10;
    private static final int BALANCE_MIN = -10;
    private static final int BALANCE_STEP = 1;
    /**
     * One timer slot per switch; the three TIMER_ ids below index into the UiTimer created with
     * NUM_TIMER slots.
     */
    private static final int NUM_TIMER = 3;
    private static final int TIMER_PMB_RESET = 0;
    private static final int TIMER_TONE_DIRECT_RESET = 1;
    private static final int TIMER_MUSIC_OPT_RESET = 2;
    private Iscp _iscp;
    private StepSlideBar _balanceSeekBar;
    private ZoneDevice _zone;
    /**
     * Indexed by position in ToneInfo.TypeEnum.all(); a null entry means no control was built for
     * that type.
     */
    private AudioSettingControl[] _toneControls;
    private AudioSettingControl[] _spLevelControls;
    private Switch _pmbSwitch;
    private Switch _toneDirectSwitch;
    private Switch _musicOptSwitch;
    private UiTimer _timer;

    public AudioSettingsView(Context context, Iscp iscp) {
        super(context);
        // The sizes 7 and 3 must be at least the lengths of ToneInfo.TypeEnum.all() and
        // SpLevelInfo.TypeEnum.all(), because createView indexes these arrays by position in those
        // lists.
        _toneControls = new AudioSettingControl[7];
        _spLevelControls = new AudioSettingControl[3];
        _iscp = iscp;
        // new Handler() binds to the calling thread's Looper, so timer callbacks that touch the
        // switches run on the thread that built this view.
        _timer = new UiTimer(new Handler(), NUM_TIMER);
    }

    public View createView() {
        View view = inflateResourceLayout(R.layout.layout_popup_audio_settings_frame);
        ToneInfo.TypeEnum[] toneTypes;
        ToneInfo toneInfo;
        int viewIndex;
        SpLevelInfo.TypeEnum[] spLevelTypes;
        SpLevelInfo spLevelInfo;
        // Counts every setting made visible; if it stays zero, the no_tone_control message is
        // shown at the end.
        int numAudioSettings = 0;
        int bits;
        LinearLayout audioSettingsParent;

        _zone = _iscp.currentZone();
        ZoneDevice.Caps caps = _zone.caps();
        audioSettingsParent = (LinearLayout)view.findViewById(R.id.audio_settings_parent);

        if (caps.balanceControl()) {
            view.findViewById(R.id.sp_balance).setVisibility(View.VISIBLE);

            _balanceSeekBar = (StepSlideBar)view.findViewById(R.id.sp_balance_seekbar);
            // The slider covers -10 to 10 in steps of 1, which is 21 positions with 0 in the
            // middle.
            _balanceSeekBar.setRange(BALANCE_MIN, BALANCE_MAX, BALANCE_STEP);
            _balanceSeekBar.setValue(_zone.balance());
            _balanceSeekBar.setDelegate(new StepSlideBar.Delegate() {
                @Override
                public void onBeginTouch() {
                }

                @Override
                public void onEndTouch() {
                }

                @Override
                public void onUserValueRequest(int value) {
                    // Only sends the request; the slider itself is moved to the zone's value
                    // later, by a BALANCE notification.
                    _zone.setBalance(value);
                }
            });
            _balanceSeekBar.setValueIndicator(new StepSlideBar.ValueFormatter() {
                @Override
                public String formatValue(int value) {
                    // Every label is three characters wide: 0 gives " C ", -3 gives "L 3" and 10
                    // gives "R10", because %2d pads single digits with a space.
                    if (value == 0) {
                        return " C ";
                    } else if (value < 0) {
                        return String.format("L%2d", -value);
                    } else {
                        return String.format("R%2d", value);
                    }
                }
            });
            numAudioSettings++;
        } else {
            view.findViewById(R.id.sp_balance).setVisibility(View.GONE);
        }

        toneTypes = ToneInfo.TypeEnum.all();
        bits = caps.toneControlBits();
        // viewIndex counts only the controls added here. Tone and then speaker level views are
        // inserted at positions 0, 1, 2… of audioSettingsParent, in enum order and ahead of any
        // children the layout already holds.
        viewIndex = 0;
        for (int i = 0; i < toneTypes.length; i++) {
            toneInfo = _zone.toneInfoOf(toneTypes[i]);

            // Shift binds tighter than &, so this tests bit i of toneControlBits. For example,
            // bits 0x05 enable positions 0 and 2. A type with no ToneInfo is skipped even when its
            // bit is set.
            if (toneInfo != null && (0x01 << i & bits) != 0) {
                // A type that already has a control is not rebuilt or added again.
                if (_toneControls[i] == null) {
                    AudioSettingControl tc;
                    // SUBWOOFER gets the bass-only control; every other tone type gets the treble
                    // and bass control.
                    if (toneTypes[i] == ToneInfo.TypeEnum.SUBWOOFER) {
                        tc = new BassToneControlView(getContext(), _zone, toneInfo);
                    } else {
                        tc = new TrebleBassToneControlView(getContext(), _zone, toneInfo);
                    }
                    View tcView = tc.createView();
                    audioSettingsParent.addView(tcView, viewIndex++);
                    numAudioSettings++;
                    _toneControls[i] = tc;
                }
            }
        }

        spLevelTypes = SpLevelInfo.TypeEnum.all();
        bits = caps.spLevelBits();
        for (int i = 0; i < spLevelTypes.length; i++) {
            spLevelInfo = _zone.speakerLevelInfoOf(spLevelTypes[i]);

            // Same bit test as the tone loop, applied to spLevelBits against positions in
            // SpLevelInfo.TypeEnum.all().
            if (spLevelInfo != null && (0x01 << i & bits) != 0) {
                if (_spLevelControls[i] == null) {
                    AudioSettingControl spc = new SpLevelControlView(getContext(), _zone, spLevelInfo);
                    View spcView = spc.createView();

                    // viewIndex carries on from the tone loop, so speaker level controls follow
                    // the tone controls.
                    audioSettingsParent.addView(spcView, viewIndex++);
                    numAudioSettings++;

                    _spLevelControls[i] = spc;
                }
            }
        }

        if (caps.phaseMatchingBass()) {
            view.findViewById(R.id.pmb).setVisibility(View.VISIBLE);
            _pmbSwitch = (Switch)view.findViewById(R.id.pmb_switch);
            _pmbSwitch.setChecked(_zone.phaseMatchingBass());
            _pmbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // setChecked also fires this listener, from the timer and from
                    // notifyStateChanged. This guard skips those calls, since they pass the value
                    // the zone already holds.
                    if (_zone.phaseMatchingBass() != isChecked) {
                        _zone.setPhaseMatchingBass(isChecked);
                        // If no PMB notification cancels it within 3000 ms, the switch is reset to
                        // what the zone reports, so a change the zone does not reflect is undone
                        // on screen.
                        _timer.schedule(TIMER_PMB_RESET, 3000, new Runnable() {
                            @Override
                            public void run() {
                                _pmbSwitch.setChecked(_zone.phaseMatchingBass());
                            }
                        });
                    }
                }
            });
            numAudioSettings++;
        } else {
            view.findViewById(R.id.pmb).setVisibility(View.GONE);
        }

        if (caps.toneDirect()) {
            view.findViewById(R.id.tone_direct).setVisibility(View.VISIBLE);
            _toneDirectSwitch = (Switch)view.findViewById(R.id.tone_direct_switch);
            _toneDirectSwitch.setChecked(_zone.toneDirect());
            _toneDirectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Same guard and 3 second restore as the PMB switch, using the tone direct
                    // timer slot.
                    if (_zone.toneDirect() != isChecked) {
                        _zone.setToneDirect(isChecked);
                        _timer.schedule(TIMER_TONE_DIRECT_RESET, 3000, new Runnable() {
                            @Override
                            public void run() {
                                _toneDirectSwitch.setChecked(_zone.toneDirect());
                            }
                        });
                    }
                }
            });
            numAudioSettings++;
        } else {
            view.findViewById(R.id.tone_direct).setVisibility(View.GONE);
        }

        if (caps.musicOptimizer()) {
            view.findViewById(R.id.music_opt).setVisibility(View.VISIBLE);
            _musicOptSwitch = (Switch)view.findViewById(R.id.music_opt_switch);
            _musicOptSwitch.setChecked(_zone.musicOptimizer());
            _musicOptSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Same guard and 3 second restore as the PMB switch, using the music optimizer
                    // timer slot.
                    if (_zone.musicOptimizer() != isChecked) {
                        _zone.setMusicOptimizer(isChecked);
                        _timer.schedule(TIMER_MUSIC_OPT_RESET, 3000, new Runnable() {
                            @Override
                            public void run() {
                                _musicOptSwitch.setChecked(_zone.musicOptimizer());
                            }
                        });
                    }
                }
            });
            numAudioSettings++;
        } else {
            view.findViewById(R.id.music_opt).setVisibility(View.GONE);
        }

        // The placeholder is visible only when no balance, tone, level or switch setting was
        // shown.
        if (numAudioSettings > 0) {
            view.findViewById(R.id.no_tone_control).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.no_tone_control).setVisibility(View.VISIBLE);
        }

        // Runs only after every control has been built.
        _zone.updateToneValues();

        return view;
    }

    protected void onViewAttached(View v) {
        _iscp.addStateChangeObserver(this);
    }

    protected void onViewDetached(View v) {
        // Pending restore timers are cancelled first so none fires on a detached switch; removing
        // the observer stops further notifications.
        _timer.cancelAll();
        _iscp.removeStateChangeObserver(this);
    }

    @Override
    public void notifyStateChanged(Iscp.ChangedState state, boolean current, ZoneId zone) {
        switch (state) {
        case BALANCE:
            if (_balanceSeekBar != null) {
                _balanceSeekBar.setValue(_zone.balance());
            }
            break;
        case TONE:
            // Every built tone control rereads its value, whichever type changed.
            for (int i = 0; i < _toneControls.length; i++) {
                if (_toneControls[i] != null) {
                    _toneControls[i].updateValue();
                }
            }
            break;
        case SP_LEVEL:
            for (int i = 0; i < _spLevelControls.length; i++) {
                if (_spLevelControls[i] != null) {
                    _spLevelControls[i].updateValue();
                }
            }
            break;
        case PMB:
            // A PMB notification cancels the pending restore and sets the switch from the zone.
            // The listener's guard then ignores that setChecked call, because the values already
            // match.
            _timer.cancel(TIMER_PMB_RESET);
            if (_pmbSwitch != null) {
                _pmbSwitch.setChecked(_zone.phaseMatchingBass());
            }
            break;
        case TONE_DIRECT:
            // Same as PMB, using the tone direct timer slot.
            _timer.cancel(TIMER_TONE_DIRECT_RESET);
            if (_toneDirectSwitch != null) {
                _toneDirectSwitch.setChecked(_zone.toneDirect());
            }
            break;
        case MUSIC_OPTIMIZER:
            // Same as PMB, using the music optimizer timer slot.
            _timer.cancel(TIMER_MUSIC_OPT_RESET);
            if (_musicOptSwitch != null) {
                _musicOptSwitch.setChecked(_zone.musicOptimizer());
            }
            break;
        }
    }
}
