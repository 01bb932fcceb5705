/*
 * State of one zone of the demo receiver, answering that zone's commands from ZoneCommands.
 * processMessage compares the command with the zone's codes and hands volume, input and tone to
 * helpers; every set or query is answered with the value afterwards. The selector is kept in step
 * with the shared tuner: choosing FM or AM switches the tuner's band, and tunerBandChanged moves a
 * zone on a tuner input to the new band.
 */
package com.obmelio.jp.onkyoremote.app.demo;

import com.obmelio.jp.onkyoremote.app.ZoneCommands;
import com.obmelio.jp.onkyoremote.app.deviceinfo.SelectorId;
import com.obmelio.jp.onkyoremote.app.deviceinfo.SelectorInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.TunerBand;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneInfo;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpCommand;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpMessage;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpParameter;

import java.io.CharConversionException;
import java.util.ArrayList;

/**
 * One zone of the demo device: power, mute, volume, input, tone and speaker levels, with the
 * zone's ZoneCommands codes. Sets and queries are answered with the resulting value.
 */
public class DemoZone {
    private DemoDevice _device;
    private ZoneInfo _zoneInfo;
    private ZoneCommands _cmds;
    /**
     * Only inputs the device info marks for this zone; a selector outside this list is never
     * taken.
     */
    private ArrayList<SelectorInfo> _selectors;

    private boolean _power;
    private boolean _mute;
    private int _volume;
    private SelectorId _selector;
    private int _bass[];
    private int _treble[];
    private int _spLevels[];

    public DemoZone(DemoDevice device, ZoneInfo zoneInfo) {
        _device = device;
        _zoneInfo = zoneInfo;
        _cmds = ZoneCommands.forZone(zoneInfo.zoneId());
        _selectors = device.deviceInfo().makeEditableSelector(zoneInfo.zoneId());

        _power = false;
        _mute = false;
        // Starts at a quarter of the maximum, e.g. 20 when the maximum is 80.
        _volume = zoneInfo.maxVolume() / 4;
        // With no inputs for the zone the selector stays UNKNOWN.
        _selector = _selectors.isEmpty() ? SelectorId.UNKNOWN : _selectors.get(0).selectorId();
        // One slot per tone or level command of the zone, in the same order as the command arrays,
        // all starting at 0.
        _bass = new int[_cmds._tones.length];
        _treble = new int[_cmds._tones.length];
        _spLevels = new int[_cmds._spLevels.length];
    }

    /** A zone listening to the tuner follows it to the new band. */
    public void tunerBandChanged(TunerBand band) {
        SelectorId selector = (band == TunerBand.AM) ? SelectorId.TUNER_AM : SelectorId.TUNER_FM;
        // Zones on other inputs keep them, and a zone already on the band sends nothing.
        if ((_selector == SelectorId.TUNER_FM || _selector == SelectorId.TUNER_AM) && _selector != selector) {
            _selector = selector;
            replySelector();
        }
    }

    /** Commands of other zones and of the rest of the device are ignored. */
    public void processMessage(IscpMessage message) {
        IscpCommand cmd = message.command();
        // nul never matches a zone command, so it is dropped before parsing.
        if (cmd == IscpCommand.nul) {
            return;
        }
        String param = message.parameter().toString();
        boolean query = message.isQuery();
        try {
            if (cmd == _cmds._power) {
                // A query keeps the value; a set parses it; both reply with the current state.
                _power = query ? _power : message.parameter().parseBool();
                _device.reply(cmd, IscpParameter.strBool(_power));
            } else if (cmd == _cmds._mute) {
                // "TG" flips the state; other text is parsed as on or off.
                _mute = query ? _mute : param.equals("TG") ? !_mute : message.parameter().parseBool();
                _device.reply(cmd, IscpParameter.strBool(_mute));
            } else if (cmd == _cmds._volume) {
                processVolume(message, param, query);
            } else if (cmd == _cmds._selector) {
                processSelector(message, query);
            } else {
                // A command that matches no slot in either loop gets no reply.
                for (int i = 0; i < _cmds._tones.length; i++) {
                    if (cmd == _cmds._tones[i]) {
                        processTone(i, param, query);
                    }
                }
                for (int i = 0; i < _cmds._spLevels.length; i++) {
                    if (cmd == _cmds._spLevels[i]) {
                        // Levels are kept as sent with no clamping and answered as signed hex.
                        _spLevels[i] = query ? _spLevels[i] : message.parameter().parseIntegerHex();
                        _device.reply(cmd, IscpParameter.strSignHex(_spLevels[i]));
                    }
                }
            }
        } catch (CharConversionException e) {
            // a parameter the demo does not know is ignored
        }
    }

    private void processVolume(IscpMessage message, String param, boolean query) throws CharConversionException {
        // UP and DOWN step by one whether the message is a query or not; a plain query leaves the
        // value and only the clamp and reply follow.
        if (param.equals("UP")) {
            _volume++;
        } else if (param.equals("DOWN")) {
            _volume--;
        } else if (!query) {
            _volume = message.parameter().parseIntegerHex();
        }
        // Keeps the value inside the zone's range: with a maximum of 80, a set to hex 60 (96)
        // becomes 80.
        _volume = Math.max(_zoneInfo.minVolume(), Math.min(_zoneInfo.maxVolume(), _volume));
        _device.reply(_cmds._volume, IscpParameter.strHex(_volume));
    }

    /** Only the zone's own inputs are taken; FM and AM turn the tuner to their band. */
    private void processSelector(IscpMessage message, boolean query) throws CharConversionException {
        if (!query) {
            // An input the zone lacks leaves the selector unchanged, and the current one is still
            // sent back.
            SelectorId selector = SelectorId.toEnum(message.parameter().parseIntegerHex());
            for (SelectorInfo info : _selectors) {
                if (info.selectorId() == selector) {
                    _selector = selector;
                }
            }
        }
        replySelector();
        // Runs on queries too, so the tuner is held on the band of a tuner input.
        if (_selector == SelectorId.TUNER_FM) {
            _device.tuner().selectBand(TunerBand.FM);
        } else if (_selector == SelectorId.TUNER_AM) {
            _device.tuner().selectBand(TunerBand.AM);
        }
    }

    private void replySelector() {
        _device.reply(_cmds._selector, IscpParameter.strHex(_selector.id()));
    }

    /** "B" or "T" and a signed hex value; the answer holds both, as "B+2T-4". */
    private void processTone(int index, String param, boolean query) throws CharConversionException {
        // A lone "B" or "T", or a query, changes nothing and just gets the current pair.
        if (!query && param.length() > 1) {
            int value = IscpParameter.create(param.substring(1)).parseIntegerHex();
            if (param.charAt(0) == 'B') {
                _bass[index] = value;
            } else if (param.charAt(0) == 'T') {
                _treble[index] = value;
            }
        }
        // Both values are always sent together, as "B+2T-4" for bass 2 and treble -4.
        _device.reply(_cmds._tones[index], "B" + IscpParameter.strSignHex(_bass[index]) + "T" + IscpParameter.strSignHex(_treble[index]));
    }
}
