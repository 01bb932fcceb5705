/*
 * Models one zone of a networked receiver: it keeps the zone's last-known power, mute, volume,
 * selector, balance, tone and speaker-level values and turns user actions into ISCP commands sent
 * through the shared Iscp connection. The constructor builds per-zone tone and speaker-level
 * tables and a Caps set from DeviceInfo and ZoneInfo, and picks the zone's command set from
 * ZoneCommands. Most setters only send a command; the matching parse method, reached through
 * receiveMessage when the device replies, updates the field and posts a state change tagged with
 * this zone's id. A selector change that must be followed by a network service switch spans two
 * calls: selectNetworkService records the request and parseSelector finishes it. archive and
 * unarchive persist the zone name and the selector list in a fixed order.
 */
package com.obmelio.jp.onkyoremote.app;

import android.util.Log;

import com.obmelio.jp.onkyoremote.app.deviceinfo.DeviceInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceId;
import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.SelectorId;
import com.obmelio.jp.onkyoremote.app.deviceinfo.SelectorInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.SpLevelInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ToneInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.TunerBand;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneInfo;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpCommand;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpMessage;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpParameter;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbList;
import com.obmelio.jp.onkyoremote.app.tuner.DabTuner;
import com.obmelio.jp.onkyoremote.app.tuner.Tuner;
import com.obmelio.jp.onkyoremote.app.tuner.TunerRange;
import com.obmelio.jp.onkyoremote.app.upnp.UpnpPlayer;

import java.io.CharConversionException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ZoneDevice {
    /**
     * Shared connection to the device, used for every send, every query and every state-change
     * post; it also gives access to the other zones, the NET/USB list and the UPnP player.
     */
    protected Iscp _iscp;
    /**
     * Kept as a field rather than copied because unarchive renames it through setName.
     */
    private ZoneInfo _zoneInfo;  // non-constant object
    private DeviceInfo _deviceInfo;
    /**
     * Set by requestSynchronize while the zone is off; parsePower runs the deferred
     * synchronizeValues once the device reports power on, and synchronizeValues clears it.
     */
    private boolean _syncAfterPower;
    /**
     * Per-zone command set; receiveMessage compares incoming commands against these, so only
     * replies for this zone's commands are parsed here.
     */
    private ZoneCommands _cmds;

    /**
     * Mirrors the device only after a reply; setPower, setMute and setVolume do not write these
     * fields themselves.
     */
    private boolean _power;
    private boolean _mute;
    private int _volume;
    private SelectorInfo _currentSelector;
    /**
     * Set together with _requestedSelector and _requestedNetworkService in selectNetworkService;
     * parseSelector clears the flag on the next selector report and, if the reported selector
     * matches the requested one, completes the service selection.
     */
    private boolean _selectorChanging;
    private SelectorInfo _requestedSelector;
    private NetworkServiceInfo _requestedNetworkService;
    private int _balance;

    // Caps
    protected Caps _caps;

    private SelectorList _selectors;

    /**
     * These four lists are indexed by TypeEnum.index() and hold one slot per enum value; a null
     * info slot means that type is not available in this zone.
     */
    private ArrayList<ToneInfo> _toneInfos;
    private ArrayList<ToneValue> _tones;
    private ArrayList<SpLevelInfo> _spLevelInfos;
    private ArrayList<Integer> _spLevels;

    /**
     * _dabTuner stays null unless this zone's selector list contains TUNER_DAB, so each use of it
     * checks for null first.
     */
    private Tuner _tuner;
    private DabTuner _dabTuner;

    // Construction
    //
    protected ZoneDevice(DeviceInfo deviceInfo, ZoneInfo zoneInfo, Iscp iscp) {
        _iscp = iscp;
        _zoneInfo = zoneInfo;
        _deviceInfo = deviceInfo;
        // The command set depends only on the zone id, so each zone sends and matches its own
        // commands.
        _cmds = ZoneCommands.forZone(_zoneInfo.zoneId());

        _power = false;
        _mute = false;
        // Starting at minVolume makes volumeNorm return 0 until the first volume reply arrives.
        _volume = _zoneInfo.minVolume();
        _currentSelector = null;
        _balance = 0;

        // Caps
        _caps = new Caps();

        // Selectors
        _selectors = SelectorList.create(_deviceInfo.makeEditableSelector(_zoneInfo.zoneId()));

        _toneInfos = new ArrayList<>();
        _tones = new ArrayList<>();
        // Pre-filling one slot per enum value lets the set(index) calls below and later lookups
        // work by index without bounds checks.
        for (@SuppressWarnings("unused") ToneInfo.TypeEnum t : ToneInfo.TypeEnum.values()) {
            _toneInfos.add(null);
            _tones.add(new ToneValue());
        }
        for (ToneInfo info : deviceInfo.toneControls()) {
            // availableZone is a bitmask of zones; only infos whose mask contains this zone's bit
            // are kept, e.g. a mask of 0b011 keeps the info for a zone with bit 0b010 and drops it
            // for a zone with bit 0b100.
            if ((info.availableZone() & _zoneInfo.zoneId().bit()) != 0) {
                _toneInfos.set(info.type().index(), info);
            }
        }

        _spLevelInfos = new ArrayList<>();
        _spLevels = new ArrayList<>();
        for (@SuppressWarnings("unused") SpLevelInfo.TypeEnum t : SpLevelInfo.TypeEnum.values()) {
            _spLevelInfos.add(null);
            _spLevels.add(0);
        }
        for (SpLevelInfo info : deviceInfo.spLevelInfos()) {
            if ((info.availableZone() & _zoneInfo.zoneId().bit()) != 0) {
                _spLevelInfos.set(info.type().index(), info);
            }
        }

        // Tuner
        _tuner = Tuner.create(this, _iscp);
        // The DAB tuner is created only when this zone can actually select the DAB input.
        SelectorInfo selector = _selectors.findSelector(SelectorId.TUNER_DAB);
        if (selector != null) {
            _dabTuner = DabTuner.create(_iscp);
        }

        // Runs last because setCaps reads _zoneInfo, _deviceInfo and _iscp, which must already be
        // assigned.
        setCaps(_deviceInfo, _zoneInfo);
    }

    public static ZoneDevice create(DeviceInfo deviceInfo, ZoneInfo zoneInfo, Iscp iscp) {
        return new ZoneDevice(deviceInfo, zoneInfo, iscp);
    }

    /**
     * Fills _caps from the device and zone; balanceControl, hasAudioInfo and hasVideoInfo are set
     * false here, and the listening-mode, phase matching, tone direct and music optimizer flags
     * are not assigned, so they keep Java's default false unless other code sets them.
     */
    protected void setCaps(DeviceInfo deviceInfo, ZoneInfo zoneInfo) {
        // Caps
        //
        _caps.balanceControl = false;
        _caps.toneControlBits = deviceInfo.toneControlBitForZone(zoneInfo.zoneId());
        // Tone control is reported as available when at least one tone type bit is set for this
        // zone.
        _caps.toneControl = (_caps.toneControlBits != 0) ? true : false;
        _caps.spLevelBits = deviceInfo.spLevelBitForZone(zoneInfo.zoneId());
        _caps.tunerControl = deviceInfo.tunerControl();
        _caps.tunerFreqControl = deviceInfo.tunerFreqControl();

        _caps.enableInfo = deviceInfo.enableInfo();
        _caps.enableCursor = deviceInfo.enableCursor();
        _caps.enableHome = deviceInfo.enableHome();
        _caps.enableQuick = deviceInfo.enableQuick();
        _caps.enableMenu = deviceInfo.enableMenu();
        _caps.enableSetup = deviceInfo.enableSetup();
        _caps.enableDisplay = deviceInfo.enableDisplay();
        _caps.riAmpControl = deviceInfo.riAmpControl();
        _caps.riCdControl = deviceInfo.riCdControl();
        _caps.cdControl = deviceInfo.cdControl();
        // The main zone takes the device's CEC flags as they are, ZONE2 takes them only when the
        // device supports ZONE2 CEC, and every other zone gets all three false.
        if (_zoneInfo.zoneId() == ZoneId.MAIN) {
            _caps.cecBdControl = deviceInfo.cecBdControl();
            _caps.cecTvControl = deviceInfo.cecTvControl();
            _caps.cecColorKeyControl = deviceInfo.cecColorKeyControl();

        } else if ((_zoneInfo.zoneId() == ZoneId.ZONE2) && deviceInfo.zone2CecControl()) {
            _caps.cecBdControl = deviceInfo.cecBdControl();
            _caps.cecTvControl = deviceInfo.cecTvControl();
            _caps.cecColorKeyControl = deviceInfo.cecColorKeyControl();

        } else {
            _caps.cecBdControl = false;
            _caps.cecTvControl = false;
            _caps.cecColorKeyControl = false;
        }

        // Multi downstream routing is offered only on the main zone and only when the device has
        // both TV CEC control and sub CEC control.
        _caps.cecMultiDownStreamRoute = (_zoneInfo.zoneId() == ZoneId.MAIN) && (_deviceInfo.cecTvControl() && _deviceInfo.subCecControl());

        // Direct service selection needs the device flag; the main zone then always gets it, other
        // zones only on devices whose year is 2012 or later.
        if (_deviceInfo.directNetworkServiceSelect()) {
            if (_zoneInfo.zoneId() == ZoneId.MAIN) {
                _caps.directNetworkServiceSelect = true;
            } else {
                if ((deviceInfo.year() >= 2012)) {
                    _caps.directNetworkServiceSelect = true;
                } else {
                    _caps.directNetworkServiceSelect = false;
                }
            }
        } else {
            _caps.directNetworkServiceSelect = false;
        }

        // UpnpEnable
        //
        if (_deviceInfo.year() == 2009) {
            _caps.upnpEnable = false;
        } else {
            if (!_iscp.upnpEnabled()) {
                _caps.upnpEnable = false;
            } else if ((zoneInfo.zoneId() == ZoneId.MAIN) || (deviceInfo.year() >= 2012)) {
                _caps.upnpEnable = true;
            } else {
                _caps.upnpEnable = false;
            }
        }

        _caps.hasAudioInfo = false;
        _caps.hasVideoInfo = false;
    }

    // ---------------------------------------------------------------------------------------------
    // Operation
    //
    public void addPowerQueryCommand(List<IscpCommand> cmds) {
        cmds.add(_cmds._power);
    }

    /**
     * The selector is always queried; mute and volume only for the current zone, when volume
     * control is enabled and the last reported power is on, so before the first power reply only
     * the selector is added.
     */
    public void addInitialQueryCommands(List<IscpCommand> cmds, boolean currentZone) {
        // 対応している機能のみ
        cmds.add(_cmds._selector);
        if (currentZone && (_power == true) && _zoneInfo.enableVolumeControl()) {
            cmds.add(_cmds._mute);
            cmds.add(_cmds._volume);
        }
    }

    /**
     * While the zone is off the sync is deferred and later run by parsePower on the power-on
     * report; while on it runs at once.
     */
    public void requestSynchronize() {
        if (!_power) {
            _syncAfterPower = true;

        } else {
            synchronizeValues();
        }
    }

    public void synchronizeValues() {
        // Cleared first so a later power-on report does not run the same sync a second time.
        _syncAfterPower = false;

        // 対応している機能のみ
        if (_zoneInfo.enableVolumeControl()) {
            _iscp.sendQuery(_cmds._mute);
            _iscp.sendQuery(_cmds._volume);
        }
        if (_caps.balanceControl) {
            _iscp.sendQuery(_cmds._balance);
        }
        // Each tone and speaker-level type is queried only when its bit is set in the caps mask
        // computed by setCaps.
        for (ToneInfo.TypeEnum t : ToneInfo.TypeEnum.values()) {
            if ((_caps.toneControlBits & t.bit()) != 0) {
                _iscp.sendQuery(_cmds._tones[t.index()]);
            }
        }
        for (SpLevelInfo.TypeEnum t : SpLevelInfo.TypeEnum.values()) {
            if ((_caps.spLevelBits & t.bit()) != 0) {
                _iscp.sendQuery(_cmds._spLevels[t.index()]);
            }
        }
        // Tuning and preset are queried for every zone regardless of the current selector.
        _iscp.sendQuery(_cmds._tuning);
        _iscp.sendQuery(_cmds._tunerPreset);

        if (_dabTuner != null) {
            _dabTuner.requestSynchronize();
        }
    }

    public ZoneId identifer() {
        return _zoneInfo.zoneId();
    }

    public ZoneInfo info() {
        return _zoneInfo;
    }

    public Caps caps() {
        return _caps;
    }

    public SelectorList selectors() {
        return _selectors;
    }

    // ---------------------------------------------------------------------------------------------
    // Power
    //
    public boolean power() {
        return _power;
    }

    /**
     * Only sends the command; _power changes when the device's reply reaches parsePower, which
     * also calls zonePowerWillTurnOff when it reports off.
     */
    public void setPower(boolean power) {
        _iscp.send(_cmds._power, IscpParameter.strBool(power));
        if (!power) {
            // On a switch-off request the connection is told right away, without waiting for the
            // reply.
            _iscp.zonePowerWillTurnOff(_zoneInfo.zoneId());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Mute
    //
    public boolean mute() {
        return _mute;
    }

    /**
     * _mute is updated later by parseMute, not here.
     */
    public void setMute(boolean mute) {
        _iscp.send(_cmds._mute, IscpParameter.strBool(mute));
    }

    // ---------------------------------------------------------------------------------------------
    // Volume
    //
    public float volumeNorm() {
        // Maps the raw volume onto 0..1 as (volume - min) / (max - min); with min 0, max 80 and
        // volume 20 this gives 0.25.
        return (float)(_volume - _zoneInfo.minVolume()) / (_zoneInfo.maxVolume() - _zoneInfo.minVolume());
    }

    public void setVolumeNorm(float norm) {
        // Inverse of volumeNorm with truncation toward zero: with min 0 and max 80, norm 0.33
        // gives 26.4 and sends 26; a norm outside 0..1 yields a value that setVolume drops.
        int volume = (int)(_zoneInfo.minVolume() + (_zoneInfo.maxVolume() - _zoneInfo.minVolume()) * norm);
        setVolume(volume);
    }

    public int volume() {
        return _volume;
    }

    public void setVolume(int volume) {
        if (_zoneInfo.enableVolumeControl()) {
            // 制限値を超える場合は何もしない
            if ((_zoneInfo.minVolume() <= volume) && (volume <= _zoneInfo.maxVolume())) {
                // The volume command is passed as its own overlap id and the level is encoded as
                // hex.
                _iscp.sendWithOverlapId(_cmds._volume, _cmds._volume, IscpParameter.strHex(volume));
            }
        }
    }

    public void volumeUp() {
        // Relative step; the device reports the resulting level through the volume reply handled
        // by parseVolume.
        _iscp.send(_cmds._volume, "UP");
    }

    public void volumeDown() {
        _iscp.send(_cmds._volume, "DOWN");
    }

    // ---------------------------------------------------------------------------------------------
    // Selector
    //
    public SelectorInfo selector() {
        return _currentSelector;
    }

    public SelectorId selectorId() {
        // Returns UNKNOWN before any selector report and also when the reported code had no entry
        // in this zone's selector list, since parseSelector then stores null.
        if (_currentSelector != null) {
            return _currentSelector.selectorId();
        } else {
            return SelectorId.UNKNOWN;
        }
    }

    /**
     * A sub zone set to SOURCE plays whatever the main zone plays, so its effective selector is
     * the main zone's, e.g. ZONE2 on SOURCE with main on TUNER_FM gives TUNER_FM.
     */
    public SelectorId realSelectorId() {
        SelectorId selectorId = selectorId();
        if (_zoneInfo.zoneId() != ZoneId.MAIN) {
            if (selectorId == SelectorId.SOURCE) {
                selectorId = _iscp.zoneOf(ZoneId.MAIN).selectorId();
            }
        }
        return selectorId;
    }

    /**
     * The selector is dereferenced at once, so callers must pass a non-null value.
     */
    public void setSelector(SelectorInfo selector) {
        // Leaving local playback stops the app's UPnP player; choosing NETWORK in that state also
        // moves the service list to NET/TOP first.
        if (_iscp.netUsbList().currentServiceId() == NetworkServiceId.THIS_DEVICE) {
            UpnpPlayer upnpPlayer = _iscp.upnpPlayer();
            if (upnpPlayer != null) {
                upnpPlayer.stop();
            }

            // NETWORK選択時はNET/TOPに切り替える
            if (selector.selectorId() == SelectorId.NETWORK) {
                _iscp.netUsbList().selectNetworkService(_iscp.networkServices().findService(NetworkServiceId.NET_TOP), false);
            }
        }

        // The NET/USB list is told about the selection, and whether this zone is the current one,
        // before the command is sent.
        _iscp.netUsbList().selectorSelected(selector.selectorId(), this, _iscp.currentZoneId() == _zoneInfo.zoneId());

        // selectorWillChangeTo fires only when the command was actually sent, that is when the
        // selector exists in this zone's list.
        if (setSelectorInternal(selector)) {
            _iscp.selectorWillChangeTo(_zoneInfo.zoneId(), selector.selectorId());
        }
    }

    /**
     * Sends the selector command directly, without the UPnP stop, NET/USB notification or
     * selectorWillChangeTo done by setSelector.
     */
    public void selectMusicServer() {
        setSelectorInternal(_selectors.findSelector(SelectorId.MUSIC_SERVER));
    }

    /**
     * Looks the selector up by id in this zone's own list and sends that entry's id in hex;
     * returns false for null or for an id the zone does not have.
     */
    private boolean setSelectorInternal(SelectorInfo selector) {
        if (selector != null) {
            SelectorInfo selector2 = _selectors.findSelector(selector.selectorId());
            if (selector2 != null) {
                _iscp.send(_cmds._selector, IscpParameter.strHex(selector2.selectorId().id()));
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the selector that hosts the service, stops local playback when leaving THIS_DEVICE,
     * then either switches selector first and defers the service choice or selects the service
     * directly.
     */
    public void selectNetworkService(NetworkServiceInfo networkService) {
        NetUsbList netUsbList = _iscp.netUsbList();
        SelectorInfo selector = _selectors.findSelector(SelectorId.NETWORK);
        if (selector == null) {
            // NETWORKセレクタが無い機種ではサービスに応じたセレクタを使う
            switch (networkService.serviceId()) {
            case DLNA:
            case THIS_DEVICE:
                selector = _selectors.findSelector(SelectorId.MUSIC_SERVER);
                break;
            default:
                selector = _selectors.findSelector(SelectorId.INTERNET_RADIO);
                break;
            }
        }

        // THIS_DEVICE以外に切り替えるときはローカル再生を停止
        if (netUsbList.currentServiceId() == NetworkServiceId.THIS_DEVICE) {
            if (networkService.serviceId() != NetworkServiceId.THIS_DEVICE) {
                UpnpPlayer upnpPlayer = _iscp.upnpPlayer();
                if (upnpPlayer != null) {
                    upnpPlayer.stop();
                }
            }
        }

        // A selector change is needed when the target selector differs from the current one, when
        // moving from DLNA to THIS_DEVICE, or when moving from THIS_DEVICE to DLNA or NET_TOP.
        boolean changeSelector = false;
        {
            if (selector != null) {
                SelectorId toSlId = selector.selectorId();
                SelectorId currentSlId = selectorId();
                if (toSlId != currentSlId) {
                    changeSelector = true;
                }
            }

            // 現在の状態によってはSelector変更が必要？
            NetworkServiceId currentNsId = netUsbList.currentServiceId();
            NetworkServiceId toNsId = networkService.serviceId();
            if (currentNsId != toNsId) {
                if (currentNsId == NetworkServiceId.DLNA) {
                    if (toNsId == NetworkServiceId.THIS_DEVICE) {
                        // Going from DLNA to this device stops the list's player before the
                        // selector is switched.
                        netUsbList.player().stop();
                        changeSelector = true;
                    }
                }
            }

            if (currentNsId == NetworkServiceId.THIS_DEVICE) {
                if ((toNsId == NetworkServiceId.DLNA) || (toNsId == NetworkServiceId.NET_TOP)) {
                    changeSelector = true;
                }
            }

            // The request is stored before setSelector so that parseSelector, on the device's
            // selector reply, can finish the service selection with the stored service.
            if (changeSelector) {
                _selectorChanging = true;
                _requestedSelector = selector;
                _requestedNetworkService = networkService;
                setSelector(selector);

            } else {
                // No selector change needed, so the service is selected at once.
                netUsbList.selectNetworkService(networkService, false);
            }
        }
    }

    public boolean selectorChanging() {
        return _selectorChanging;
    }

    // ---------------------------------------------------------------------------------------------
    // Balance
    //
    public int balance() {
        return _balance;
    }

    public void setBalance(int balance) {
        // Sends only when the caps report balance control; the value is encoded as signed hex.
        if (_caps.balanceControl()) {
            _iscp.sendWithOverlapId(_cmds._balance, _cmds._balance, IscpParameter.strSignHex(balance));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // ToneControl
    //
    public class ToneValue {
        int treble;
        int bass;

        ToneValue() {
            treble = 0;
            bass = 0;
        }
    }

    public enum ToneFreqEnum {
        TREBLE,
        BASS,
    }

    public ToneInfo toneInfoOf(ToneInfo.TypeEnum type) {
        return _toneInfos.get(type.index());
    }

    public ToneValue toneValueOf(ToneInfo.TypeEnum type) {
        return _tones.get(type.index());
    }

    /**
     * Returns 0 for a tone type not enabled in this zone's caps, whatever value is stored.
     */
    public int toneOf(ToneInfo.TypeEnum type, ToneFreqEnum freq) {
        if ((_caps.toneControlBits & type.bit()) != 0) {
            switch (freq) {
            case TREBLE:
                return _tones.get(type.index()).treble;
            case BASS:
                return _tones.get(type.index()).bass;
            default:
                break;
            }
        }
        return 0;
    }

    public void setToneOf(ToneInfo.TypeEnum type, ToneFreqEnum freq, int tone) {
        // SUBWOOFER + TREBLE は送信しない
        if ((type == ToneInfo.TypeEnum.SUBWOOFER) && (freq == ToneFreqEnum.TREBLE)) {
            return;
        }
        // Requires both a tone info for this zone and the caps bit before sending.
        ToneInfo info = toneInfoOf(type);
        if (info != null) {
            if ((_caps.toneControlBits & info.type().bit()) != 0) {
                sendTone(info, _cmds._tones[info.type().index()], freq, tone);
            }
        }
    }

    /**
     * The level is first clipped through the type's clipVolume, then sent as a T or B prefix
     * followed by the signed hex value; nothing is sent for a null info or the nul command.
     */
    public void sendTone(ToneInfo info, IscpCommand cmd, ToneFreqEnum freq, int tone) {
        if ((info != null) && (cmd != IscpCommand.nul)) {
            int t = info.clipVolume(tone);
            switch (freq) {
            case TREBLE:
                _iscp.sendWithOverlapId(cmd, cmd, String.format("T%s", IscpParameter.strSignHex(t)));
                break;

            case BASS:
                _iscp.sendWithOverlapId(cmd, cmd, String.format("B%s", IscpParameter.strSignHex(t)));
                break;

            default:
                break;
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // SpeakerLevel
    //
    public SpLevelInfo speakerLevelInfoOf(SpLevelInfo.TypeEnum type) {
        return _spLevelInfos.get(type.index());
    }

    /**
     * Returns 0 for a speaker-level type not enabled in this zone's caps.
     */
    public int speakerLevelOf(SpLevelInfo.TypeEnum type) {
        if ((_caps.spLevelBits & type.bit()) != 0) {
            return _spLevels.get(type.index());
        }
        return 0;
    }

    /**
     * Requires both a speaker-level info for this zone and the caps bit before sending.
     */
    public void setSpeakerLevel(SpLevelInfo.TypeEnum type, int level) {
        SpLevelInfo info = speakerLevelInfoOf(type);
        if (info != null) {
            if ((_caps.spLevelBits & type.bit()) != 0) {
                sendSpLevel(info, _cmds._spLevels[type.index()], level);
            }
        }
    }

    /**
     * Clips the level through the info, then encodes it as signed hex with two digits for devices
     * from year 2016 on and one digit for earlier ones.
     */
    void sendSpLevel(SpLevelInfo info, IscpCommand cmd, int level) {
        if ((info != null) && (cmd != IscpCommand.nul)) {
            int t = info.clipVolume(level);
            int digits = (_deviceInfo.year() >= 2016) ? 2 : 1;
            _iscp.sendWithOverlapId(cmd, cmd, IscpParameter.strSignHex(t, digits));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Phase Matching Bass
    //
    public boolean phaseMatchingBass() {
        return false;
    }

    public void setPhaseMatchingBass(boolean phaseMatchingBass) {
    }

    // ---------------------------------------------------------------------------------------------
    // Tone Direct
    //
    public boolean toneDirect() {
        return false;
    }

    public void setToneDirect(boolean toneDirect) {
    }

    // ---------------------------------------------------------------------------------------------
    // Music Optimizer
    //
    public boolean musicOptimizer() {
        return false;
    }

    public void setMusicOptimizer(boolean musicOptimizer) {
    }

    // ---------------------------------------------------------------------------------------------
    // ToneInfo
    //
    public void updateToneValues() {
    }

    // ---------------------------------------------------------------------------------------------
    //
    void toggleMute() {
        // Flips only the local flag and sends nothing to the device.
        _mute = !_mute;
    }

    void upVolume() {
        _iscp.send(_cmds._volume, "UP");
    }

    void downVolume() {
        _iscp.send(_cmds._volume, "DOWN");
    }

    // ---------------------------------------------------------------------------------------------
    // Tuner
    //
    public Tuner tuner() {
        return _tuner;
    }

    public DabTuner dabTuner() {
        return _dabTuner;
    }

    // ---------------------------------------------------------------------------------------------
    //
    public IscpCommand netControlCommand() {
        if (_iscp.deviceInfo().supportZoneNetControlCommand()) {
            return _cmds._netControl;
        }
        return IscpCommand.NTC;
    }

    // ---------------------------------------------------------------------------------------------
    // Tuning
    //
    public void upTune() {
        _iscp.send(_cmds._tuning, "UP");
    }

    public void downTune() {
        _iscp.send(_cmds._tuning, "DOWN");
    }

    /**
     * Clamps freq into [min, max]; the max test runs first, so if min exceeds max the result is
     * min, e.g. clip(522, 2000, 1611) gives 1611.
     */
    private int clip(int min, int freq, int max) {
        if (freq > max) {
            freq = max;
        }
        if (freq < min) {
            freq = min;
        }
        return freq;
    }

    /**
     * Clamps the frequency to the band's range, switches to the band's selector if the effective
     * selector differs, then sends a five-digit zero-padded frequency; nothing is sent when the
     * zone lacks that band's selector or the band is NONE.
     */
    public void directTuningForBand(TunerBand band, int currentFreq) {
        TunerRange tuningRangle = _iscp.tuningRangeOf(band);

        int freq = clip(tuningRangle.min(), currentFreq, tuningRangle.max());
        SelectorInfo selector;

        switch (band) {
        case AM:
            selector = _selectors.findSelector(SelectorId.TUNER_AM);
            if (selector != null) {
                if (realSelectorId() != selector.selectorId()) {
                    // The tuning command is sent right after the selector command, without waiting
                    // for the selector reply.
                    setSelector(selector);
                }
                // Freqencyの設定
                _iscp.send(_cmds._tuning, String.format("%05d", freq));
            }
            break;

        case FM:
            selector = _selectors.findSelector(SelectorId.TUNER_FM);
            if (selector != null) {
                if (realSelectorId() != selector.selectorId()) {
                    setSelector(selector);
                }

                // Freqencyの設定
                _iscp.send(_cmds._tuning, String.format("%05d", freq/10));
            }
            break;

        case XM:
            selector = _selectors.findSelector(SelectorId.TUNER_XM);
            if (selector != null) {
                if (realSelectorId() != selector.selectorId()) {
                    setSelector(selector);
                }

                // Freqencyの設定
                _iscp.send(_cmds._tuning, String.format("%05d", freq));
            }
            break;

        case NONE:
        default:
            break;
        }
    }

    public void presetNext() {
        _iscp.send(_cmds._tunerPreset, "UP");
    }

    public void presetPrevious() {
        _iscp.send(_cmds._tunerPreset, "DOWN");
    }

    /**
     * Accepts only 1 up to the preset count and sends the number as hex; any other value is
     * ignored.
     */
    public void presetSelect(int number) {
        if (number >= 1 && number <= _iscp.tunerPresets().count()) {
            _iscp.send(_cmds._tunerPreset, IscpParameter.strHex(number));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Message Hundling
    //
    public boolean receiveMessage(IscpMessage msg) {
        boolean available = true;
        if (msg.command() == IscpCommand.nul) {
            available = false;

        } else { // normal
            if (msg.command() == _cmds._power) {
                parsePower(msg);

            } else if (msg.command() == _cmds._mute) {
                parseMute(msg);

            } else if (msg.command() == _cmds._volume) {
                parseVolume(msg);

            } else if (msg.command() == _cmds._selector) {
                parseSelector(msg);
            } else if (msg.command() == _cmds._balance) {
                parseBalance(msg);

            } else {
                // Tone and speaker-level commands are matched by scanning the per-type command
                // arrays, and the first match returns.
                for (ToneInfo.TypeEnum t : ToneInfo.TypeEnum.values()) {
                    if (msg.command() == _cmds._tones[t.index()]) {
                        parseTone(t, msg);
                        return true;
                    }
                }

                for (SpLevelInfo.TypeEnum t : SpLevelInfo.TypeEnum.values()) {
                    if (msg.command() == _cmds._spLevels[t.index()]) {
                        parseSpeakerLevel(t, msg);
                        return true;
                    }
                }

                // Tuner
                if (_dabTuner != null) {
                    _dabTuner.receiveMessage(msg);
                }
                if (msg.command() == _cmds._tuning) {
                    _tuner.parseTuningCommand(msg);
                    return true;

                } else if (msg.command() == _cmds._tunerPreset) {
                    _tuner.parsePresetCommand(msg);
                }
                available = false;
            }
        } // normal

        return available;
    }

    /**
     * Acts only on a change; on power on it runs a sync deferred by requestSynchronize, on power
     * off it notifies the connection, and an unparsable parameter leaves the state untouched.
     */
    void parsePower(IscpMessage msg) {
        try {
            boolean power = msg.parameter().parseBool();
            if (power != _power) {
                _power = power;
                postStateChange(Iscp.ChangedState.POWER);

                if (_power) {
                    if (_syncAfterPower) {
                        synchronizeValues();
                    }
                }
                if (!_power) {
                    _iscp.zonePowerWillTurnOff(_zoneInfo.zoneId());
                }
            }
        } catch (CharConversionException e) {
        }
    }

    void parseMute(IscpMessage msg) {
        try {
            boolean mute = msg.parameter().parseBool();
            if (_mute != mute) {
                _mute = mute;
                postStateChange(Iscp.ChangedState.MUTE);
            }
        } catch (CharConversionException e) {
        }

    }

    /**
     * The parameter is read as hex and stored raw; a change posts VOLUME and an unparsable value
     * is ignored.
     */
    void parseVolume(IscpMessage msg) {
        try {
            int volume = msg.parameter().parseIntegerHex();
            if (_volume != volume) {
                _volume = volume;
                postStateChange(Iscp.ChangedState.VOLUME);
            }
        } catch (CharConversionException e) {
        }
    }

    /**
     * Decodes the hex selector code; on a change it stores the matching list entry, starts or
     * stops DAB sync, updates the tuner band and posts SELECTOR, then handles any pending network
     * service request.
     */
    void parseSelector(IscpMessage msg) {
        try {
            SelectorId selectorId = SelectorId.toEnum(msg.parameter().parseIntegerHex());
            if ((_currentSelector == null) || (_currentSelector.selectorId() != selectorId)) {
                // The raw code, since an input the app does not know has no SelectorId.
                Log.v("Zone", String.format("Selector Changed  %s  (net changing=%s)", msg.parameter(), _selectorChanging ? "true" : "false"));

                SelectorInfo prevSelector = _currentSelector;
                _currentSelector = _selectors.findSelector(selectorId);

                if (_dabTuner != null) {
                    // Sync starts when the selector moves to DAB from anything else, including no
                    // previous selector, and stops when it leaves DAB or when the first report is
                    // not DAB.
                    if (((prevSelector == null) || (prevSelector.selectorId() != SelectorId.TUNER_DAB)) &&
                        (selectorId == SelectorId.TUNER_DAB))
                    {
                        _dabTuner.startSync();

                    } else if (((prevSelector == null) || (prevSelector.selectorId() == SelectorId.TUNER_DAB)) &&
                               (selectorId != SelectorId.TUNER_DAB))
                    {
                        _dabTuner.stopSync();
                    }
                }
                // Runs after _currentSelector is updated because the band comes from
                // realSelectorId.
                updateTunerInfo();

                postStateChange(Iscp.ChangedState.SELECTOR);
            }

            // Checked even when the selector did not change, so a repeated report of the same
            // selector also ends a pending request; a report of another selector clears the flag
            // without selecting the stored service.
            if (_selectorChanging) {
                _selectorChanging = false;

                if (selectorId == _requestedSelector.selectorId()) {
                    // このエントポイントで呼び出す
                    _iscp.netUsbList().selectNetworkService(_requestedNetworkService, true);
                }
            }

        } catch (CharConversionException e) {
        }
    }

    /**
     * Maps the effective selector to a tuner band, with XM and SIRIUS both mapped to XM; only a
     * real band different from the tuner's current one changes it and triggers fresh tuning and
     * preset queries.
     */
    void updateTunerInfo() {
        TunerBand band;
        switch (realSelectorId()) {
        case TUNER_AM:
            band = TunerBand.AM;
            break;
        case TUNER_FM:
            band = TunerBand.FM;
            break;
        case TUNER_XM:
        case TUNER_SIRIUS:
            band = TunerBand.XM;
            break;
        default:
            band = TunerBand.NONE;
            break;
        }

        if ((band != TunerBand.NONE) && (band != _tuner.band())) {
            _tuner.setBand(band);
            _iscp.sendQuery(_cmds._tuning);
            _iscp.sendQuery(_cmds._tunerPreset);

            // MAIN zoneの場合には他のzoneも調べる
            //
            if (_zoneInfo.zoneId() == ZoneId.MAIN) {
                // Sub zones on SOURCE take their effective selector from the main zone, so they
                // are updated too; the recursion stops there because those zones are not MAIN.
                for (Map.Entry<ZoneId, ZoneDevice> it: _iscp.zones().entrySet()) {
                    ZoneDevice zone = it.getValue();
                    if ((zone.identifer() != ZoneId.MAIN) && (zone.selectorId() == SelectorId.SOURCE)) {
                        zone.updateTunerInfo();
                    }
                }
            }
        }
    }

    /**
     * Balance is stored as parsed from hex; a change posts BALANCE and an unparsable value is
     * ignored.
     */
    void parseBalance(IscpMessage msg) {
        try {
            int balance = msg.parameter().parseIntegerHex();
            if (_balance != balance) {
                _balance = balance;
                postStateChange(Iscp.ChangedState.BALANCE);
            }
        } catch (CharConversionException e) {
        }
    }

    /**
     * The parameter holds up to two three-character groups, each a T or B letter followed by two
     * hex digits; i takes 0 and 3, so a third group is ignored and a group with another letter is
     * skipped.
     */
    void parseTone(ToneInfo.TypeEnum type, IscpMessage msg) {
        String s = msg.parameter().toString();

        for (int i = 0; (i < 6) && (i < s.length()); i += 3) {
            char id = s.charAt(i);
            if ((id == 'T') || (id == 'B')) {
                // A fresh ToneValue copies the other field from the stored one, so a single T
                // group keeps the old bass and a B group keeps the old treble.
                ToneValue tone = new ToneValue();

                try {
                    int value = msg.parameter().parseIntegerHexAt(i + 1, 2);
                    if (id == 'T') {
                        tone.treble = value;
                        tone.bass = _tones.get(type.index()).bass;
                    } else {
                        tone.treble = _tones.get(type.index()).treble;
                        tone.bass = value;
                    }
                    _tones.set(type.index(), tone);
                    // TONE is posted once per parsed group, so a two-group parameter posts it
                    // twice.
                    postStateChange(Iscp.ChangedState.TONE);
                } catch (CharConversionException e) {
                }
            }
        }
    }

    /**
     * Stores and posts SP_LEVEL on every parsable reply, even when the value is unchanged.
     */
    void parseSpeakerLevel(SpLevelInfo.TypeEnum type, IscpMessage msg) {
        try {
            int value = msg.parameter().parseIntegerHex();
            _spLevels.set(type.index(), value);
            postStateChange(Iscp.ChangedState.SP_LEVEL);
        } catch (CharConversionException e) {
        }

    }

    /**
     * Every change notice carries this zone's id so listeners can tell zones apart.
     */
    protected void postStateChange(Iscp.ChangedState stateEvent) {
        _iscp.postStateChange(stateEvent, _zoneInfo.zoneId());
    }

    /**
     * Stops DAB sync if this zone owns a DAB tuner; there is nothing else to release here.
     */
    public void dealloc() {
        if (_dabTuner != null) {
            _dabTuner.stopSync();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Caps
    //
    public class Caps {
        public boolean hasListeningMode() {
            return hasListeningMode;
        }
        public boolean hasMovieTvListeningMode() {
            return hasMovieTvListeningMode;
        }
        public boolean hasMusicListeningMode() {
            return hasMusicListeningMode;
        }
        public boolean hasGameListeningMode() {
            return hasGameListeningMode;
        }
        public boolean hasThxListeningMode() {
            return hasThxListeningMode;
        }
        public boolean hasStereoListeningMode() {
            return hasStereoListeningMode;
        }
        public boolean hasDirectListeningMode() {
            return hasDirectListeningMode;
        }
        public boolean hasPureAudioListeningMode() {
            return hasPureAudioListeningMode;
        }
        boolean hasListeningMode;
        boolean hasMovieTvListeningMode;
        boolean hasMusicListeningMode;
        boolean hasGameListeningMode;
        boolean hasThxListeningMode;
        boolean hasStereoListeningMode;
        boolean hasDirectListeningMode;
        boolean hasPureAudioListeningMode;

        public boolean phaseMatchingBass() {
            return phaseMatchingBass;
        }
        boolean phaseMatchingBass;

        public boolean toneDirect() {
            return toneDirect;
        }
        boolean toneDirect;

        public boolean musicOptimizer() {
            return musicOptimizer;
        }
        boolean musicOptimizer;

        public boolean toneControl() {
            return toneControl;
        }
        boolean toneControl;

        public boolean balanceControl() {
            return balanceControl;
        }
        boolean balanceControl;

        public boolean enableInfo() {
            return enableInfo;
        }
        boolean enableInfo;

        public boolean enableCursor() {
            return enableCursor;
        }
        boolean enableCursor;

        public boolean enableHome() {
            return enableHome;
        }
        boolean enableHome;

        public boolean enableQuick() {
            return enableQuick;
        }
        boolean enableQuick;

        public boolean enableMenu() {
            return enableMenu;
        }
        boolean enableMenu;

        public boolean enableSetup() {
            return enableSetup;
        }
        boolean enableSetup;

        public boolean enableDisplay() {
            return enableDisplay;
        }
        boolean enableDisplay;

        public boolean riAmpControl() {
            return riAmpControl;
        }
        boolean riAmpControl;

        public boolean riCdControl() {
            return riCdControl;
        }
        boolean riCdControl;

        public boolean cdControl() {
            return cdControl;
        }
        boolean cdControl;

        public boolean tunerControl() {
            return tunerControl;
        }
        boolean tunerControl;

        public boolean tunerFreqControl() {
            return tunerFreqControl;
        }
        boolean tunerFreqControl;

        public boolean cecBdControl() {
            return cecBdControl;
        }
        boolean cecBdControl;

        public boolean cecColorKeyControl() {
            return cecColorKeyControl;
        }
        boolean cecColorKeyControl;

        public boolean cecTvControl() {
            return cecTvControl;
        }
        boolean cecTvControl;

        public boolean cecMultiDownStreamRoute() {
            return cecMultiDownStreamRoute;
        }
        boolean cecMultiDownStreamRoute;

        public boolean directNetworkServiceSelect() {
            return directNetworkServiceSelect;
        }
        boolean directNetworkServiceSelect;

        public boolean hasAudioInfo() {
            return hasAudioInfo;
        }
        boolean hasAudioInfo;

        public boolean hasVideoInfo() {
            return hasVideoInfo;
        }
        boolean hasVideoInfo;

        public boolean upnpEnable() {
            return upnpEnable;
        }
        boolean upnpEnable;

        /**
         * Bitmask tested against ToneInfo.TypeEnum.bit(); spLevelBits below is tested against
         * SpLevelInfo.TypeEnum.bit() the same way.
         */
        public int toneControlBits() {
            return toneControlBits;
        }
        int toneControlBits;

        public int spLevelBits() {
            return spLevelBits;
        }
        int spLevelBits;
    }

    // ---------------------------------------------------------------------------------------------
    // Serialization
    //
    public void archive(ObjectOutput out) {
        try {
            out.writeObject(_zoneInfo.name());
            _selectors.archive(out);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the name and the selector list in the order archive wrote them; on an exception the
     * stack trace is printed and whatever was read before the failure stays applied.
     */
    public void unarchive(ObjectInput in) {
        try {
            String name = (String)in.readObject();
            _zoneInfo.setName(name);
            _selectors.unarchive(in);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
