/*
 * Simulates a whole device for demo mode by answering ISCP messages through the demo I/O object
 * instead of real hardware. A factory loads the device description from the known-device list's
 * demo information, then builds a network part, a tuner part and one zone per zone in that
 * description. Each incoming message is first checked against a few device-wide settings and then
 * handed on to the network, the tuner and every zone. Tuner band changes are passed on to all
 * zones.
 */
package com.obmelio.jp.onkyoremote.app.demo;

import com.obmelio.jp.onkyoremote.app.KnownDeviceList;
import com.obmelio.jp.onkyoremote.app.deviceinfo.DeviceInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.TunerBand;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneInfo;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpCommand;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpMessage;

import java.util.HashMap;

public class DemoDevice {
    private IscpIoDemo _iscpIo;
    DemoNetwork _network;
    DemoTuner _tuner;
    private HashMap<ZoneId, DemoZone> _zones;

    private DeviceInfo _deviceInfo;
    private String _nri;

    /**
     * Device-wide settings set by CEC, NSB, PMB and MOT messages; all start false in the
     * constructor.
     */
    boolean _cec;
    boolean _netStandby;
    boolean _pmb;
    boolean _mot;

    public DemoDevice(IscpIoDemo iscpIo) {
        _iscpIo = iscpIo;

        _cec = false;
        _netStandby = false;
        _pmb = false;
        _mot = false;
    }

    /**
     * Returns null when no demo device information can be loaded, so callers must check the result
     * before use. Network, tuner and zones are only built once device info exists.
     */
    public static DemoDevice create(IscpIoDemo iscpIo) {
        DemoDevice instance = new DemoDevice(iscpIo);

        instance._deviceInfo = instance.loadDeviceInfo();
        if (instance._deviceInfo == null) {
            instance = null;
        } else {
            instance._network = DemoNetwork.create(instance);
            instance._tuner = DemoTuner.create(instance);

            instance._zones = new HashMap<com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId, DemoZone>();
            for (ZoneInfo zoneInfo : instance._deviceInfo.zones()) {
                DemoZone zone = new DemoZone(instance,
                        com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneInfo.create(zoneInfo));
                instance._zones.put(zoneInfo.zoneId(), zone);
            }
        }

        return instance;
    }

    /**
     * Sets both _nri and _deviceInfo as side effects; _deviceInfo stays null when the known-device
     * list yields no NRI string.
     */
    private DeviceInfo loadDeviceInfo() {
        _deviceInfo = null;

        KnownDeviceList deviceList = KnownDeviceList.getSharedInstance();
        _nri = deviceList.loadDemoDeviceInformation();
        if (_nri != null) {
            _deviceInfo = DeviceInfo.create(_iscpIo.device(), _nri);
        }

        return _deviceInfo;
    }

    public DeviceInfo deviceInfo() {
        return _deviceInfo;
    }

    public DemoNetwork network() {
        return _network;
    }

    public DemoTuner tuner() {
        return _tuner;
    }

    public void tunerBandChanged(TunerBand band) {
        for (DemoZone zone : _zones.values()) {
            zone.tunerBandChanged(band);
        }
    }

    /**
     * A message is forwarded to the network, the tuner and all zones even when the switch already
     * handled it, so every part sees every command.
     */
    protected void processMessage(IscpMessage message) {
        switch (message.command()) {
            case NRI:
                if (message.isQuery()) {
                    // Only queries get the stored NRI string back; a non-query NRI message gets no
                    // reply here.
                    _iscpIo.reply(IscpCommand.NRI, _nri);
                }
                break;

            case CEC:
                _cec = processBoolMessage(message, _cec);
                break;

            case NSB:
                _netStandby = processOnOffMessage(message, _netStandby);
                break;

            case PMB:
                _pmb = processBoolMessage(message, _pmb);
                break;

            case MOT:
                _mot = processBoolMessage(message, _mot);
                break;

            default:
                break;
        }

        _network.processMessage(message);
        _tuner.processMessage(message);

        for (DemoZone zone : _zones.values()) {
            zone.processMessage(message);
        }
    }

    private boolean processBoolMessage(IscpMessage message, boolean value) {
        return processBoolMessage(message, "01", "00", value);
    }

    private boolean processOnOffMessage(IscpMessage message, boolean value) {
        return processBoolMessage(message, "ON", "OFF", value);
    }

    /**
     * A set message whose parameter equals neither string leaves the value unchanged, but a reply
     * with the current value is still sent. Example: value false, parameter "01" gives true and
     * replies "01"; parameter "05" keeps false and replies "00".
     */
    private boolean processBoolMessage(IscpMessage message, String trueStr, String falseStr, boolean value) {
        if (!message.isQuery()) {
            if (message.parameter().toString().equals(trueStr)) {
                value = true;
            } else if (message.parameter().toString().equals(falseStr)) {
                value = false;
            }
        }

        _iscpIo.reply(message.command(), (value == true) ? trueStr : falseStr);

        return value;
    }

    /**
     * Skips the reply when no I/O object was given, rather than failing.
     */
    public void reply(IscpCommand cmd, String parameter) {
        if (_iscpIo != null) {
            _iscpIo.reply(cmd, parameter);
        }
    }
}
