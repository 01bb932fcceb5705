/*
 * Shows and drives the tuner of the current zone: the tune and preset buttons call the Tuner
 * directly, and the frequency, band unit and preset labels are redrawn from it. The page observes
 * ISCP state changes only between resume and pause, and takes a new Tuner from the current zone
 * when the zone changes. Direct-tuning and preset-memory popups are opened through MainActivity,
 * and _popup records the open one so that pausing can close it.
 */
package com.obmelio.jp.onkyoremote.view.controlpage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.RemoteApplication;
import com.obmelio.jp.onkyoremote.app.deviceinfo.TunerPresetInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.tuner.Tuner;
import com.obmelio.jp.onkyoremote.view.MainActivity;
import com.obmelio.jp.onkyoremote.view.popup.DirectTuningPopup;
import com.obmelio.jp.onkyoremote.view.popup.NumberSelectPopup;
import com.obmelio.jp.onkyoremote.view.popup.PopupCloseDelegate;
import com.obmelio.jp.onkyoremote.view.popup.PopupView;

public class RadioTunerControlPage extends ControlPage implements Iscp.StateChangeObserver {
    /**
     * The click listeners read this field when clicked rather than capturing a tuner, so once a
     * ZONE notification replaces it, every button acts on the new zone's tuner.
     */
    private Tuner _tuner;
    private Iscp _iscp;
    private TextView _frequencyLabel;
    private TextView _bandUnitLabel;
    private TextView _presetLabel;
    private View _presetView;
    private Button _directTuningButton;
    private Button _presetButton;
    private Button _presetMemoryButton;

    // UI
    private PopupView _popup;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cp_radio_tuner, container, false);
    }

    @Override
    protected void onViewCreatedSafe(View view, Bundle savedInstanceState) {
        super.onViewCreatedSafe(view, savedInstanceState);

        // Model
        _iscp = ((RemoteApplication)view.getContext().getApplicationContext()).iscp();
        _tuner = _iscp.currentZone().tuner();

        // UI
        ImageButton tuningDownButton = (ImageButton)view.findViewById(R.id.tuning_down_button);
        tuningDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _tuner.downTune();
            }
        });

        ImageButton tuningUpButton = (ImageButton)view.findViewById(R.id.tuning_up_button);
        tuningUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _tuner.upTune();
            }
        });

        _directTuningButton = (Button)view.findViewById(R.id.direct_tuning_button);
        _directTuningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDirectTuningPopup();
            }
        });

        _frequencyLabel = (TextView)view.findViewById(R.id.freq_label);
        _bandUnitLabel = (TextView)view.findViewById(R.id.unit_label);

        ImageButton presetDownButton = (ImageButton)view.findViewById(R.id.preset_down_button);
        presetDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _tuner.presetPrevious();
            }
        });
        ImageButton presetUpButton = (ImageButton)view.findViewById(R.id.preset_up_button);
        presetUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _tuner.presetNext();
            }
        });
        _presetButton = (Button)view.findViewById(R.id.preset_input_button);
        _presetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPresetInputPopup();
            }
        });
        _presetView = view.findViewById(R.id.preset_parent_frame);
        _presetLabel = (TextView)view.findViewById(R.id.preset_name_label);

        _presetMemoryButton = (Button)view.findViewById(R.id.memory_button);
        _presetMemoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPresetMemoryPopup();
            }
        });

        // Runs last because updateUi and updateFrequency touch the labels, buttons and preset
        // frame found above.
        updateUi();
    }

    @Override
    protected void onResumeSafe() {
        super.onResumeSafe();

        // Registered here and removed in onPauseSafe, so a paused page gets no state callbacks and
        // does not redraw hidden views.
        _iscp.addStateChangeObserver(this);
    }

    @Override
    protected void onPauseSafe() {
        super.onPauseSafe();

        _iscp.removeStateChangeObserver(this);

        // Close popups
        if (_popup != null) {
            ((MainActivity)getActivity()).closePopups();
        }
    }

    @Override
    public void notifyStateChanged(Iscp.ChangedState state, boolean current, ZoneId zone) {
        // Notifications not flagged as current are ignored entirely.
        if (current) {
            // A ZONE notification rebinds the tuner and redraws the page for the new zone. The
            // labels are also redrawn on the tuning and preset notifications below.
            if (state == Iscp.ChangedState.ZONE) {
                _tuner = _iscp.currentZone().tuner();
                updateUi();
            }
            // These three states refresh only the labels; preset visibility is recomputed only
            // through updateUi.
            if (state == Iscp.ChangedState.RADIO_TUNING || state == Iscp.ChangedState.TUNER_PRESET || state == Iscp.ChangedState.TUNER_PRESET_LIST) {
                updateFrequency();
            }
        }
    }

    @Override
    public void updateUi() {
        updateFrequency();

        // With no presets, both the memory button and the preset frame are hidden; otherwise the
        // frame shows and the memory button appears only in the MAIN zone.
        if (_iscp.tunerPresets().count() == 0) {
            _presetMemoryButton.setVisibility(View.GONE);
            _presetView.setVisibility(View.GONE);
        }
        else {
            boolean mainZone = _iscp.currentZoneId() == ZoneId.MAIN;
            _presetMemoryButton.setVisibility(mainZone ? View.VISIBLE : View.GONE);
            _presetView.setVisibility(View.VISIBLE);
        }

        _presetButton.setEnabled(false);
    }

    /**
     * A preset id of 0 means no preset is active, shown with the no-preset string and colour.
     * Otherwise "%2d" pads the number to two places: preset 5 named "FM1" gives " 5 FM1", and
     * preset 12 with an empty name gives "12". If currentPreset returns null, the raw id from the
     * tuner is shown instead.
     */
    private void updateFrequency() {
        int presetId = _tuner.presetId();
        TunerPresetInfo preset;
        if (presetId != 0) {
            preset = _tuner.currentPreset();
        }
        else {
            preset = null;
        }
        _frequencyLabel.setText(_tuner.frequencyString());
        _bandUnitLabel.setText(Tuner.bandUnitStringOf(_tuner.band()));
        if (presetId != 0) {
            String presetStr;
            if (preset != null) {
                if (preset.name() != null && preset.name().length() > 0) {
                    presetStr = String.format("%2d %s", preset.presetId(), preset.name());
                }
                else {
                    presetStr = String.format("%2d", preset.presetId());
                }
            }
            else {
                presetStr = String.format("%2d", presetId);
            }
            _presetLabel.setText(presetStr);
            _presetLabel.setTextColor(getResources().getColor(R.color.ctrl_panel_tuner_preset));
        }
        else {
            _presetLabel.setText(getResources().getString(R.string.ctrlTunerNoPreset));
            _presetLabel.setTextColor(getResources().getColor(R.color.ctrl_panel_tuner_no_preset));
        }
    }

    private void showDirectTuningPopup() {
        DirectTuningPopup popup = new DirectTuningPopup(getActivity(), _iscp, _tuner);
        // Both outcomes redraw the labels from the tuner, so the page matches the tuner whether
        // input finished or was cancelled.
        popup.setDirectInputDelegate(new DirectTuningPopup.DirectInputDelegate() {
            @Override
            public void onInputCompleted(int value) {
                updateFrequency();
            }

            @Override
            public void onInputCancelled() {
                updateFrequency();
            }
        });

        showPopup(_directTuningButton, popup);
    }

    private void showPresetInputPopup() {
    }

    /**
     * Offers numbers from 1 to the preset count and stores the current station into the chosen
     * slot. The memory button is hidden when the count is 0, so the range is at least 1..1
     * whenever the button can be pressed.
     */
    private void showPresetMemoryPopup() {
        NumberSelectPopup popup = new NumberSelectPopup(getActivity());
        popup.setRange(1, _iscp.tunerPresets().count());
        popup.setNumberSelectDelegate(new NumberSelectPopup.NumberSelectDelegate() {
            @Override
            public void onSelected(int value) {
                _tuner.presetAssignTo(value);
            }

            @Override
            public void onCancelled() {}
        });

        showPopup(null, popup);
    }

    /**
     * _popup is set before the activity shows the popup, and the close delegate clears it, so it
     * stays non-null exactly while the popup is open.
     */
    private void showPopup(View markerView, PopupView view) {
        MainActivity activity = (MainActivity)getActivity();
        _popup = view;

        activity.showPopup(markerView, view, new PopupCloseDelegate() {
            @Override
            public void onClosed() {
                _popup = null;
            }
        });
    }
}
