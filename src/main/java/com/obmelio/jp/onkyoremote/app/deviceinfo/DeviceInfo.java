/*
 * Reads a receiver's NRI XML document into lists, sets and values that the rest of the app asks
 * about the device. create runs XmlParser with the inner NriParser, which fills the fields as
 * elements open and close, and then returns null unless the response status is "ok" and a device
 * element was seen. Network services are built only after parsing ends, from stored attributes,
 * because they need the year. Values absent from the document fall back to the IscpDeviceInfo
 * found at discovery.
 */
package com.obmelio.jp.onkyoremote.app.deviceinfo;

import android.graphics.Bitmap;

import com.obmelio.jp.onkyoremote.app.iscp.IscpDeviceInfo;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpPacket;
import com.obmelio.jp.onkyoremote.util.XmlParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * What a receiver tells of itself in its NRI document: <response status="ok"><device> holding
 * model, year, destination, netservicelist/netservice, zonelist/zone, selectorlist/selector,
 * presetlist/preset, controllist/control, functionlist/function and tuners/tuner. An entry whose
 * value attribute is "0" is one the device lacks. A capability is a control or function of that
 * id which the device has.
 */
public class DeviceInfo {
    /**
     * Listening modes by their LMD code.
     */
    public enum ListeningModeEnum {
        /**
         * Each constant holds its LMD code; UNKNOWN's -1 is matched by no real code.
         */
        STEREO(0x00),
        DIRECT(0x01),
        THX(0x04),
        PURE_AUDIO(0x11),
        UNKNOWN(-1);

        private final int _parameter;

        ListeningModeEnum(int parameter) {
            _parameter = parameter;
        }

        public int parameter() {
            return _parameter;
        }

        /**
         * A code with no mode here gives UNKNOWN.
         */
        public static ListeningModeEnum toEnum(int parameter) {
            // Linear search over the constants; the first with an equal code wins.
            for (ListeningModeEnum mode : values()) {
                if (mode._parameter == parameter) {
                    return mode;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Path prefix of every element under the device; the parser's switch cuts it off to name the
     * list.
     */
    private static final String DEVICE = "/response/device";

    private IscpDeviceInfo _iscpDeviceInfo;
    private String _status;
    private boolean _hasDevice;
    private String _modelName;
    private int _year;
    private String _destinationCode;
    /**
     * -1 means the document gave no usable count, which tunerPresetCount tells apart from a count
     * of 0.
     */
    private int _tunerPresetCount = -1;
    private final ArrayList<ZoneInfo> _zones = new ArrayList<>();
    private final ArrayList<SelectorInfo> _selectors = new ArrayList<>();
    /**
     * Raw attributes held until parsing ends, so services can be built with the year whatever
     * order the elements came in.
     */
    private final ArrayList<HashMap<String, String>> _networkServiceAttrs = new ArrayList<>();
    private final ArrayList<NetworkServiceInfo> _networkServices = new ArrayList<>();
    private NetworkServiceInfo _netTopService;
    private NetworkServiceInfo _thisDeviceService;
    private final ArrayList<TunerInfo> _tuners = new ArrayList<>();
    private final ArrayList<TunerPresetInfo> _tunerPresets = new ArrayList<>();
    private final ArrayList<ToneInfo> _toneControls = new ArrayList<>();
    private final ArrayList<SpLevelInfo> _spLevelInfos = new ArrayList<>();
    private final HashSet<String> _controls = new HashSet<>();
    private final HashSet<String> _functions = new HashSet<>();

    private DeviceInfo() {
    }

    /**
     * Null when the text is not an NRI document with status "ok" and a device.
     */
    public static DeviceInfo create(IscpDeviceInfo iscpDeviceInfo, String nri) {
        DeviceInfo info = new DeviceInfo();
        info._iscpDeviceInfo = iscpDeviceInfo;
        // Any of the four failures gives null: no text, a parse the parser reports as failed, a
        // status other than "ok", or no device element.
        if (nri == null || !new XmlParser().parseXml(nri, info.new NriParser(), "")
                || !"ok".equals(info._status) || !info._hasDevice) {
            return null;
        }
        // Services are made last, since their icons depend on the year.
        for (HashMap<String, String> attrs : info._networkServiceAttrs) {
            // add drops the nulls that the factory may return, so the list holds only built
            // services.
            add(info._networkServices, NetworkServiceInfo.create(attrs, info._year));
        }
        info._netTopService = NetTopServiceInfo.create();
        info._thisDeviceService = NetworkServiceInfo.createThisDevice();
        return info;
    }

    /**
     * Hex text such as "0A"; null or text that is not hex gives 0.
     */
    public static int parseHex(String text) {
        if (text != null) {
            try {
                // Surrounding spaces are removed first: " 1f " gives 31, "0A" gives 10, and "xyz"
                // gives 0.
                return Integer.parseInt(text.trim(), 16);
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }

    private static <T> void add(ArrayList<T> list, T item) {
        if (item != null) {
            list.add(item);
        }
    }

    private class NriParser implements XmlParser.Delegate {
        private final StringBuilder _text = new StringBuilder();

        @Override
        public void startElement(XmlParser.XmlParsePath path, String name, HashMap<String, String> attributes) {
            // The text buffer holds only the element that is open, so text before a child element
            // is dropped.
            _text.setLength(0);
            String p = path.path();
            if (p.equals("/response")) {
                _status = attributes.get("status");
            } else if (p.equals(DEVICE)) {
                _hasDevice = true;
            } else if (p.startsWith(DEVICE + "/") && !"0".equals(attributes.get("value"))) {
                String id = attributes.get("id");
                // The path below the device, e.g. "/zonelist/zone" for a zone element.
                switch (p.substring(DEVICE.length())) {
                case "/zonelist/zone":
                    add(_zones, ZoneInfo.create(attributes));
                    break;
                case "/selectorlist/selector":
                    add(_selectors, SelectorInfo.create(attributes));
                    break;
                case "/netservicelist/netservice":
                    // the parser reuses its map
                    _networkServiceAttrs.add(new HashMap<>(attributes));
                    break;
                case "/presetlist":
                    try {
                        // A missing or non-numeric count makes parseInt throw, leaving the count
                        // at -1.
                        _tunerPresetCount = Integer.parseInt(attributes.get("count"));
                    } catch (NumberFormatException e) {
                    }
                    break;
                case "/presetlist/preset":
                    add(_tunerPresets, TunerPresetInfo.create(attributes));
                    break;
                case "/controllist/control":
                    if (id != null) {
                        // The trimmed id is what the capability checks compare by exact text; each
                        // control is also offered to the tone and level factories, and add keeps
                        // only what they build.
                        _controls.add(id.trim());
                        add(_toneControls, ToneInfo.create(attributes));
                        add(_spLevelInfos, SpLevelInfo.create(attributes));
                    }
                    break;
                case "/functionlist/function":
                    if (id != null) {
                        _functions.add(id.trim());
                    }
                    break;
                case "/tuners/tuner":
                    add(_tuners, TunerInfo.create(attributes));
                    break;
                default:
                    break;
                }
            }
        }

        @Override
        public void endElement(XmlParser.XmlParsePath path) {
            // The text gathered for the element; it is cleared so a closing parent does not reuse
            // it.
            String text = _text.toString().trim();
            _text.setLength(0);
            switch (path.path()) {
            case DEVICE + "/model":
                _modelName = text;
                break;
            case DEVICE + "/year":
                try {
                    // A year that is not a number leaves 0, which counts as older than every model
                    // check below.
                    _year = Integer.parseInt(text);
                } catch (NumberFormatException e) {
                }
                break;
            case DEVICE + "/destination":
                _destinationCode = text;
                break;
            default:
                break;
            }
        }

        @Override
        public void parseTextElement(XmlParser.XmlParsePath path, String value) {
            _text.append(value);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Device
    //
    public String modelName() {
        // An empty or missing model in the document falls back to the name found at discovery.
        return (_modelName != null && _modelName.length() > 0) ? _modelName : _iscpDeviceInfo.modelName();
    }

    public int year() {
        return _year;
    }

    public IscpDeviceInfo.Destination destination() {
        if (_destinationCode != null && _destinationCode.length() > 0) {
            // The document's destination code wins over the one from discovery when it is present.
            return IscpPacket.parseDestination(_destinationCode);
        }
        return _iscpDeviceInfo.destination();
    }

    public String deviceIdentifier() {
        return _iscpDeviceInfo.identifier();
    }

    public Bitmap icon() {
        return _iscpDeviceInfo.deviceIcon();
    }

    public ArrayList<ZoneInfo> zones() {
        return _zones;
    }

    // ---------------------------------------------------------------------------------------------
    // Inputs and network services
    //
    public Iterable<SelectorInfo> selectors() {
        return _selectors;
    }

    /**
     * Copies of the zone's selectors, which can be renamed and given other icons.
     */
    public ArrayList<SelectorInfo> makeEditableSelector(ZoneId zoneId) {
        ArrayList<SelectorInfo> result = new ArrayList<>();
        for (SelectorInfo selector : _selectors) {
            // A selector belongs to the zone when its zone mask has the zone's bit set; each match
            // is copied, so edits do not reach _selectors.
            if ((selector.availableZone() & zoneId.bit()) != 0) {
                result.add(SelectorInfo.create(selector));
            }
        }
        return result;
    }

    public ArrayList<NetworkServiceInfo> networkServices() {
        return _networkServices;
    }

    public NetworkServiceInfo netTopService() {
        return _netTopService;
    }

    public NetworkServiceInfo thisDeviceNetworkService() {
        return _thisDeviceService;
    }

    /**
     * A device that lists its network services can select them directly.
     */
    public boolean directNetworkServiceSelect() {
        // Only built services count; the net-top and this-device entries are always made and are
        // not in this list.
        return !_networkServices.isEmpty();
    }

    /**
     * Zone net commands (NTZ, NT3, NT4) came with the 2012 models.
     */
    public boolean supportZoneNetControlCommand() {
        // A missing year counts as 0, so such a device reports no zone net commands.
        return _year >= 2012;
    }

    /**
     * Models before 2013 mishandle an empty text box in XML popups.
     */
    public boolean hasXmlPopupTextBoxProblem() {
        // A missing year counts as 0, so such a device is treated as having the problem.
        return _year < 2013;
    }

    // ---------------------------------------------------------------------------------------------
    // Tone and speaker levels
    //
    public Iterable<ToneInfo> toneControls() {
        return _toneControls;
    }

    public Iterable<SpLevelInfo> spLevelInfos() {
        return _spLevelInfos;
    }

    /**
     * The TypeEnum bits of the tone controls available in the zone.
     */
    public int toneControlBitForZone(ZoneId zoneId) {
        int bits = 0;
        for (ToneInfo info : _toneControls) {
            if ((info.availableZone() & zoneId.bit()) != 0) {
                // Tone types available in several controls set the same bit once.
                bits |= info.type().bit();
            }
        }
        return bits;
    }

    /**
     * Same as toneControlBitForZone, for speaker-level types.
     */
    public int spLevelBitForZone(ZoneId zoneId) {
        int bits = 0;
        for (SpLevelInfo info : _spLevelInfos) {
            if ((info.availableZone() & zoneId.bit()) != 0) {
                bits |= info.type().bit();
            }
        }
        return bits;
    }

    // ---------------------------------------------------------------------------------------------
    // Tuner
    //
    /**
     * Null when the device has no tuner of that band.
     */
    public TunerInfo tunerInfoOf(TunerBand band) {
        // The first tuner of the band wins when the document lists it more than once.
        for (TunerInfo tuner : _tuners) {
            if (tuner.band() == band) {
                return tuner;
            }
        }
        return null;
    }

    public boolean tunerControl() {
        return !_tuners.isEmpty();
    }

    public boolean tunerFreqControl() {
        return hasValidTunerStep();
    }

    /**
     * True when the device lists tuners and each has a step.
     */
    public boolean hasValidTunerStep() {
        // One tuner with a step of 0 or less makes the whole answer false.
        for (TunerInfo tuner : _tuners) {
            if (tuner.step() <= 0) {
                return false;
            }
        }
        // With no tuners the loop is skipped and the answer is false.
        return !_tuners.isEmpty();
    }

    /**
     * The presetlist count, or the number of presets when there is no count.
     */
    public int tunerPresetCount() {
        // A count attribute of 40 gives 40 even if fewer presets are listed; without it, 6 listed
        // presets give 6.
        return _tunerPresetCount >= 0 ? _tunerPresetCount : _tunerPresets.size();
    }

    /**
     * DAB stations share the preset memory of the other bands.
     */
    public int dabPresetCount() {
        return tunerPresetCount();
    }

    public Iterable<TunerPresetInfo> tunerPresets() {
        return _tunerPresets;
    }

    public boolean hasValidTunerPresetInDeviceInfo() {
        for (TunerPresetInfo preset : _tunerPresets) {
            if (preset.hasData()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Presets the document does not give are read from the device one by one.
     */
    public boolean canQueryTunerPreset() {
        // Asks the device only when preset slots exist and none of the listed presets carries
        // data.
        return tunerPresetCount() > 0 && !hasValidTunerPresetInDeviceInfo();
    }

    // ---------------------------------------------------------------------------------------------
    // Capabilities
    //
    public boolean hasMovieTvListeningMode() {
        // Capabilities are exact matches against the trimmed control ids; any other spelling gives
        // false.
        return _controls.contains("LMD Movie/TV");
    }

    public boolean hasMusicListeningMode() {
        return _controls.contains("LMD Music");
    }

    public boolean hasGameListeningMode() {
        return _controls.contains("LMD Game");
    }

    public boolean hasThxListeningMode() {
        return _controls.contains("LMD THX");
    }

    public boolean hasStereoListeningMode() {
        return _controls.contains("LMD Stereo");
    }

    public boolean hasDirectListeningMode() {
        return _controls.contains("LMD Direct");
    }

    public boolean hasPureAudioListeningMode() {
        return _controls.contains("LMD Pure Audio");
    }

    public boolean phaseMatchingBass() {
        return _controls.contains("Phase Matching Bass");
    }

    public boolean toneDirect() {
        return _controls.contains("Tone Direct");
    }

    public boolean musicOptimizer() {
        return _controls.contains("Music Optimizer");
    }

    public boolean hasAudioInfo() {
        return _controls.contains("Audio Information");
    }

    public boolean hasVideoInfo() {
        return _controls.contains("Video Information");
    }

    public boolean enableInfo() {
        return _controls.contains("Info");
    }

    public boolean enableCursor() {
        return _controls.contains("Cursor");
    }

    public boolean enableHome() {
        return _controls.contains("Home");
    }

    public boolean enableQuick() {
        return _controls.contains("Quick");
    }

    public boolean enableMenu() {
        return _controls.contains("Menu");
    }

    public boolean enableSetup() {
        return _controls.contains("Setup");
    }

    public boolean enableDisplay() {
        return _controls.contains("Display");
    }

    public boolean riAmpControl() {
        return _controls.contains("AMP Control(RI)");
    }

    public boolean riCdControl() {
        return _controls.contains("CD Control(RI)");
    }

    public boolean cdControl() {
        return _controls.contains("CD Control");
    }

    public boolean cecBdControl() {
        return _controls.contains("BD Control(CEC)");
    }

    public boolean cecTvControl() {
        return _controls.contains("TV Control(CEC)");
    }

    public boolean cecColorKeyControl() {
        return _controls.contains("Color Key(CEC)");
    }

    public boolean zone2CecControl() {
        return _controls.contains("Zone2 Control(CEC)");
    }

    public boolean subCecControl() {
        return _controls.contains("Sub Control(CEC)");
    }

    public boolean hasNetStandby() {
        // Function ids are matched the same way, from the functionlist entries.
        return _functions.contains("Network Standby");
    }

    public boolean canNetStandbyEnable() {
        return _functions.contains("Network Standby Control");
    }
}
