package com.obmelio.jp.onkyoremote.view;

import static com.obmelio.jp.onkyoremote.medialib.MediaLibraryTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.RemoteApplication;
import com.obmelio.jp.onkyoremote.app.deviceinfo.SelectorId;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.iscp.IscpTest;
import com.obmelio.jp.onkyoremote.view.controlpage.DabTunerControlPage;
import com.obmelio.jp.onkyoremote.view.controlpage.HdmiPlayerControlPage;
import com.obmelio.jp.onkyoremote.view.controlpage.HdmiTvControlPage;
import com.obmelio.jp.onkyoremote.view.controlpage.PowerOffControlPage;
import com.obmelio.jp.onkyoremote.view.controlpage.RadioTunerControlPage;
import com.obmelio.jp.onkyoremote.view.controlpage.netusb.NetUsbSelectorControlPage;
import com.obmelio.jp.onkyoremote.view.controlpage.upnp.UpnpSelectorControlPage;
import com.obmelio.jp.onkyoremote.view.widget.StepSlideBar;
import com.obmelio.jp.upnp.UpnpDiscovery;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import receiver.Receiver;

/** The main screen against the receiver stand-in: sidebar, input list, volume popup, TV remote. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Receiver _receiver;
    private Iscp _iscp;
    private MainActivity _activity;

    @Before
    public void setUp() throws Exception {
        _receiver = Receiver.start(0);
        System.setProperty(UpnpDiscovery.ADDRESS_PROPERTY, "127.0.0.1:" + _receiver.ssdpPort());
        _iscp = ((RemoteApplication) RuntimeEnvironment.getApplication()).createIscp();
        _iscp.connect(IscpTest.device(_receiver.port()));
        waitFor("the main zone's input", () -> _iscp.isConnected() && _iscp.currentZone().selector() != null);
        _activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    @After
    public void tearDown() {
        _iscp.disconnect();
        _receiver.stop();
    }

    /** Runs the posted work and the animations. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Object page() {
        return _activity.getFragmentManager().findFragmentById(R.id.control_page_frame);
    }

    /** Picks row n of the input list: the inputs, then the services' header and this phone. */
    private void pick(int row) {
        _activity.findViewById(R.id.selector_button).performClick();
        SelectorListFragment list = (SelectorListFragment) _activity.getFragmentManager()
                .findFragmentById(R.id.selector_list_frame);
        list.getListView().performItemClick(null, row, 0);
    }

    private int row(SelectorId id) {
        return _iscp.currentZone().selectors().items().indexOf(_iscp.currentZone().selectors().findSelector(id));
    }

    @Test
    public void theSidebarPowersZone2On() throws Exception {
        _activity.findViewById(R.id.sidebar_button).performClick();
        assertEquals(View.VISIBLE, _activity.findViewById(R.id.sidebar_cover).getVisibility());
        ViewGroup zones = _activity.findViewById(R.id.sidebar_item_parent_frame);
        zones.getChildAt(1).findViewById(R.id.zone_power_button).performClick();
        assertTrue(_receiver.awaitReceived("ZPW01", 5000));
        waitFor("zone 2 on", () -> _iscp.zoneOf(ZoneId.ZONE2).power());
    }

    @Test
    public void anInputPickedFromTheListReachesTheReceiverAndChangesThePage() throws Exception {
        assertTrue(page() instanceof HdmiPlayerControlPage);   // BD/DVD with CEC control
        pick(row(SelectorId.TV));
        waitFor("input TV", () -> _iscp.currentZone().selectorId() == SelectorId.TV);
        assertEquals("12", _receiver.value("SLI"));
        settle();
        assertTrue(page() instanceof HdmiTvControlPage);
        assertNull("the list closed", _activity.getFragmentManager().findFragmentById(R.id.selector_list_frame));
        assertFalse(_activity.findViewById(R.id.selector_button).isSelected());
        assertEquals("TV", ((Button) _activity.findViewById(R.id.selector_button)).getText().toString());
    }

    @Test
    public void theVolumePopupsSliderSetsTheVolumeAndASecondPressClosesIt() throws Exception {
        View button = _activity.findViewById(R.id.volume_button);
        button.performClick();
        settle();
        StepSlideBar slider = _activity.findViewById(R.id.volume_slider);
        float y = slider.getHeight() / 2f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            slider.onTouchEvent(MotionEvent.obtain(0, 0, action, slider.getWidth() / 2f, y, 0));
        }
        int value = slider.getUserValue();
        assertTrue(value > 0 && value != _iscp.currentZone().volume());
        waitFor("volume from the slider", () -> _iscp.currentZone().volume() == value);
        assertEquals(String.format("%02X", value), _receiver.value("MVL"));

        button.performClick();
        settle();
        assertEquals(0, ((ViewGroup) _activity.findViewById(R.id.popup_frame)).getChildCount());
    }

    @Test
    public void theTvRemotesChannelKeySendsItsCecCommand() throws Exception {
        _activity.findViewById(R.id.remote_button).performClick();
        ViewGroup tabs = _activity.findViewById(R.id.remote_tab_frame);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (((Button) tabs.getChildAt(i)).getText().toString().equals("TV")) {
                tabs.getChildAt(i).performClick();
            }
        }
        _activity.findViewById(R.id.remote_content_frame).findViewById(R.id.ch_up_button).performClick();
        assertTrue(_receiver.awaitReceived("CTVCHUP", 5000));
    }

    @Test
    public void eachInputGetsItsPageAndAZoneOffGetsTheStandbyPage() throws Exception {
        Object[][] cases = {{SelectorId.TUNER_FM, RadioTunerControlPage.class},
                {SelectorId.TUNER_DAB, DabTunerControlPage.class}, {SelectorId.NETWORK, NetUsbSelectorControlPage.class}};
        for (Object[] c : cases) {
            pick(row((SelectorId) c[0]));
            waitFor(c[0] + " page", () -> ((Class<?>) c[1]).isInstance(page()));
        }
        pick(_iscp.currentZone().selectors().items().size() + 1);   // this phone
        waitFor("the UPnP page", () -> page() instanceof UpnpSelectorControlPage);
        _iscp.currentZone().setPower(false);
        waitFor("the standby page", () -> page() instanceof PowerOffControlPage);
    }
}
