package com.obmelio.jp.onkyoremote.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obmelio.jp.onkyoremote.OnStandIn;
import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.deviceinfo.SelectorId;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId;
import com.obmelio.jp.onkyoremote.view.controlpage.HdmiPlayerControlPage;
import com.obmelio.jp.onkyoremote.view.controlpage.HdmiTvControlPage;
import com.obmelio.jp.onkyoremote.view.controlpage.PowerOffControlPage;
import com.obmelio.jp.onkyoremote.view.widget.StepSlideBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The main screen against the receiver stand-in: sidebar, input list, volume popup, TV remote. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends OnStandIn {
    /**
     * Returned by openMainScreen. Only aZoneSwitchedOffGetsTheStandbyPage uses it, to pause and
     * resume the screen.
     */
    private ActivityController<MainActivity> _main;

    @Before
    public void setUp() throws Exception {
        connect();
        _main = openMainScreen();
    }

    @Test
    public void theSidebarPowersZone2On() throws Exception {
        _activity.findViewById(R.id.sidebar_button).performClick();
        // The cover shows straight from the click, without a settle.
        assertEquals(View.VISIBLE, _activity.findViewById(R.id.sidebar_cover).getVisibility());
        ViewGroup zones = _activity.findViewById(R.id.sidebar_item_parent_frame);
        // Row 1 of the sidebar is zone 2, as the selection checks in the next test show.
        zones.getChildAt(1).findViewById(R.id.zone_power_button).performClick();
        // Waits up to 5000 ms for ZPW01 at the receiver; the model is checked after that.
        assertTrue(_receiver.awaitReceived("ZPW01", 5000));
        waitFor("zone 2 on", () -> _iscp.zoneOf(ZoneId.ZONE2).power());
    }

    @Test
    public void aZonePickedInTheSidebarGetsItsPageAndIsTheOneHighlightedNextTime() throws Exception {
        View sidebarButton = _activity.findViewById(R.id.sidebar_button);
        sidebarButton.performClick();
        settle();
        ViewGroup zones = _activity.findViewById(R.id.sidebar_item_parent_frame);
        View zone2 = zones.getChildAt(1).findViewById(R.id.zone_name_frame);
        // The zone is picked by a down and an up touch at (1, 1) inside the name frame.
        // MotionEvent.obtain takes the down time, event time, action, x, y and meta state.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            zone2.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        }
        // The current zone changes as soon as the touch is handled, before any settle.
        assertEquals(ZoneId.ZONE2, _iscp.currentZoneId());
        settle();
        assertTrue(page() instanceof PowerOffControlPage);   // zone 2 is off
        sidebarButton.performClick();
        // Reopened, the sidebar highlights zone 2 and not the main zone's row.
        assertTrue(zones.getChildAt(1).isSelected());
        assertFalse(zones.getChildAt(0).isSelected());
    }

    @Test
    public void anInputPickedFromTheListReachesTheReceiverAndChangesThePage() throws Exception {
        assertTrue(page() instanceof HdmiPlayerControlPage);   // BD/DVD with CEC control
        pickInput("TV");
        waitFor("input TV", () -> _iscp.currentZone().selectorId() == SelectorId.TV);
        // After the TV pick, the receiver holds SLI as "12".
        assertEquals("12", _receiver.value("SLI"));
        settle();
        assertTrue(page() instanceof HdmiTvControlPage);
        // Picking an input removes the list fragment, unselects the button and sets its text to
        // the input's name.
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
        // Dragging to the middle must give a nonzero value that differs from the current volume,
        // or the wait below would pass without a change.
        drag(slider, slider.getWidth() / 2f);
        int value = slider.getUserValue();
        assertTrue(value > 0 && value != _iscp.currentZone().volume());
        waitFor("volume from the slider", () -> _iscp.currentZone().volume() == value);
        // The receiver's MVL value is the slider value as two uppercase hex digits: 40 gives "28".
        assertEquals(String.format("%02X", value), _receiver.value("MVL"));

        // A second press on the same button closes the popup and leaves popup_frame with no
        // children.
        button.performClick();
        settle();
        assertEquals(0, ((ViewGroup) _activity.findViewById(R.id.popup_frame)).getChildCount());
    }

    @Test
    public void theRemotesQuickKeyAndTvChannelKeySendTheirCommands() throws Exception {
        _activity.findViewById(R.id.remote_button).performClick();
        // the receiver's own keys come first; this model offers the quick setup key
        _activity.findViewById(R.id.remote_content_frame).findViewById(R.id.quick_button).performClick();
        // Each key is checked at the receiver with a 5000 ms wait.
        assertTrue(_receiver.awaitReceived("OSDQUICK", 5000));
        // Switches the remote to its TV tab; the channel and color keys are looked up inside that
        // content frame.
        remoteTab("TV");
        _activity.findViewById(R.id.remote_content_frame).findViewById(R.id.ch_up_button).performClick();
        assertTrue(_receiver.awaitReceived("CTVCHUP", 5000));
        // in the European order the first color key is red, whose key is B
        _activity.findViewById(R.id.remote_content_frame).findViewById(R.id.color_a_button).performClick();
        assertTrue(_receiver.awaitReceived("CTVB", 5000));
    }

    @Test
    public void aZoneSwitchedOffGetsTheStandbyPage() throws Exception {
        // Power is switched off through the model alone, and the page follows without a tap.
        _iscp.currentZone().setPower(false);
        waitFor("the standby page", () -> page() instanceof PowerOffControlPage);
        settle();
        // power on tapped, then the screen left and opened again before the receiver answers
        synchronized (_receiver) {
            // All three steps run while this test holds _receiver's lock. After the resume, the
            // power-on button must be enabled and unselected, so the tap's pending state does not
            // carry into the reopened screen.
            _activity.findViewById(R.id.power_on_button).performClick();
            _main.pause().resume();
            View on = _activity.findViewById(R.id.power_on_button);
            assertTrue(on.isEnabled());
            assertFalse(on.isSelected());
        }
    }
}
