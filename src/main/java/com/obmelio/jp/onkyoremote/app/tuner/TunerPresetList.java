/*
 * Keeps the preset entries sorted by id, with as many slots as device info gives, and seeds them
 * from device info when it holds valid presets. If the device can be queried, startQuery asks for
 * the lowest missing id with an sPS setup command. A reply for that id or the end of a 3000 delay
 * leads to the next request, until every slot is filled. parseSetupPreset checks each reply,
 * stores the entry and moves the query on. Stored changes post TUNER_PRESET_LIST while the current
 * zone is on a tuner.
 */
package com.obmelio.jp.onkyoremote.app.tuner;

import com.obmelio.jp.onkyoremote.app.deviceinfo.SelectorInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.TunerBand;
import com.obmelio.jp.onkyoremote.app.deviceinfo.TunerPresetInfo;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpCommand;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpMessage;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpParameterSetup;
import com.obmelio.jp.onkyoremote.util.RepeatTask;

import java.util.ArrayList;

public class TunerPresetList {

    private Iscp _iscp;
    /**
     * Number of preset slots; valid ids are 1.._count.
     */
    private int _count;
    /**
     * Sorted ascending by id with no duplicate ids; it may have gaps and never holds more than
     * _count entries.
     */
    private ArrayList<TunerPresetInfo> _presets;
    /**
     * True once every slot is filled, or from the start when the device can't be queried.
     */
    private boolean _queryCompleted;
    /**
     * stopQuery clears this, so a queryNext already scheduled returns without sending.
     */
    private boolean _doQuery;
    private RepeatTask _queryTask;
    /**
     * Id of the last request; a reply with this id starts the next request at once.
     */
    private int _queryPresetId;

    private TunerPresetList(Iscp iscp) {
        _iscp = iscp;
    }

    public static TunerPresetList create(Iscp iscp) {

        TunerPresetList instance = new TunerPresetList(iscp);
        instance.init();

        return instance;
    }

    private void init() {
        _count = _iscp.deviceInfo().tunerPresetCount();
        _presets = new ArrayList<TunerPresetInfo>(_count);

        _queryCompleted = !_iscp.deviceInfo().canQueryTunerPreset();
        _doQuery = false;

        if (_iscp.deviceInfo().hasValidTunerPresetInDeviceInfo()) {
            for (TunerPresetInfo info : _iscp.deviceInfo().tunerPresets()) {
                setPreset(info);
            }
        }
    }

    private void setPreset(TunerPresetInfo preset) {

        // Null entries and ids outside 1.._count are ignored.
        if (preset == null || preset.presetId() < 1 || preset.presetId() > _count) {
            return;
        }

        int index;
        // An entry with the same id is replaced; otherwise the new one goes before the first
        // larger id. Ids [1,2,5] plus 3 stop at index 2, giving [1,2,3,5].
        for (index = 0; index < _presets.size(); ++index) {

            TunerPresetInfo p = _presets.get(index);

            if (p.presetId() == preset.presetId()) {
                _presets.set(index, preset);
                break;
            }
            else if (p.presetId() >= preset.presetId()) {
                _presets.add(index, preset);
                break;
            }
        }

        // Index equals the size only when the loop ended without a break, so the entry belongs at
        // the end.
        if (index == _presets.size()) {
            _presets.add(preset);
        }

        // Unique ids within 1.._count mean a full list holds every id.
        if (_count == _presets.size()) {
            _queryCompleted = true;
        }
    }

    public boolean isQueryCompleted() {
        return _queryCompleted;
    }

    public int count() {
        return _count;
    }

    /**
     * The index is 0-based, so index 0 looks up preset id 1. Entries are matched by id because the
     * list may have gaps, and the index is checked against the preset count.
     */
    public TunerPresetInfo presetAt(int index) {

        if (index < 0 || index >= _count) {
            return null;
        }

        int presetId = index + 1;

        for (TunerPresetInfo p : _presets) {

            if (p.presetId() == presetId) {
                return p;
            }
        }

        return null;
    }

    public void startQuery() {
        // Nothing happens when the device can't be queried; the first request waits 1000.
        if (_iscp.deviceInfo().canQueryTunerPreset()) {
            _doQuery = true;
            startQuery(1000);
        }
    }

    private void startQuery(int delay) {
        _queryTask = RepeatTask.create(new RepeatTask.Delegate() {

            @Override
            public void run() {
                queryNext();
            }
        }, true);

        _queryTask.start(false, delay);
    }

    public void stopQuery() {
        _doQuery = false;

        if (_queryTask != null) {
            _queryTask.stop();
            _queryTask = null;
        }
    }

    private void queryNext() {

        if (!_doQuery) {
            return;
        }

        if (_presets.size() < _count) {
            int presetId = 1;

            // Finds the lowest missing id in the sorted list: [1,2,4] gives 3, and an empty list
            // gives 1.
            for (int index = 0; index < _presets.size(); ++index) {
                TunerPresetInfo preset = _presets.get(index);
                if (preset.presetId() <= presetId) {
                    presetId = presetId + 1;
                }
                else {
                    break;
                }
            }

            _queryPresetId = presetId;
            // The id is written as three decimal digits, so 3 becomes "CQSTNPS003".
            _iscp.send(IscpCommand.sPS, String.format("CQSTNPS%03d", presetId));

            // If no reply fills the slot in time, the next call asks for the same id again.
            startQuery(3000);
        }
        else {
            _queryCompleted = true;
            stopQuery();
        }
    }

    public void parseSetupPreset(IscpMessage message) {

        // Any of these is null when the reply lacks that parameter.
        final String presetIdString = message.parameterSetup().setupParamOf(IscpParameterSetup.SetupParam.PS);
        final String bandString = message.parameterSetup().setupParamOf(IscpParameterSetup.SetupParam.BD);
        final String frequencyString = message.parameterSetup().setupParamOf(IscpParameterSetup.SetupParam.FQ);
        final String nameString = message.parameterSetup().setupParamOf(IscpParameterSetup.SetupParam.NM);
        int presetId;
        TunerPresetInfo preset = null;

        if (presetIdString == null) {
            return;
        }

        try {
            // PS is decimal here, unlike the hex ids in PRS replies.
            presetId = Integer.parseInt(presetIdString);
        } catch (NumberFormatException e) {
            return;
        }

        if (presetId < 1 || presetId > _count) {
            return;
        }

        // A reply with only PS makes an entry from the id alone, and one with BD, FQ and NM makes
        // a full entry. Any other mix, an unknown band or a frequency outside the band's range
        // stores nothing.
        if (bandString == null && frequencyString == null && nameString == null) {
            preset = TunerPresetInfo.create(presetId);
        }
        else if (bandString != null && frequencyString != null && nameString != null) {
            int frequency;
            try {
                frequency = Integer.parseInt(frequencyString);
            } catch (NumberFormatException e) {
                return;
            }

            TunerBand band = TunerBand.NONE;

            // Band codes are matched with their trailing space, as in "AM ".
            if (bandString.equals("AM ")) {
                band = TunerBand.AM;
            }
            else if (bandString.equals("FM ")) {
                band = TunerBand.FM;
            }
            else if (bandString.equals("XM ")) {
                band = TunerBand.XM;
            }

            if (band != TunerBand.NONE) {

                TunerRange range = _iscp.tuningRangeOf(band);

                if (range.min() <= frequency && frequency <= range.max()) {
                    preset = TunerPresetInfo.create(presetId, band, frequency, nameString);
                }
            }
        }

        if (preset != null) {
            setPreset(preset);

            // This is the reply to the outstanding request, so the pending retry is cancelled and
            // the next id is requested now.
            if (presetId == _queryPresetId) {
                if (_queryTask != null) {
                    _queryTask.stop();
                    _queryTask = null;
                }
                queryNext();
            }

            if (SelectorInfo.isTunerSelector(_iscp.currentZone().realSelectorId())) {
                _iscp.postStateChange(Iscp.ChangedState.TUNER_PRESET_LIST);
            }
        }
    }

    /**
     * Follows the same rules as setPreset: null or out-of-range entries are ignored, and an entry
     * with the same id is replaced.
     */
    public void assignPreset(TunerPresetInfo preset) {
        setPreset(preset);
        if (SelectorInfo.isTunerSelector(_iscp.currentZone().realSelectorId())) {
            _iscp.postStateChange(Iscp.ChangedState.TUNER_PRESET_LIST);
        }
    }
}
