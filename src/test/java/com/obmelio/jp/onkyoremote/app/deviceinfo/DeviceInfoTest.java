/*
 * Parses a fixed device-information XML document with DeviceInfo.create and checks the resulting
 * model: zones, the inputs of each zone, network services, tuners and presets, tone and level
 * controls, and capability flags. Throughout, entries whose value attribute is 0 are dropped, and
 * so are ids the model does not know. Each test first initializes Resources, because some checked
 * values, such as the name of the phone's own service, come from app resources. A document that
 * fails to parse, or whose status is not ok, gives null instead of a model.
 */
package com.obmelio.jp.onkyoremote.app.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obmelio.jp.onkyoremote.Resources;
import com.obmelio.jp.onkyoremote.app.iscp.IscpDeviceInfo;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    /**
     * Every list mixes entries with value 1 and value 0, and the zone attributes use 01, 02 and
     * 03, so each filter has both a kept case and a dropped case; presetlist claims 40 entries but
     * lists only two.
     */
    private static final String NRI = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<response status=\"ok\"><device id=\"TX-T1\">"
            + "<year>2016</year><model>TX-T1</model><destination>XX</destination>"
            + "<netservicelist count=\"4\">"
            + "<netservice id=\"0E\" value=\"1\" name=\"TuneIn Radio\"/>"
            + "<netservice id=\"0A\" value=\"1\" name=\"Spotify\"/>"
            + "<netservice id=\"04\" value=\"0\" name=\"Pandora\"/>"
            + "<netservice id=\"7F\" value=\"1\" name=\"Unknown\"/></netservicelist>"
            + "<zonelist count=\"3\">"
            + "<zone id=\"1\" value=\"1\" name=\"Main\" volmax=\"80\" volstep=\"0\"/>"
            + "<zone id=\"2\" value=\"1\" name=\"Zone2\" volmax=\"80\" volstep=\"1\"/>"
            + "<zone id=\"3\" value=\"0\" name=\"Zone3\" volmax=\"80\" volstep=\"1\"/></zonelist>"
            + "<selectorlist count=\"5\">"
            + "<selector id=\"10\" value=\"1\" name=\"BD/DVD\" zone=\"01\" iconid=\"1F\"/>"
            + "<selector id=\"24\" value=\"1\" name=\"FM\" zone=\"03\" iconid=\"24\"/>"
            + "<selector id=\"2B\" value=\"1\" name=\"NET\" zone=\"03\" iconid=\"2B\"/>"
            + "<selector id=\"80\" value=\"1\" name=\"Source\" zone=\"02\"/>"
            + "<selector id=\"02\" value=\"0\" name=\"GAME\" zone=\"03\" iconid=\"02\"/></selectorlist>"
            + "<presetlist count=\"40\">"
            + "<preset id=\"01\" band=\"1\" freq=\"87.5\" name=\"One\"/>"
            + "<preset id=\"02\" band=\"2\" freq=\"522\" name=\"\"/></presetlist>"
            + "<controllist count=\"7\">"
            + "<control id=\"Front\" value=\"1\" zone=\"03\" min=\"-10\" max=\"10\" step=\"2\"/>"
            + "<control id=\"Subwoofer\" value=\"1\" zone=\"01\" min=\"-10\" max=\"10\" step=\"2\"/>"
            + "<control id=\"Center Level\" value=\"1\" zone=\"01\" min=\"-12\" max=\"12\"/>"
            + "<control id=\"Subwoofer2 Level\" value=\"1\" zone=\"01\" min=\"-15\" max=\"12\"/>"
            + "<control id=\"Subwoofer Level\" value=\"0\" zone=\"01\" min=\"-15\" max=\"12\"/>"
            + "<control id=\"LMD Music\" value=\"1\"/><control id=\"LMD THX\" value=\"0\"/></controllist>"
            + "<functionlist count=\"1\"><function id=\"Network Standby\" value=\"1\"/></functionlist>"
            + "<tuners count=\"2\"><tuner band=\"FM\" min=\"87500\" max=\"108000\" step=\"50\"/>"
            + "<tuner band=\"AM\" min=\"522\" max=\"1629\" step=\"9\"/></tuners>"
            + "</device></response>";

    /**
     * A freshly built IscpDeviceInfo, passed to every create call as the device the document
     * belongs to.
     */
    private final IscpDeviceInfo _device = new IscpDeviceInfo();

    @Before
    public void setUp() {
        // Gives Resources the Robolectric application before any model is built, because the
        // resource-backed values asserted below depend on it.
        Resources.initialize(RuntimeEnvironment.getApplication());
    }

    /**
     * Reduces selectors to their ids, keeping their order, so a zone's inputs can be compared with
     * one assertEquals against a list.
     */
    private static ArrayList<SelectorId> ids(ArrayList<SelectorInfo> selectors) {
        ArrayList<SelectorId> ids = new ArrayList<>();
        for (SelectorInfo s : selectors) {
            ids.add(s.selectorId());
        }
        return ids;
    }

    @Test
    public void nriDocumentBuildsTheModelTheZonesRead() {
        DeviceInfo info = DeviceInfo.create(_device, NRI);
        assertEquals(2016, info.year());
        assertEquals("TX-T1", info.modelName());
        // The destination code XX reads as EU_or_ASIA.
        assertEquals(IscpDeviceInfo.Destination.EU_or_ASIA, info.destination());

        // zones: the absent zone 3 is left out; volstep 0 counts half steps
        assertEquals(2, info.zones().size());
        // With zone 3 gone, index 1 is ZONE2, and the order follows the document.
        assertEquals(ZoneId.ZONE2, info.zones().get(1).zoneId());
        // volmax 80 with volstep 0 gives 160, because 80 counted in half steps is 80 / 0.5 = 160.
        assertEquals(160, info.zones().get(0).maxVolume());
        // Setting a null name restores the name from the document instead of storing null.
        info.zones().get(1).setName(null);
        assertEquals("Zone2", info.zones().get(1).name());

        // inputs per zone, as editable copies
        ArrayList<SelectorInfo> main = info.makeEditableSelector(ZoneId.MAIN);
        // The zone attribute acts as a bit mask: 01 and 03 reach the main zone, so BD/DVD, FM and
        // NET come in document order, while Source (02) and the disabled GAME do not.
        assertEquals(java.util.Arrays.asList(SelectorId.DVD, SelectorId.TUNER_FM, SelectorId.NETWORK), ids(main));
        // iconid 1F becomes the key "0x1f": lower-case hex with a 0x prefix.
        assertEquals("0x1f", main.get(0).icon().key());
        // no ic_selector_0x1f: the default icon shows
        assertNotNull(main.get(0).icon().drawable());
        ArrayList<SelectorInfo> zone2 = info.makeEditableSelector(ZoneId.ZONE2);
        // Zone 2 takes the entries with 02 and 03, which are FM, NET and Source, and leaves out
        // BD/DVD (01).
        assertEquals(java.util.Arrays.asList(SelectorId.TUNER_FM, SelectorId.NETWORK, SelectorId.SOURCE), ids(zone2));
        // The editable list holds different SelectorInfo objects from those in selectors(), so
        // edits to the list do not reach the model.
        assertNotSame(info.selectors().iterator().next(), main.get(0));
        zone2.get(0).setName("Radio");
        // A null name drops the "Radio" edit and falls back to the document's FM.
        zone2.get(0).setName(null);
        assertEquals("FM", zone2.get(0).name());
        // Source has no iconid, so setting a null icon gives the key "default".
        zone2.get(2).setIcon(null);
        assertEquals("default", zone2.get(2).icon().key());

        // network services the device has and knows
        assertEquals(2, info.networkServices().size());
        // Pandora has value 0 and id 7F is not a known service, so two of the four remain, with
        // TUNEIN first as listed.
        assertEquals(NetworkServiceId.TUNEIN, info.networkServices().get(0).serviceId());
        // NET_TOP and the phone's own service are supplied by the model; netservicelist does not
        // list them.
        assertEquals(NetworkServiceId.NET_TOP, info.netTopService().serviceId());
        assertEquals("This phone", info.thisDeviceNetworkService().name());
        assertTrue(info.directNetworkServiceSelect());

        // tuners and presets
        assertEquals(108000, info.tunerInfoOf(TunerBand.FM).range().max());
        // Tuner ranges and steps are kept as given: FM max 108000 and AM step 9.
        assertEquals(9, info.tunerInfoOf(TunerBand.AM).step());
        assertTrue(info.hasValidTunerStep());
        // The count attribute, 40, is reported even though only two presets are listed.
        assertEquals(40, info.tunerPresetCount());
        assertTrue(info.hasValidTunerPresetInDeviceInfo());
        assertFalse(info.canQueryTunerPreset());
        TunerPresetInfo preset = info.tunerPresets().iterator().next();
        // The preset freq "87.5" is stored as 87500, which is 1000 times the text and in the same
        // unit as the FM range.
        assertEquals(87500, preset.frequency());
        assertEquals("One", preset.name());

        // tone and level controls by zone
        assertEquals(ToneInfo.TypeEnum.FRONT.bit() | ToneInfo.TypeEnum.SUBWOOFER.bit(),
                info.toneControlBitForZone(ZoneId.MAIN));
        // Front has zone 03 and reaches both zones, while Subwoofer (01) reaches only the main
        // zone, so zone 2 gets FRONT alone.
        assertEquals(ToneInfo.TypeEnum.FRONT.bit(), info.toneControlBitForZone(ZoneId.ZONE2));
        // Center Level and Subwoofer2 Level are enabled for zone 01, and Subwoofer Level, with
        // value 0, is left out.
        assertEquals(SpLevelInfo.TypeEnum.CENTER.bit() | SpLevelInfo.TypeEnum.SUBWOOFER2.bit(),
                info.spLevelBitForZone(ZoneId.MAIN));
        // No level control reaches zone 2, so its mask is 0.
        assertEquals(0, info.spLevelBitForZone(ZoneId.ZONE2));
        SpLevelInfo center = info.spLevelInfos().iterator().next();
        // Center's min of -12 comes back as -24 with step 0.5, because levels are held in half
        // steps: -12 / 0.5 = -24.
        assertEquals(-24, center.minVolume());
        assertEquals(0.5f, center.step(), 0f);
        // the audio settings view takes bit i for position i of all()
        for (int i = 0; i < ToneInfo.TypeEnum.all().length; i++) {
            // Adding or reordering a TypeEnum value shifts these bits and makes this check fail.
            assertEquals(1 << i, ToneInfo.TypeEnum.all()[i].bit());
        }

        // capabilities
        assertTrue(info.hasMusicListeningMode());
        // LMD Music has value 1 and LMD THX has value 0, so only the music mode counts.
        assertFalse(info.hasThxListeningMode());
        assertTrue(info.hasNetStandby());
        // Network Standby with value 1 sets hasNetStandby, but canNetStandbyEnable stays false;
        // the two flags are separate.
        assertFalse(info.canNetStandbyEnable());
    }

    @Test
    public void unreadableDocumentsGiveNull() {
        // Status "ng" is not ok, so the result is null even though the device element is well
        // formed.
        assertNull(DeviceInfo.create(_device, "<response status=\"ng\"><device id=\"A\"/></response>"));
        // The device element is never closed, so the XML fails to parse.
        assertNull(DeviceInfo.create(_device, "<response status=\"ok\"><device id=\"A\"></response>"));
        // The response has no device element at all.
        assertNull(DeviceInfo.create(_device, "<response status=\"ok\"/>"));
    }
}
