/*
 * Acts as the IscpIo delegate for one receiver. connect() opens the link, notifyConnected sends an
 * NRI query, and the first NRI answer goes to startSession. startSession builds the device
 * information, lists, UPnP and zones, restores saved settings, marks the session ready and sends
 * the initial queries. After that, CEC, NSB, sPS and POP are handled here, and every other message
 * goes to all zones and, for N commands, to the NetUsbList. Observers hear each change through
 * postStateChange, always on the main looper.
 */
package com.obmelio.jp.onkyoremote.app.iscp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obmelio.jp.onkyoremote.app.MainZone;
import com.obmelio.jp.onkyoremote.app.NetworkServiceList;
import com.obmelio.jp.onkyoremote.app.ZoneDevice;
import com.obmelio.jp.onkyoremote.app.demo.DemoIscpDeviceInfo;
import com.obmelio.jp.onkyoremote.app.demo.DemoUpnpControl;
import com.obmelio.jp.onkyoremote.app.deviceinfo.DeviceInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceId;
import com.obmelio.jp.onkyoremote.app.deviceinfo.SelectorId;
import com.obmelio.jp.onkyoremote.app.deviceinfo.TunerBand;
import com.obmelio.jp.onkyoremote.app.deviceinfo.TunerInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneInfo;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpCommand;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpMessage;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpParameter;
import com.obmelio.jp.onkyoremote.app.ncppop.AppPopup;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbList;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbList_2008_09;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbList_2010;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbList_2011;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbList_2016;
import com.obmelio.jp.onkyoremote.app.tuner.TunerPresetList;
import com.obmelio.jp.onkyoremote.app.tuner.TunerRange;
import com.obmelio.jp.onkyoremote.app.upnp.UpnpPlayer;
import com.obmelio.jp.onkyoremote.util.GenericsObserver;
import com.obmelio.jp.upnp.UpnpAdvDevice;
import com.obmelio.jp.upnp.UpnpControl;
import com.obmelio.jp.upnp.UpnpDiscovery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * The session with one receiver: connects through IscpIo, reads the device information (NRI),
 * builds the zones, lists and players, hands every received message to them and tells observers
 * on the main thread what changed. Call it on the main thread.
 */
public class Iscp implements IscpIo.Delegate {
    /**
     * Each value reaches observers together with the zone it concerns and whether that zone is the
     * current one.
     */
    public enum ChangedState {
        POWER, MUTE, VOLUME, SELECTOR, BALANCE, TONE, SP_LEVEL,
        PMB, TONE_DIRECT, MUSIC_OPTIMIZER, LISTENING_MODE, LISTENING_MODE_DISPLAY_NAME,
        AUDIO_INFO_UPDATED, VIDEO_INFO_UPDATED,
        RADIO_TUNING, TUNER_PRESET, TUNER_PRESET_LIST, RADIO_STATION,
        CEC_ENABLE, CEC_ROUTE, NET_STANDBY, UPNP_RENDERER_DISCOVERED, UPNP_RENDERER_LOST, ZONE,
        /** A POP popup came; AppPopup.activeInstance() holds it. */
        APP_POPUP
    }

    /** Where HDMI-CEC control goes; toString() is the name shown. */
    public enum CecRoute {
        MAIN("Main"),
        ZONE2("Zone 2");

        private final String _name;

        CecRoute(String name) {
            _name = name;
        }

        public boolean isMainRoute() {
            return this == MAIN;
        }

        @Override
        public String toString() {
            return _name;
        }
    }

    public interface StateChangeObserver {
        /**
         * current is true when zone equals the current zone at the moment of delivery on the main
         * looper.
         */
        void notifyStateChanged(ChangedState state, boolean current, ZoneId zone);
    }

    /** The outcome of connect(), for the connection screen. */
    public interface ConnectionListener {
        void iscpConnected(Iscp iscp);

        void iscpConnectionFailed(Iscp iscp);

        void iscpDisconnected(Iscp iscp);
    }

    /**
     * This one instance goes to every caller of tuningRangeOf for an undescribed band, so a change
     * made to it would show for all of them.
     */
    private static final TunerRange ANY_RANGE = new TunerRange();

    static {
        ANY_RANGE.setMax(Integer.MAX_VALUE);
    }

    private final Context _context;
    /**
     * The UPnP discovery callbacks and off-main postStateChange calls are reposted through this
     * main-looper handler.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final GenericsObserver<StateChangeObserver> _observers = new GenericsObserver<>();
    private ConnectionListener _connectionListener;

    /**
     * _io is non-null from connect() until disconnect(). _ready turns true only when startSession
     * succeeds, so isConnected() needs both.
     */
    private IscpIo _io;
    private boolean _ready;
    private IscpDeviceInfo _device;
    private DeviceInfo _deviceInfo;
    /**
     * EnumMap iterates in ZoneId order, so zones are walked, queried and archived MAIN first.
     */
    private final EnumMap<ZoneId, ZoneDevice> _zones = new EnumMap<>(ZoneId.class);
    private ZoneId _currentZoneId = ZoneId.MAIN;
    private NetworkServiceList _networkServices;
    private TunerPresetList _tunerPresets;
    private NetUsbList _netUsbList;
    private boolean _cecEnable;
    private CecRoute _cecRoute = CecRoute.MAIN;
    private boolean _netStandbyEnable;

    private UpnpDiscovery _upnpDiscovery;
    private UpnpAdvDevice _upnpRenderer;
    private UpnpPlayer _upnpPlayer;

    public Iscp(Context context) {
        _context = context;
    }

    // ---------------------------------------------------------------------------------------------
    // Connection
    //
    public void setConnectionListener(ConnectionListener listener) {
        _connectionListener = listener;
    }

    /** Ends any session and connects to the device; the listener hears the outcome. */
    public void connect(IscpDeviceInfo device) {
        // Disconnecting first tears down any earlier link and session. The new IscpIo then reports
        // back through this delegate.
        disconnect();
        _io = IscpIo.connect(device, this);
    }

    public void disconnect() {
        if (_io != null) {
            // _io is cleared before io.disconnect(), so any re-entry into disconnect() through the
            // delegate callbacks skips this block. A late notifyConnected then finds no link and
            // is ignored.
            IscpIo io = _io;
            _io = null;
            io.disconnect();
        }
        endSession();
    }

    public boolean isConnected() {
        return _io != null && _ready;
    }

    /** The zones, lists and players stay readable after the end; only their activity stops. */
    private void endSession() {
        // With _ready false, notifyMessageReceived stops routing messages to the zones and lists.
        _ready = false;
        for (ZoneDevice zone : _zones.values()) {
            zone.dealloc();
        }
        if (_tunerPresets != null) {
            _tunerPresets.stopQuery();
        }
        if (_upnpDiscovery != null) {
            _upnpDiscovery.stop();
            // Only the discovery is dropped, and _upnpPlayer is kept stopped. Once _upnpDiscovery
            // is null, any rendererFound or rendererLost still queued on the handler does nothing.
            _upnpDiscovery = null;
        }
        if (_upnpPlayer != null) {
            _upnpPlayer.stop();
        }
    }

    @Override
    public void notifyConnected(IscpDeviceInfo iscpInfo) {
        // null when disconnect() came first
        if (iscpInfo != null && _io != null) {
            // _device is set before the NRI answer arrives because startSession, startUpnp and
            // rendererFound read it.
            _device = iscpInfo;
            sendQuery(IscpCommand.NRI);
        }
    }

    @Override
    public void notifyConnectionFailed() {
        // The link is closed before the listener is told, so the listener already sees
        // isConnected() false and may call connect() again.
        disconnect();
        if (_connectionListener != null) {
            _connectionListener.iscpConnectionFailed(this);
        }
    }

    @Override
    public void notifyDisconnected() {
        disconnect();
        if (_connectionListener != null) {
            _connectionListener.iscpDisconnected(this);
        }
    }

    @Override
    public void notifyMessageReceived(IscpMessage message) {
        // Before the session starts, only the NRI answer counts, and every other message is
        // dropped.
        if (!_ready) {
            if (message.command() == IscpCommand.NRI) {
                if (startSession(message.parameter().toString())) {
                    if (_connectionListener != null) {
                        _connectionListener.iscpConnected(this);
                    }
                } else {
                    // An NRI that does not parse, or that lists no zones, is reported as a failed
                    // connection, not iscpConnected.
                    notifyConnectionFailed();
                }
            }
            return;
        }

        switch (message.command()) {
        // A later NRI is ignored, because the session is built once per connection.
        case NRI:
            return;
        case sPS:
            // startSession creates _tunerPresets before setting _ready, so it is non-null here.
            _tunerPresets.parseSetupPreset(message);
            return;
        case CEC:
            parseCec(message.parameter().toString());
            return;
        case NSB:
            parseNetStandby(message.parameter().toString());
            return;
        case POP:
            AppPopup popup = AppPopup.create(this);
            // APP_POPUP is posted only when the popup takes the message. Otherwise the popup is
            // handed to AppPopup.resetInstance.
            if (popup.receiveMessage(message)) {
                postStateChange(ChangedState.APP_POPUP);
            } else {
                AppPopup.resetInstance(popup);
            }
            return;
        default:
            break;
        }
        // Messages are not routed by zone here. Every message left over goes to all zones.
        for (ZoneDevice zone : _zones.values()) {
            zone.receiveMessage(message);
        }
        // NET and USB commands all start with N
        if (message.commandRaw().startsWith("N")) {
            _netUsbList.receiveMessage(message);
        }
    }

    /** Builds the session from the device information; false when it does not parse. */
    private boolean startSession(String nri) {
        // The order matters. DeviceInfo must exist first, because the lists, UPnP, zones and
        // settingsFile() all read it.
        _deviceInfo = DeviceInfo.create(_device, nri);
        if (_deviceInfo == null) {
            return false;
        }
        _networkServices = NetworkServiceList.create(_deviceInfo);
        _tunerPresets = TunerPresetList.create(this);
        // 2016: the newest model year the app tells apart (level digits, music-server icon, INFO label)
        if (_deviceInfo.year() >= 2016) {
            // The model year picks the list class. For example, 2017 uses NetUsbList_2016, 2013
            // uses NetUsbList_2011, 2010 uses NetUsbList_2010, and 2009 or earlier uses
            // NetUsbList_2008_09.
            _netUsbList = NetUsbList_2016.create(this);
        } else if (_deviceInfo.year() >= 2011) {
            _netUsbList = NetUsbList_2011.create(this);
        } else if (_deviceInfo.year() == 2010) {
            _netUsbList = NetUsbList_2010.create(this);
        } else {
            _netUsbList = NetUsbList_2008_09.create(this);
        }
        // These are reset for each session, so values from an earlier device do not linger until
        // the CEC and NSB answers arrive.
        _cecEnable = false;
        _cecRoute = CecRoute.MAIN;
        _netStandbyEnable = false;
        // before the zones: they ask upnpEnabled()
        startUpnp();

        _zones.clear();
        for (ZoneInfo info : _deviceInfo.zones()) {
            ZoneInfo copy = ZoneInfo.create(info);
            // The MAIN zone gets a MainZone, and every other zone a plain ZoneDevice.
            _zones.put(info.zoneId(), info.zoneId() == ZoneId.MAIN
                    ? MainZone.create(_deviceInfo, copy, this) : ZoneDevice.create(_deviceInfo, copy, this));
        }
        // A device that lists no zones fails the session, just as an NRI that does not parse.
        if (_zones.isEmpty()) {
            return false;
        }
        // The first key is MAIN when present. Otherwise it is the lowest zone listed, for example
        // ZONE2 when only ZONE2 and ZONE3 exist.
        _currentZoneId = _zones.keySet().iterator().next();
        // Restoring needs _deviceInfo for the file name and both the zones and _networkServices to
        // read into, so it runs after they are built.
        restoreSettings();
        // _ready is set before the queries go out, so their answers are routed to the zones
        // instead of dropped.
        _ready = true;

        // Every zone's power query is collected first, then each zone's initial queries, with the
        // current zone flagged. Power is therefore asked for all zones before any other state.
        ArrayList<IscpCommand> cmds = new ArrayList<>();
        for (ZoneDevice zone : _zones.values()) {
            zone.addPowerQueryCommand(cmds);
        }
        for (ZoneDevice zone : _zones.values()) {
            zone.addInitialQueryCommands(cmds, zone.identifer() == _currentZoneId);
        }
        for (IscpCommand cmd : cmds) {
            sendQuery(cmd);
        }
        for (ZoneDevice zone : _zones.values()) {
            zone.requestSynchronize();
        }
        if (_deviceInfo.hasNetStandby()) {
            updateNetStandbyStatus();
        }
        if (_deviceInfo.cecTvControl() || _deviceInfo.cecBdControl()) {
            updateCecStatus();
        }
        _tunerPresets.startQuery();
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Sending
    //
    public void send(IscpCommand cmd, String parameter) {
        // Every send method does nothing when there is no link.
        if (_io != null) {
            _io.send(cmd, parameter);
        }
    }

    public void sendQuery(IscpCommand cmd) {
        if (_io != null) {
            _io.sendQuery(cmd);
        }
    }

    public void sendWithOverlapId(IscpCommand overlapId, IscpCommand cmd, String parameter) {
        if (_io != null) {
            _io.sendWithOverlapId(overlapId, cmd, parameter);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Device and zones
    //
    public DeviceInfo deviceInfo() {
        return _deviceInfo;
    }

    /** The name the user gave the device, else the one it gives itself, else its model name. */
    public String displayName() {
        // An empty or missing device name falls back to the model name. If both are missing, the
        // result is "" and never null.
        String name = _device != null ? _device.displayName() : null;
        if (name == null || name.length() == 0) {
            name = _deviceInfo != null ? _deviceInfo.modelName() : null;
        }
        return name != null ? name : "";
    }

    public Map<ZoneId, ZoneDevice> zones() {
        return _zones;
    }

    public int zoneCount() {
        return _zones.size();
    }

    public ZoneDevice zoneOf(ZoneId zoneId) {
        return _zones.get(zoneId);
    }

    public ZoneId currentZoneId() {
        return _currentZoneId;
    }

    public ZoneDevice currentZone() {
        return _zones.get(_currentZoneId);
    }

    public void setCurrentZoneId(ZoneId zoneId) {
        // The current zone and zones the device lacks are ignored, so ZONE is posted only on a
        // real switch, and current is true for the new zone.
        if (zoneId != _currentZoneId && _zones.containsKey(zoneId)) {
            _currentZoneId = zoneId;
            postStateChange(ChangedState.ZONE, zoneId);
        }
    }

    public NetworkServiceList networkServices() {
        return _networkServices;
    }

    public NetUsbList netUsbList() {
        return _netUsbList;
    }

    public TunerPresetList tunerPresets() {
        return _tunerPresets;
    }

    /** The device's range for the band; a band it does not describe takes any frequency. */
    public TunerRange tuningRangeOf(TunerBand band) {
        // This needs a started session. _deviceInfo is null until the first NRI parses, and
        // calling it before then throws NullPointerException.
        TunerInfo info = _deviceInfo.tunerInfoOf(band);
        return info != null ? info.range() : ANY_RANGE;
    }

    public int amTunerStep() {
        TunerInfo info = _deviceInfo.tunerInfoOf(TunerBand.AM);
        // Returns 0 when the device gives no AM tuner information. fmTunerStep does the same for
        // FM.
        return info != null ? info.step() : 0;
    }

    public int fmTunerStep() {
        TunerInfo info = _deviceInfo.tunerInfoOf(TunerBand.FM);
        return info != null ? info.step() : 0;
    }

    /** The phone's own playback on the receiver ends when the current zone goes off. */
    public void zonePowerWillTurnOff(ZoneId zoneId) {
        stopThisDevicePlayback(zoneId);
    }

    /** ... and when the current zone leaves the input it plays on. */
    public void selectorWillChangeTo(ZoneId zoneId, SelectorId selectorId) {
        // MUSIC_SERVER and NETWORK keep this device's playback going. Any other input, for example
        // TV, stops it.
        if (selectorId != SelectorId.MUSIC_SERVER && selectorId != SelectorId.NETWORK) {
            stopThisDevicePlayback(zoneId);
        }
    }

    private void stopThisDevicePlayback(ZoneId zoneId) {
        // Other zones, a missing player, or any service other than THIS_DEVICE leave the player
        // running.
        if (zoneId == _currentZoneId && _upnpPlayer != null
                && _netUsbList.currentServiceId() == NetworkServiceId.THIS_DEVICE) {
            _upnpPlayer.stop();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // CEC and network standby
    //
    public boolean cecEnable() {
        return _cecEnable;
    }

    public CecRoute cecRoute() {
        return _cecRoute;
    }

    public void setCecEnable(boolean enable) {
        // This only sends the command. _cecEnable changes when the receiver's CEC answer reaches
        // parseCec.
        send(IscpCommand.CEC, IscpParameter.strBool(enable));
    }

    public void updateCecStatus() {
        sendQuery(IscpCommand.CEC);
    }

    /** "00" off, "01" on to the main zone's TV, "02" on to zone 2's. */
    private void parseCec(String parameter) {
        // "02" gives enable true with route ZONE2, "01" gives true with MAIN, and "00" gives false
        // with MAIN. Any other text, such as "N/A", returns before any state changes.
        boolean enable = parameter.equals("01") || parameter.equals("02");
        CecRoute route = parameter.equals("02") ? CecRoute.ZONE2 : CecRoute.MAIN;
        if (!enable && !parameter.equals("00")) {
            return;
        }
        // Each field posts its own change, and only when its value differs.
        if (enable != _cecEnable) {
            _cecEnable = enable;
            postStateChange(ChangedState.CEC_ENABLE);
        }
        if (route != _cecRoute) {
            _cecRoute = route;
            postStateChange(ChangedState.CEC_ROUTE);
        }
    }

    public boolean netStandbyEnable() {
        return _netStandbyEnable;
    }

    public void setNetStandbyEnable(boolean enable) {
        // As with setCecEnable, _netStandbyEnable waits for the receiver's NSB answer.
        send(IscpCommand.NSB, enable ? "ON" : "OFF");
    }

    public void updateNetStandbyStatus() {
        sendQuery(IscpCommand.NSB);
    }

    private void parseNetStandby(String parameter) {
        // Other text is ignored. Unlike parseCec, this posts NET_STANDBY even when the value is
        // unchanged.
        if (parameter.equals("ON") || parameter.equals("OFF")) {
            _netStandbyEnable = parameter.equals("ON");
            postStateChange(ChangedState.NET_STANDBY);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // UPnP renderer: the receiver's own, found at its address; the demo's plays nothing.
    //
    public boolean upnpEnabled() {
        // Returns true while discovery runs or a player exists. The demo has a player but no
        // discovery.
        return _upnpDiscovery != null || _upnpPlayer != null;
    }

    public boolean upnpRendererConnected() {
        return _upnpPlayer != null;
    }

    public UpnpPlayer upnpPlayer() {
        return _upnpPlayer;
    }

    private void startUpnp() {
        _upnpRenderer = null;
        _upnpPlayer = null;
        // The demo device gets a player at once, backed by DemoUpnpControl, with no discovery, so
        // rendererFound never runs for it.
        if (DemoIscpDeviceInfo.isDemoDevice(_device)) {
            _upnpPlayer = new UpnpPlayer(new DemoUpnpControl());
            return;
        }
        // Both callbacks are reposted to the main handler, so rendererFound and rendererLost run
        // on the main looper with the rest of this class.
        final UpnpDiscovery discovery = new UpnpDiscovery(UpnpDiscovery.MEDIA_RENDERER, new UpnpDiscovery.Listener() {
            @Override
            public void deviceFound(final UpnpAdvDevice device) {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        rendererFound(device);
                    }
                });
            }

            @Override
            public void deviceLost(final UpnpAdvDevice device) {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        rendererLost(device);
                    }
                });
            }
        });
        // _upnpDiscovery is set only when start() succeeds. After an IOException it stays null,
        // and upnpEnabled() reports false.
        try {
            discovery.start();
            _upnpDiscovery = discovery;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void rendererFound(UpnpAdvDevice device) {
        // Only the first renderer whose address equals the receiver's is taken. Later ones, and
        // any arriving after endSession, are ignored.
        if (_upnpDiscovery != null && _upnpRenderer == null && device.ipAddress().equals(_device.ipAddress())) {
            _upnpRenderer = device;
            _upnpPlayer = new UpnpPlayer(new UpnpControl(device));
            postStateChange(ChangedState.UPNP_RENDERER_DISCOVERED);
        }
    }

    private void rendererLost(UpnpAdvDevice device) {
        // The comparison is by reference, so only the exact UpnpAdvDevice object taken in
        // rendererFound counts as lost.
        if (_upnpDiscovery != null && device == _upnpRenderer) {
            _upnpPlayer.stop();
            _upnpPlayer = null;
            _upnpRenderer = null;
            postStateChange(ChangedState.UPNP_RENDERER_LOST);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Observers
    //
    public void addStateChangeObserver(StateChangeObserver observer) {
        _observers.add(observer);
    }

    public void removeStateChangeObserver(StateChangeObserver observer) {
        _observers.remove(observer);
    }

    /** A change of the whole device, told as one of the current zone. */
    public void postStateChange(ChangedState state) {
        postStateChange(state, _currentZoneId);
    }

    public void postStateChange(final ChangedState state, final ZoneId zone) {
        // Calls from any other thread are reposted to the main looper and delivered there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    postStateChange(state, zone);
                }
            });
            return;
        }
        // current is worked out at delivery, so each observer sees whether zone is current at that
        // moment.
        for (StateChangeObserver observer : _observers.enumerate()) {
            observer.notifyStateChanged(state, zone == _currentZoneId, zone);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Settings: zone names, selector and service order, kept per device
    //
    public void saveSettings() {
        // Nothing is saved before a session exists, because settingsFile() needs _deviceInfo.
        if (_deviceInfo == null) {
            return;
        }
        // Zones are written in EnumMap order, then the service list. restoreSettings reads them
        // back in the same order, so the two methods must change together.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(settingsFile()))) {
            for (ZoneDevice zone : _zones.values()) {
                zone.archive(out);
            }
            _networkServices.archive(out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void restoreSettings() {
        File file = settingsFile();
        if (!file.exists()) {
            return;
        }
        // The archive is read in the order saveSettings wrote it, into the zones and list just
        // built in startSession.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            for (ZoneDevice zone : _zones.values()) {
                zone.unarchive(in);
            }
            _networkServices.unarchive(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private File settingsFile() {
        // The identifier is used if present, else the model name, and String.valueOf turns a null
        // into "null". Every character other than a letter, digit, underscore, dot or hyphen
        // becomes _, so "TX NR:5" gives device_TX_NR_5.
        String id = _deviceInfo.deviceIdentifier() != null ? _deviceInfo.deviceIdentifier() : _deviceInfo.modelName();
        return new File(_context.getFilesDir(), "device_" + String.valueOf(id).replaceAll("[^\\w.-]", "_"));
    }
}
