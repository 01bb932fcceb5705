package com.obmelio.jp.onkyoremote.app.iscp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obmelio.jp.onkyoremote.OnStandIn;
import com.obmelio.jp.onkyoremote.app.ZoneDevice;
import com.obmelio.jp.onkyoremote.app.demo.DemoIscpDeviceInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceId;
import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.SelectorId;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbDirectory;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbList;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbList_2011;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbPopupNew;
import com.obmelio.jp.onkyoremote.app.tuner.Tuner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's session against the receiver stand-in, all on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class IscpTest extends OnStandIn {
    private final List<String> _events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // Registered before any connect, so "connected" is the first event recorded.
        _iscp.setConnectionListener(new Iscp.ConnectionListener() {
            public void iscpConnected(Iscp iscp) {
                _events.add("connected");
            }

            public void iscpConnectionFailed(Iscp iscp) {
                _events.add("failed");
            }

            public void iscpDisconnected(Iscp iscp) {
                _events.add("disconnected");
            }
        });
        // current is the state's new value and zone is the zone it is reported for, as in "POWER
        // true MAIN".
        _iscp.addStateChangeObserver((state, current, zone) -> _events.add(state + " " + current + " " + zone));
    }

    @Override
    protected void connect(IscpDeviceInfo device) throws Exception {
        super.connect(device);
        // Every connect through this override checks that the session opened before anything else
        // was recorded.
        assertEquals("connected", _events.get(0));
    }

    @Test
    public void switchesTheMainZoneOnAndSetsVolumeAndInput() throws Exception {
        // Turns the receiver off first, so that setPower(true) is a real change and its POWER
        // event can be seen.
        _receiver.apply("PWR00");
        connect();
        ZoneDevice zone = _iscp.currentZone();
        assertEquals(ZoneId.MAIN, zone.identifer());
        assertEquals("STANDIN-AV14", _iscp.displayName());

        zone.setPower(true);
        waitFor("power on", zone::power);
        // The receiver stores power on as "01".
        assertEquals("01", _receiver.value("PWR"));
        assertTrue(_events.contains("POWER true MAIN"));

        zone.setVolume(30);
        waitFor("volume 30", () -> zone.volume() == 30);
        // Volume 30 is sent as hex, since 30 = 0x1E.
        assertEquals("1E", _receiver.value("MVL"));
        _receiver.apply("MVL28");
        // A volume set on the receiver itself, 0x28, reads back as 40.
        waitFor("volume from the panel", () -> zone.volume() == 40);

        zone.setSelector(zone.selectors().findSelector(SelectorId.CD));
        waitFor("input CD", () -> zone.selectorId() == SelectorId.CD);
        // CD reaches the receiver as input code 23.
        assertEquals("23", _receiver.value("SLI"));

        // an input the app does not know, chosen on the receiver's panel
        _receiver.report("SLI0A");
        // An unknown input code leaves selector() null and maps selectorId to UNKNOWN instead of
        // failing.
        waitFor("an unknown input", () -> zone.selector() == null);
        assertEquals(SelectorId.UNKNOWN, zone.selectorId());
        // reported again while a network service's input is asked for: that request is dropped
        synchronized (_receiver) {
            zone.selectNetworkService(_iscp.networkServices().findService(NetworkServiceId.TUNEIN));
            _receiver.report("SLI0A");
        }
        waitFor("the asked input", () -> zone.selectorId() == SelectorId.NETWORK);
    }

    @Test
    public void findsTheReceiversRenderer() throws Exception {
        connect();
        // Whether UPnP is used is known as soon as connect returns, but the renderer itself is
        // found later.
        assertTrue(_iscp.upnpEnabled());
        waitFor("renderer", () -> _iscp.upnpRendererConnected());
        assertTrue(_events.contains("UPNP_RENDERER_DISCOVERED true MAIN"));
    }

    @Test
    public void deviceWideStateIsToldAsTheCurrentZones() throws Exception {
        connect();
        // Both settings start enabled on this receiver.
        waitFor("CEC and NSB", () -> _iscp.cecEnable() && _iscp.netStandbyEnable());
        _receiver.apply("CEC00");
        waitFor("CEC off", () -> !_iscp.cecEnable());
        // CEC and net standby belong to the whole device, yet their events name MAIN, the current
        // zone.
        assertTrue(_events.contains("CEC_ENABLE true MAIN"));
        _iscp.setNetStandbyEnable(false);
        waitFor("NSB off", () -> !_iscp.netStandbyEnable());
        // Turning net standby off is sent as "OFF", unlike the two-digit on/off of power.
        assertEquals("OFF", _receiver.value("NSB"));
        assertTrue(_events.contains("NET_STANDBY true MAIN"));
    }

    @Test
    public void theYearsNetListFollowsTheChosenService() throws Exception {
        connect();
        NetUsbList list = _iscp.netUsbList();
        // This receiver gets the NetUsbList_2011 implementation.
        assertTrue(list instanceof NetUsbList_2011);
        list.addObserver(new NetUsbList.NetUsbListObserver() {
            public void netUsbServiceError(String sid, String serviceError) {
            }

            public void netUsbServiceChanged(NetworkServiceInfo oldService, NetworkServiceInfo newService) {
                _events.add("service " + oldService.serviceId() + " to " + newService.serviceId());
            }

            public void usbDeviceChanged(NetUsbList.UsbDeviceType deviceType) {
            }

            public void netUsbTimeout(NetUsbDirectory directory) {
            }

            public void netUsbUiChanged(NetUsbList.UiType uiType, NetUsbList.Dir dir) {
                _events.add("ui " + uiType + " " + dir);
            }

            public void netUsbShowOverlayPopup(NetUsbPopupNew popup) {
            }
        });
        _iscp.currentZone().selectNetworkService(_iscp.networkServices().findService(NetworkServiceId.TUNEIN));
        waitFor("TuneIn", () -> list.currentServiceId() == NetworkServiceId.TUNEIN);
        // Choosing the service also switches the input to 2B.
        assertEquals("2B", _receiver.value("SLI"));
        // The list starts on NET_TOP and reports the move to TUNEIN.
        assertTrue(_events.contains("service NET_TOP to TUNEIN"));

        // Opening an item goes one level down and returnLevel goes one level up; each is reported
        // as a UI change with its direction.
        list.selectItemAt(0);   // Local Radio
        waitFor("one level down", () -> _events.contains("ui LIST DOWN"));
        list.returnLevel();
        waitFor("back up", () -> _events.contains("ui LIST UP"));
    }

    @Test
    public void settingsSavedForTheDeviceComeBackOnTheNextConnect() throws Exception {
        connect();
        // Moves the service at index 1 to the front, which puts TUNEIN first.
        _iscp.networkServices().moveServiceAtIndex(1, 0);
        assertEquals(NetworkServiceId.TUNEIN, _iscp.networkServices().serviceAtIndex(0).serviceId());
        // Saved before the disconnect, so the next session for the same device loads the order
        // back.
        _iscp.saveSettings();
        _iscp.disconnect();

        // Emptied so that the connect override's check of the first event sees the new session's
        // "connected".
        _events.clear();
        connect();
        assertEquals(NetworkServiceId.TUNEIN, _iscp.networkServices().serviceAtIndex(0).serviceId());
    }

    @Test
    public void demoModeRunsWithoutAReceiver() throws Exception {
        // DemoIscpDeviceInfo runs the session with no receiver behind it, and its renderer is
        // connected as soon as connect returns.
        connect(new DemoIscpDeviceInfo());
        assertTrue(_iscp.upnpRendererConnected());
        ZoneDevice zone = _iscp.currentZone();
        zone.setPower(true);
        waitFor("power on", zone::power);
        zone.setVolume(12);
        waitFor("volume 12", () -> zone.volume() == 12);

        zone.setSelector(zone.selectors().findSelector(SelectorId.TUNER_FM));
        waitFor("FM", () -> zone.selectorId() == SelectorId.TUNER_FM);
        Tuner tuner = zone.tuner();
        tuner.upTune();
        // One step up lands on 87.7.
        waitFor("tuned up", () -> tuner.frequencyString().equals("87.7"));
        tuner.presetAssignTo(12);
        waitFor("preset 12 stored", () -> tuner.presetId() == 12);
        tuner.upTune();
        // Tuning away from a stored preset sets the preset id back to 0.
        waitFor("off the preset", () -> tuner.presetId() == 0);
        tuner.presetSelect(12);
        waitFor("preset 12", () -> tuner.presetId() == 12 && tuner.frequencyString().equals("87.7"));
        // The text 87.7 corresponds to the number 87700, a factor of 1000.
        assertEquals(87700, tuner.currentPreset().frequency());

        zone.selectNetworkService(_iscp.networkServices().findService(NetworkServiceId.TUNEIN));
        // In demo mode, choosing a network service also fills a list with at least a first row.
        waitFor("TuneIn list", () -> _iscp.netUsbList().activeDirectory() != null
                && _iscp.netUsbList().activeDirectory().contentAt(0) != null);
    }

    @Test
    public void aReceiverGoneEndsTheSession() throws Exception {
        connect();
        _receiver.stop();
        // Stopping the receiver ends the session, and this is reported as a disconnect, not as a
        // failure.
        waitFor("disconnected", () -> _events.contains("disconnected"));
        assertFalse(_iscp.isConnected());
    }
}
