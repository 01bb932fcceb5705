/*
 * Holds one zone's FM, AM or XM band, its frequency and its preset id, and formats them for
 * display. Tuning and preset selection calls go to the ZoneDevice. TUN and PRS replies are parsed
 * into state, with state changes posted for that zone. Assigning a preset takes two steps:
 * presetAssignTo stores a pending entry and sends PRM, and parsePresetCommand records that entry
 * in the shared TunerPresetList when the next PRS reply carries the same id.
 */
package com.obmelio.jp.onkyoremote.app.tuner;

import com.obmelio.jp.onkyoremote.app.ZoneDevice;
import com.obmelio.jp.onkyoremote.app.deviceinfo.SelectorInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.TunerBand;
import com.obmelio.jp.onkyoremote.app.deviceinfo.TunerPresetInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.iscp.IscpDeviceInfo;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpCommand;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpMessage;

import java.io.CharConversionException;

public class Tuner {

    private Iscp _iscp;
    private ZoneDevice _zoneDevice;
    private TunerBand _band;
    /**
     * For FM this is kHz, the device value times 10; AM and XM keep the device number. 0 means
     * none is known, and frequencyString then returns "".
     */
    private int _frequency;
    private int _presetId;
    /**
     * Pending entry from presetAssignTo. The next PRS reply consumes it.
     */
    private TunerPresetInfo _assigningPreset;

    private Tuner(ZoneDevice zoneDevice, Iscp iscp) {
        _iscp = iscp;
        _zoneDevice = zoneDevice;
        _band = TunerBand.NONE;
    }

    public static Tuner create(ZoneDevice zoneDevice, Iscp iscp) {
        return new Tuner(zoneDevice, iscp);
    }

    /**
     * NONE and any other band give "".
     */
    public static String bandStringOf(TunerBand band) {
        String ret = "";
        switch (band) {
        case FM:
            ret = "FM";
            break;
        case AM:
            ret = "AM";
            break;
        case XM:
            ret = "XM";
            break;
        default:
            break;
        }

        return ret;
    }

    public static String bandUnitStringOf(TunerBand band) {
        String ret = "";
        switch (band) {
        case FM:
            ret = "MHz";
            break;
        case AM:
            ret = "KHz";
            break;
        case XM:
            ret = "ch";
            break;
        default:
            break;
        }

        return ret;
    }

    public void setBand(TunerBand band) {
        if (_band != band) {
            _band = band;
            // The frequency is reset so nothing is shown for the new band until a TUN reply brings
            // one in range.
            _frequency = 0;
        }
    }

    public TunerBand band() {
        return _band;
    }

    public TunerRange tuningRange() {
        return _iscp.tuningRangeOf(_band);
    }

    public TunerRange tuningRangeOf(TunerBand band) {
        return _iscp.tuningRangeOf(band);
    }

    public String frequencyString() {
        return _frequency == 0 ? "" : frequencyStringWithBand(_band, _frequency);
    }

    public String frequencyStringWithBand(TunerBand band, int frequency) {
        String ret = "";

        switch (band) {
        case FM:
            // FM frequency is held in kHz: 87500 gives "87.50" or "87.5".
            if (fmShowsTwoDecimals()) {
                ret = String.format("%.2f", frequency / 1000.0);
            } else {
                ret = String.format("%.1f", frequency / 1000.0);
            }
            break;
        case AM:
            // AM and XM are printed as whole numbers with no scaling.
            ret = String.format("%d", frequency);
            break;
        case XM:
            ret = String.format("%d", frequency);
            break;
        default:
            break;
        }

        return ret;
    }

    public int tuningStep() {
        // The step stays 1 when device info has no valid tuner step or the band is neither FM nor
        // AM.
        int step = 1;

        if (_iscp.deviceInfo().hasValidTunerStep()) {
            switch (band()) {
            case FM:
                step = fmTunerStep();
                break;
            case AM:
                step = amTunerStep();
                break;
            default:
                break;
            }
        }

        return step;
    }

    public int amTunerStep() {
        return _iscp.amTunerStep();
    }

    /**
     * FM shows two decimals when the step is 50, or when there is no valid step and the
     * destination is EU_or_ASIA; otherwise one.
     */
    public boolean fmShowsTwoDecimals() {
        // With a valid step of 100 the result is false for every destination, so 87500 shows as
        // "87.5".
        return (!_iscp.deviceInfo().hasValidTunerStep()
                && _iscp.deviceInfo().destination() == IscpDeviceInfo.Destination.EU_or_ASIA)
                || _iscp.fmTunerStep() == 50;
    }

    public int fmTunerStep() {
        return _iscp.fmTunerStep();
    }

    public int presetId() {
        return _presetId;
    }

    public boolean hasTunerPresetList() {
        // A list exists when presets can be queried from the device or came with the device info.
        return _iscp.deviceInfo().canQueryTunerPreset() || _iscp.deviceInfo().hasValidTunerPresetInDeviceInfo();
    }

    public TunerPresetInfo currentPreset() {

        // presetAt is 0-based, so id 3 reads index 2. The result is null with no list, with id 0
        // (no preset yet), or when the zone's real selector isn't a tuner.
        if (hasTunerPresetList() && _presetId > 0 && SelectorInfo.isTunerSelector(_iscp.currentZone().realSelectorId())) {
            return _iscp.tunerPresets().presetAt(_presetId - 1);
        }

        return null;
    }

    public TunerPresetList tunerPresets() {
        return _iscp.tunerPresets();
    }

    public void directTuningForBand(TunerBand band, int frequency) {
        _zoneDevice.directTuningForBand(band, frequency);
    }

    public void upTune() {
        _zoneDevice.upTune();
    }

    public void downTune() {
        _zoneDevice.downTune();
    }

    public void presetAssignTo(int presetId) {
        // Only the main zone assigns presets. The id and the current station are remembered until
        // the next PRS reply, which records them in the preset list.
        if (_zoneDevice.identifer() == ZoneId.MAIN && 1 <= presetId && presetId <= _iscp.tunerPresets().count()) {
            _assigningPreset = TunerPresetInfo.create(presetId, _band, _frequency, "");
            _iscp.send(IscpCommand.PRM, String.format("%02X", presetId));
        }
    }

    public void presetSelect(int presetId) {
        _zoneDevice.presetSelect(presetId);
    }

    public void presetNext() {
        _zoneDevice.presetNext();
    }

    public void presetPrevious() {
        _zoneDevice.presetPrevious();
    }

    public void parseTuningCommand(IscpMessage message) {

        // A parameter that doesn't parse throws CharConversionException, which is caught below;
        // the frequency then stays unchanged and nothing is posted.
        try {
            int frequency = 0;
            TunerRange range = null;
            // The band comes from the zone's real selector, not from _band; any other selector
            // returns with no change.
            switch (_zoneDevice.realSelectorId()) {
            case TUNER_AM:
                range = tuningRangeOf(TunerBand.AM);
                frequency = message.parameter().parseInteger();
                break;
            case TUNER_FM:
                range = tuningRangeOf(TunerBand.FM);
                // The FM reply counts tens of kHz: "08750" gives 8750, then 87500 kHz, which
                // displays as 87.50 or 87.5.
                frequency = message.parameter().parseInteger() * 10;
                break;
            case TUNER_XM:
                range = tuningRangeOf(TunerBand.XM);
                frequency = message.parameter().parseInteger();
                break;
            default:
                return;
            }

            // Out-of-range values are dropped. An in-range value posts RADIO_TUNING even when it
            // equals the stored frequency.
            if (range.min() <= frequency && frequency <= range.max()) {
                _frequency = frequency;
                _iscp.postStateChange(Iscp.ChangedState.RADIO_TUNING, _zoneDevice.info().zoneId());
            }

        } catch (CharConversionException e) {

        }
    }

    public void parsePresetCommand(IscpMessage message) {

        try {
            int presetId;
            // PRS ids are hex, so "0C" is preset 12.
            presetId = message.parameter().parseIntegerHex();

            // The first PRS reply after an assignment always clears the pending entry; the list
            // records it only when the ids match, and a mismatch discards it.
            if (_assigningPreset != null) {

                if (_assigningPreset.presetId() == presetId) {
                    _iscp.tunerPresets().assignPreset(_assigningPreset);
                }
                _assigningPreset = null;
            }

            // Both state changes are posted only when the id differs from the stored one.
            if (presetId != _presetId) {
                _presetId = presetId;
                _iscp.postStateChange(Iscp.ChangedState.RADIO_TUNING, _zoneDevice.info().zoneId());
                _iscp.postStateChange(Iscp.ChangedState.TUNER_PRESET, _zoneDevice.info().zoneId());
            }

        } catch (CharConversionException e) {

        }
    }
}
