// Stand-in AV receiver (stubs/receiver), amplifier and tuner side: the state of the main zone
// and Zone2 as the NRI file declares them (power, volume, mute, input, tone), listening mode,
// speaker levels, one FM/AM/DAB tuner shared by the zones with its presets, CEC, network standby,
// dimmer and the audio and video information lines, answered and echoed in the published ISCP
// formats.
package receiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Amp {
    static final int FM = 0x24, AM = 0x25, DAB = 0x33, NET = 0x2B, USB = 0x29, SOURCE = 0x80;
    // The zone commands, Zone2's in the order of the main zone's.
    private static final List<String> MAIN = List.of("PWR", "AMT", "MVL", "SLI", "TFR", "TUN", "PRS"),
            ZONE2 = List.of("ZPW", "ZMT", "ZVL", "SLZ", "ZTN", "TUZ", "PRZ");
    private static final List<Integer> VIDEO_INPUTS = List.of(0x10, 0x01, 0x02, 0x12);
    // Listening modes with the MOVIE (V), MUSIC (M) or GAME (G) group they step through.
    private static final int[] MODE = {0x00, 0x01, 0x11, 0x0C, 0x40, 0x80, 0x82, 0x0D, 0x81, 0x83, 0x86, 0x05};
    private static final String[] MODE_NAME = {"Stereo", "Direct", "Pure Audio", "All Ch Stereo", "Straight Decode",
            "PLII Movie", "Neo:6 Cinema", "Theater-Dimensional", "PLII Music", "Neo:6 Music", "PLII Game", "Action"};
    private static final String MODE_GROUP = "---MVVVVMMGG";
    private static final String[] DAB_NAME = {"Classic Wave", "Metro News", "Indie One", "Kids Radio", "Jazz Lounge"};
    private static final int[] DAB_FREQ = {17492, 17492, 22564, 22564, 22736};

    private final Receiver _r;
    private final int _zones;
    private final List<List<Integer>> _inputs = new ArrayList<>();
    private final Map<Integer, String> _inputName = new HashMap<>();
    private final boolean[] _power, _mute;
    private final int[] _volume, _maxVolume, _input, _bass, _treble;
    private final int[] _toneRange, _centerRange, _subwooferRange, _fmRange, _amRange;
    private final int[] _level = new int[2];
    private int _mode = 0x00;
    private boolean _cec = true, _netStandby = true, _optimizer;
    private int _dimmer, _display;
    // The tuner: band is the input it follows (FM, AM or DAB); frequencies in kHz.
    private int _band = FM, _fm, _am, _dab, _preset;
    private final int[] _presetBand, _presetFreq, _dabPreset;
    private final String[] _presetName;

    Amp(Receiver r, String nri) {
        _r = r;
        List<Map<String, String>> zones = Receiver.elements(nri, "zone");
        _zones = Math.min(2, zones.size());
        _power = new boolean[_zones];
        _mute = new boolean[_zones];
        _volume = new int[_zones];
        _maxVolume = new int[_zones];
        _input = new int[_zones];
        _bass = new int[_zones];
        _treble = new int[_zones];
        for (int z = 0; z < _zones; z++) {
            int max = Receiver.number(zones.get(z).get("volmax"), 10, 80);
            _maxVolume[z] = "0".equals(zones.get(z).get("volstep")) ? max * 2 : max;
            _volume[z] = Math.min(40, _maxVolume[z]);
            _inputs.add(new ArrayList<>());
        }
        for (Map<String, String> a : Receiver.elements(nri, "selector")) {
            int id = Receiver.number(a.get("id"), 16, -1), zoneBits = Receiver.number(a.get("zone"), 16, 1);
            _inputName.put(id, a.get("name"));
            for (int z = 0; z < _zones; z++) {
                if ((zoneBits & (1 << z)) != 0) {
                    _inputs.get(z).add(id);
                }
            }
        }
        for (int z = 0; z < _zones; z++) {
            _input[z] = _inputs.get(z).isEmpty() ? 0 : _inputs.get(z).get(0);
        }
        _power[0] = true;
        _toneRange = range(nri, "Front", -10, 10, 2);
        _centerRange = range(nri, "Center Level", -12, 12, 1);
        _subwooferRange = range(nri, "Subwoofer Level", -15, 12, 1);
        int[] fm = {87500, 108000, 50}, am = {522, 1611, 9};
        for (Map<String, String> a : Receiver.elements(nri, "tuner")) {
            int[] range = {Receiver.number(a.get("min"), 10, 0), Receiver.number(a.get("max"), 10, 0),
                    Receiver.number(a.get("step"), 10, 1)};
            switch (a.getOrDefault("band", "")) {
            case "FM":
                fm = range;
                break;
            case "AM":
                am = range;
                break;
            default:
                break;
            }
        }
        _fmRange = fm;
        _amRange = am;
        _fm = fm[0];
        _am = am[0];
        List<Map<String, String>> list = Receiver.elements(nri, "presetlist");
        int count = list.isEmpty() ? 40 : Receiver.number(list.get(0).get("count"), 10, 40);
        _presetBand = new int[count + 1];
        _presetFreq = new int[count + 1];
        _presetName = new String[count + 1];
        for (Map<String, String> a : Receiver.elements(nri, "preset")) {
            int id = Receiver.number(a.get("id"), 16, 0), band = Receiver.number(a.get("band"), 16, 0);
            if (id >= 1 && id <= count && (band == 1 || band == 2)) {
                float freq = Float.parseFloat(a.get("freq"));
                _presetBand[id] = band == 1 ? FM : AM;
                _presetFreq[id] = Math.round(band == 1 ? freq * 1000 : freq);
                _presetName[id] = a.getOrDefault("name", "");
            }
        }
        // DAB stations have preset slots of their own, as many as the presetlist has.
        _dabPreset = new int[count + 1];
        for (int i = 1; i < _dabPreset.length && i <= 4; i++) {
            _dabPreset[i] = i;   // DAB presets hold station index + 1; 0 is empty
        }
        _preset = matchingPreset();
    }

    private static int[] range(String nri, String control, int min, int max, int step) {
        for (Map<String, String> a : Receiver.elements(nri, "control")) {
            if (control.equals(a.get("id"))) {
                return new int[] {Receiver.number(a.get("min"), 10, min), Receiver.number(a.get("max"), 10, max),
                        Receiver.number(a.get("step"), 10, step)};
            }
        }
        return new int[] {min, max, step};
    }

    /** The parameter this side answers to cmd + "QSTN", or null when it has none. */
    String query(String cmd) {
        int z = zone(cmd);
        if (z >= _zones) {
            return null;
        }
        switch (mainName(cmd)) {
        case "PWR":
            return bool(_power[z]);
        case "AMT":
            return bool(_mute[z]);
        case "MVL":
            return hex(_volume[z]);
        case "SLI":
            return hex(_input[z]);
        case "TFR":
            return "B" + signed(_bass[z]) + "T" + signed(_treble[z]);
        case "TUN":
            return String.format("%05d", _band == DAB ? DAB_FREQ[_dab] : _band == FM ? _fm / 10 : _am);
        case "PRS":
            return hex(_preset);
        case "LMD":
            return hex(_mode);
        case "CTL":
            return signed(_level[0]);
        case "SWL":
            return signed(_level[1]);
        case "DSN":
            return _band == DAB ? DAB_NAME[_dab] : null;
        case "IFA":
            return _power[0] ? audioInfo() : null;
        case "IFV":
            return _power[0] ? videoInfo() : null;
        case "CEC":
            return bool(_cec);
        case "NSB":
            return _netStandby ? "ON" : "OFF";
        case "MOT":
            return bool(_optimizer);
        case "DIM":
            return hex(_dimmer);
        case "DIF":
            return hex(_display);
        default:
            return null;
        }
    }

    /** Acts on a command with its parameter and echoes the new state; false when not taken (N/A). */
    boolean set(String cmd, String p) {
        int z = zone(cmd);
        String c = z < _zones ? mainName(cmd) : "";
        Boolean b = c.equals("NSB") ? onOff(p, "ON", "OFF") : onOff(p, "01", "00");
        Integer v;
        if (c.equals("PWR") && b != null) {
            _power[z] = b;
        } else if (c.equals("AMT") && b != null) {
            _mute[z] = b;
        } else if (c.equals("MVL") && (v = step(p, _volume[z], 1, 0, _maxVolume[z])) != null) {
            _volume[z] = v;
        } else if (c.equals("SLI")) {
            return input(z, p);
        } else if (c.equals("TFR")) {
            return tone(z, p);
        } else if (c.equals("TUN")) {
            return tune(z, p);
        } else if (c.equals("PRS")) {
            return preset(z, p);
        } else if (c.equals("CTL")
                && (v = step(p, _level[0], _centerRange[2], _centerRange[0], _centerRange[1])) != null) {
            _level[0] = v;
        } else if (c.equals("SWL")
                && (v = step(p, _level[1], _subwooferRange[2], _subwooferRange[0], _subwooferRange[1])) != null) {
            _level[1] = v;
        } else if (c.equals("CEC") && b != null) {
            _cec = b;
        } else if (c.equals("NSB") && b != null) {
            _netStandby = b;
        } else if (c.equals("MOT") && b != null) {
            _optimizer = b;
        } else if (c.equals("DIM") && p.equals("DIM")) {   // the remote's dimmer key: the next of three levels
            _dimmer = (_dimmer + 1) % 3;
        } else if (c.equals("DIF") && p.equals("TG")) {   // the remote's display key: the next of three displays
            _display = (_display + 1) % 3;
        } else {
            switch (c) {
            case "PRM":
                return store(p);
            case "LMD":
                return mode(p);
            case "sPS":
                return setupPreset(p);
            case "OSD":
            case "CTV":
            case "CT2":
            case "CDV":
            case "CD2":
            case "CCD":
                return true;   // remote keys for the on-screen menu, CEC and RI devices: taken, nothing to echo
            default:
                return false;
            }
        }
        return _r.echo(cmd);
    }

    /** True when a zone is on this input (a zone on SOURCE counts as on the main zone's input). */
    boolean hasInput(int id) {
        for (int z = 0; z < _zones; z++) {
            if (effective(z) == id) {
                return true;
            }
        }
        return false;
    }

    /** True when the main zone offers this input. */
    boolean offers(int id) {
        return _inputs.get(0).contains(id);
    }

    /** Puts the main zone on this input for a network or USB service unless a zone already is. */
    void useInput(int id) {
        if (!hasInput(id) && offers(id)) {
            _input[0] = id;
            _r.echo("SLI");
        }
    }

    /** 1 for a Zone2 command, else 0. */
    private static int zone(String cmd) {
        return ZONE2.contains(cmd) ? 1 : 0;
    }

    /** A Zone2 command under the main zone's name, e.g. ZVL as MVL; any other as it is. */
    private static String mainName(String cmd) {
        int i = ZONE2.indexOf(cmd);
        return i < 0 ? cmd : MAIN.get(i);
    }

    /** The command for zone z that the main zone calls cmd, e.g. SLZ for SLI on Zone2. */
    private static String zoneName(String cmd, int z) {
        return z == 0 ? cmd : ZONE2.get(MAIN.indexOf(cmd));
    }

    private int effective(int z) {
        return _input[z] == SOURCE ? _input[0] : _input[z];
    }

    private boolean input(int z, String p) {
        int id = Receiver.number(p, 16, -1);
        if (!_inputs.get(z).contains(id)) {
            return false;
        }
        _input[z] = id;
        _r.echo(zoneName("SLI", z));
        int in = effective(z);
        if (in == FM || in == AM || in == DAB) {
            _band = in;
            _preset = matchingPreset();
            tuned(z);
        }
        _r._net.inputChanged(in);
        return true;
    }

    /** "B" (bass) or "T" (treble) with a signed hex value: "B+2", "T-4". */
    private boolean tone(int z, String p) {
        boolean bass = p.startsWith("B");
        Integer v = bass || p.startsWith("T") ? step(p.substring(1), bass ? _bass[z] : _treble[z], _toneRange[2],
                _toneRange[0], _toneRange[1]) : null;
        if (v == null) {
            return false;
        } else if (bass) {
            _bass[z] = v;
        } else {
            _treble[z] = v;
        }
        return _r.echo(zoneName("TFR", z));
    }

    /** Frequency as 5 digits (FM in 10 kHz, AM in kHz) or UP/DOWN; on DAB, UP/DOWN step the stations. */
    private boolean tune(int z, String p) {
        int in = effective(z);
        boolean up = p.equals("UP"), down = p.equals("DOWN");
        if (in == DAB && (up || down)) {
            _dab = (_dab + (up ? 1 : DAB_NAME.length - 1)) % DAB_NAME.length;
        } else if (in == FM || in == AM) {
            int[] range = in == FM ? _fmRange : _amRange;
            int f = in == FM ? _fm : _am;
            if (up || down) {
                f += up ? range[2] : -range[2];
                f = f > range[1] ? range[0] : f < range[0] ? range[1] : f;
            } else if ((f = Receiver.number(p, 10, -1) * (in == FM ? 10 : 1)) < range[0] || f > range[1]) {
                return false;
            }
            if (in == FM) {
                _fm = f;
            } else {
                _am = f;
            }
        } else {
            return false;
        }
        _preset = matchingPreset();
        return tuned(z);
    }

    private boolean tuned(int z) {
        _r.echo(zoneName("TUN", z));
        _r.echo(zoneName("PRS", z));
        return _band != DAB || _r.echo("DSN");
    }

    /** Preset number in hex or UP/DOWN through the stored ones; an FM/AM preset switches the band it is on. */
    private boolean preset(int z, String p) {
        int in = effective(z);
        boolean dab = in == DAB;
        if (!dab && in != FM && in != AM) {
            return false;
        }
        int slots = dab ? _dabPreset.length : _presetBand.length, n = _preset;
        if (p.equals("UP") || p.equals("DOWN")) {
            for (int i = 1, c = n; i < slots; i++) {
                c += p.equals("UP") ? 1 : -1;
                c = c < 1 ? slots - 1 : c >= slots ? 1 : c;
                if (dab ? _dabPreset[c] > 0 : _presetBand[c] != 0) {
                    n = c;
                    break;
                }
            }
        } else {
            n = Receiver.number(p, 16, 0);
        }
        if (n < 1 || n >= slots || (dab ? _dabPreset[n] == 0 : _presetBand[n] == 0)) {
            return false;
        }
        if (dab) {
            _dab = _dabPreset[n] - 1;
        } else {
            int owner = _input[z] == SOURCE ? 0 : z, band = _presetBand[n];
            if (band != in) {
                if (!_inputs.get(owner).contains(band)) {
                    return false;
                }
                _input[owner] = _band = band;
                _r.echo(zoneName("SLI", owner));
            }
            if (band == FM) {
                _fm = _presetFreq[n];
            } else {
                _am = _presetFreq[n];
            }
        }
        _preset = n;
        return tuned(z);
    }

    /** PRM: stores what the main zone's tuner is on into the preset (hex number) and answers PRS. */
    private boolean store(String p) {
        int in = effective(0), n = Receiver.number(p, 16, 0);
        if (in == DAB && n >= 1 && n < _dabPreset.length) {
            _dabPreset[n] = _dab + 1;
        } else if ((in == FM || in == AM) && n >= 1 && n < _presetBand.length) {
            _presetBand[n] = in;
            _presetFreq[n] = in == FM ? _fm : _am;
            _presetName[n] = "";
        } else {
            return false;
        }
        _preset = n;
        return _r.echo("PRS");
    }

    /**
     * sPS "CQSTNPS%03d": the preset's setup record, "C" then BD (band, 3 chars), FQ (5 digits as
     * TUN gives them, then 3 padding), NM (name, 10 chars, then 3 padding) and PS (number, 3
     * digits); an empty preset gives only PS.
     */
    private boolean setupPreset(String p) {
        int n = p.startsWith("CQSTNPS") ? Receiver.number(p.substring(7), 10, 0) : 0;
        if (n < 1 || n >= _presetBand.length) {
            return false;
        }
        String ps = String.format("PS%03d", n);
        if (_presetBand[n] == 0) {
            _r.send("sPSC" + ps);
        } else {
            boolean fm = _presetBand[n] == FM;
            _r.send(String.format("sPSCBD%-3sFQ%05d   NM%-10.10s   %s", fm ? "FM" : "AM",
                    fm ? _presetFreq[n] / 10 : _presetFreq[n], _presetName[n], ps));
        }
        return true;
    }

    /** Hex mode code, UP/DOWN through all modes, or MOVIE/MUSIC/GAME to the next mode of that group. */
    private boolean mode(String p) {
        int i = modeIndex(_mode);
        char group = p.equals("MOVIE") ? 'V' : p.equals("MUSIC") ? 'M' : p.equals("GAME") ? 'G' : 0;
        if (p.equals("UP") || p.equals("DOWN")) {
            i = (i + (p.equals("UP") ? 1 : MODE.length - 1)) % MODE.length;
        } else if (group != 0) {
            do {
                i = (i + 1) % MODE.length;
            } while (MODE_GROUP.charAt(i) != group);
        } else if ((i = modeIndex(Receiver.number(p, 16, -1))) < 0) {
            return false;
        }
        _mode = MODE[i];
        return _r.echo("LMD");
    }

    private static int modeIndex(int code) {
        for (int i = 0; i < MODE.length; i++) {
            if (MODE[i] == code) {
                return i;
            }
        }
        return -1;
    }

    private int matchingPreset() {
        for (int i = 1; _band == DAB && i < _dabPreset.length; i++) {
            if (_dabPreset[i] == _dab + 1) {
                return i;
            }
        }
        for (int i = 1; _band != DAB && i < _presetBand.length; i++) {
            if (_presetBand[i] == _band && _presetFreq[i] == (_band == FM ? _fm : _am)) {
                return i;
            }
        }
        return 0;
    }

    /** IFA: input, format, sampling rate, channels, listening mode, output channels, comma-ended. */
    private String audioInfo() {
        int in = effective(0);
        boolean analog = in == FM || in == AM;
        String name = MODE_NAME[modeIndex(_mode)];
        String out = _mode == 0x01 || _mode == 0x11 ? "2.0 ch" : _mode == 0x00 ? "2.1 ch" : "5.1 ch";
        return String.join(",", _inputName.get(in), analog ? "Analog" : "PCM", analog ? "" : "48 kHz",
                analog ? "" : "2.0 ch", name, out) + ",";
    }

    /** IFV: input, resolution, colour, depth, then the same for the output and the picture mode. */
    private String videoInfo() {
        int in = effective(0);
        String res = VIDEO_INPUTS.contains(in) ? "1920 x 1080p  60 Hz" : "---";
        String colour = VIDEO_INPUTS.contains(in) ? "RGB,24bit" : ",";
        return String.join(",", _inputName.get(in), res, colour, "HDMI Out", res, colour, "Custom") + ",";
    }

    private static Boolean onOff(String p, String on, String off) {
        return p.equals(on) ? Boolean.TRUE : p.equals(off) ? Boolean.FALSE : null;
    }

    /** UP/DOWN by the step within min..max, else a hex value ("28", "+2", "-A") in range. */
    private static Integer step(String p, int current, int step, int min, int max) {
        if (p.startsWith("UP") || p.startsWith("DOWN")) {
            return Math.max(min, Math.min(max, current + (p.startsWith("UP") ? step : -step)));
        }
        int v = Receiver.number(p, 16, Integer.MIN_VALUE);
        return v >= min && v <= max ? Integer.valueOf(v) : null;
    }

    private static String bool(boolean b) {
        return b ? "01" : "00";
    }

    private static String hex(int v) {
        return String.format("%02X", v);
    }

    /** "00", "+A" or "-C": signed hex as the tone and level commands give it. */
    private static String signed(int v) {
        return v == 0 ? "00" : (v > 0 ? "+" : "-") + Integer.toHexString(Math.abs(v)).toUpperCase();
    }
}
