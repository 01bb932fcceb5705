/*
 * Tracks the DAB station name and preset id by sending ISCP queries and parsing the replies that
 * receiveMessage hands to it, but only while the current zone's selector is TUNER_DAB. startSync
 * sends DSN and PRS queries at once and gives a RepeatTask a delegate that sends the same two
 * queries again, and stopSync ends that task. The tuning and preset step methods send their
 * command and then query PRS and DSN. A change seen in a reply updates the stored value and posts
 * a state change through the shared Iscp.
 */
package com.obmelio.jp.onkyoremote.app.tuner;

import com.obmelio.jp.onkyoremote.app.deviceinfo.SelectorId;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpCommand;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpMessage;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpParameter;
import com.obmelio.jp.onkyoremote.util.RepeatTask;

import java.io.CharConversionException;

public class DabTuner {

    private Iscp _iscp;
    private RepeatTask _queryTask;
    private String _tun;
    /**
     * Null right after startSync and "" after a tuning or preset step; parseStationName posts
     * RADIO_STATION whenever the trimmed reply differs from this value.
     */
    private String _stationName;
    /**
     * Last preset id parsed from a PRS reply, 0 until the first one arrives.
     */
    private int _presetId;
    private int _preset;

    private DabTuner(Iscp iscp) {
        _iscp = iscp;
    }

    public static DabTuner create(Iscp iscp) {
        return new DabTuner(iscp);
    }

    public void requestSynchronize() {
        _iscp.sendQuery(IscpCommand.TUN);
    }

    public void startSync() {
        // Stopping first ensures an earlier query task is never left running beside the new one.
        stopSync();
        // Null rather than "" makes the first DSN reply post RADIO_STATION even when the name it
        // carries is blank.
        _stationName = null;
        _iscp.sendQuery(IscpCommand.DSN);
        _iscp.sendQuery(IscpCommand.PRS);

        _queryTask = RepeatTask.create(new RepeatTask.Delegate() {
            @Override
            public void run() {
                _iscp.sendQuery(IscpCommand.DSN);
                _iscp.sendQuery(IscpCommand.PRS);
            }
        }, true);

        _queryTask.start(true, 5000);
    }

    public void stopSync() {

        if (_queryTask != null) {
            _queryTask.stop();
            _queryTask = null;
        }
    }

    public boolean inSync() {
        return _queryTask != null;
    }

    public String stationName() {
        return _stationName;
    }

    public void tuningUp() {
        tuning(true);
    }

    public void tuningDown() {
        tuning(false);
    }

    private void tuning(boolean up) {
        // After this, any non-blank name in the next DSN reply differs from "" and is posted; a
        // blank one is not.
        _stationName = "";
        _iscp.send(IscpCommand.TUN, up ? "UP" : "DOWN");
        _iscp.send(IscpCommand.OSD, "ENTER");
        _iscp.sendQuery(IscpCommand.PRS);
        _iscp.sendQuery(IscpCommand.DSN);
    }

    public int presetCount() {
        return _iscp.deviceInfo().dabPresetCount();
    }

    public int presetId() {
        return _presetId;
    }

    public void presetNext() {
        preset(true);
    }

    public void presetPrevious() {
        preset(false);
    }

    private void preset(boolean up) {
        _stationName = "";
        _iscp.send(IscpCommand.PRS, up ? "UP" : "DOWN");
        _iscp.sendQuery(IscpCommand.PRS);
        _iscp.sendQuery(IscpCommand.DSN);
    }

    public void presetSelect(int presetId) {
        // Ids outside 1..presetCount are ignored and nothing is sent; the id goes out as two
        // uppercase hex digits, so 10 becomes "0A".
        if (1 <= presetId && presetId <= presetCount()) {
            _iscp.send(IscpCommand.PRS, String.format("%02X", presetId));
        }
    }

    public void presetAssignTo(int presetId) {
        if (1 <= presetId && presetId <= presetCount()) {
            _iscp.send(IscpCommand.PRM, String.format("%02X", presetId));
            // The PRS query makes the device reply with its preset id, which refreshes _presetId.
            _iscp.sendQuery(IscpCommand.PRS);
        }
    }

    /**
     * Returns true for TUN, PRS and DSN; it returns false when the zone isn't on DAB or for any
     * other command.
     */
    public boolean receiveMessage(IscpMessage message) {
        boolean ret = true;

        if (_iscp.currentZone().selectorId() != SelectorId.TUNER_DAB) {
            return false;
        }

        switch (message.command()) {
        case TUN:
            parseTuning(message.parameter());
            break;
        case PRS:
            parsePreset(message.parameter());
            break;
        case DSN:
            parseStationName(message.parameter());
            break;
        default:
            ret = false;
            break;
        }

        return ret;
    }

    private void parseTuning(IscpParameter parameter) {

    }

    private void parsePreset(IscpParameter parameter) {

        try {
            // The parameter is read as hex, so "0A" gives 10; a CharConversionException leaves
            // _presetId as it was and posts nothing.
            int presetId = parameter.parseIntegerHex();
            if (_presetId != presetId) {
                _presetId = presetId;
                _iscp.postStateChange(Iscp.ChangedState.TUNER_PRESET, _iscp.currentZoneId());
            }
        } catch (CharConversionException e) {

        }
    }

    private void parseStationName(IscpParameter parameter) {

        // The name is compared and stored trimmed, so padding alone never counts as a change.
        if (_stationName == null || !_stationName.equals(parameter.toString().trim())) {
            _stationName = parameter.toString().trim();
            _iscp.postStateChange(Iscp.ChangedState.RADIO_STATION);
        }
    }
}
