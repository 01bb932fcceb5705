package com.obmelio.jp.onkyoremote.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.OnStandIn;
import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.deviceinfo.SelectorId;
import com.obmelio.jp.onkyoremote.view.controlpage.DabTunerControlPage;
import com.obmelio.jp.onkyoremote.view.controlpage.HdmiPlayerControlPage;
import com.obmelio.jp.onkyoremote.view.controlpage.RadioTunerControlPage;
import com.obmelio.jp.onkyoremote.view.controlpage.RiCdPlayerControlPage;
import com.obmelio.jp.onkyoremote.view.widget.StepSlideBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The control pages and their popups on the main screen, against the receiver stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ControlPagesTest extends OnStandIn {
    @Before
    public void setUp() throws Exception {
        connect();
        openMainScreen();
    }

    /**
     * Throws if the id is missing or is not a TextView.
     */
    private String label(int id) {
        return ((TextView) _activity.findViewById(id)).getText().toString();
    }

    /**
     * Settling after each click lets the views that the click opens or closes appear before the
     * next lookup.
     */
    private void click(int id) {
        _activity.findViewById(id).performClick();
        settle();
    }

    /** Picks the input from the input list, as the user does. */
    private void pick(SelectorId id) throws Exception {
        // Looks up the input's name in the current zone's selector list and picks it by name
        // through the input list. The wait then holds until the model reports that input.
        pickInput(_iscp.currentZone().selectors().findSelector(id).name());
        waitFor("input " + id, () -> _iscp.currentZone().selectorId() == id);
        settle();
    }

    /** Waits, running the app's main thread, until the receiver got this line. */
    private void received(String line) throws Exception {
        // Compares whole lines as the receiver logged them, so a line that only starts with this
        // text does not count.
        waitFor(line, () -> _receiver.received().contains(line));
    }

    @Test
    public void theFmPageTunesUpAndStoresTheStationInPreset3() throws Exception {
        pick(SelectorId.TUNER_FM);
        assertTrue(page() instanceof RadioTunerControlPage);
        waitFor("87.50", () -> label(R.id.freq_label).equals("87.50"));
        click(R.id.tuning_up_button);
        // The PRS report that follows the new frequency settles the next preset assignment.
        waitFor("87.55 on no preset", () -> label(R.id.freq_label).equals("87.55")
                && label(R.id.preset_name_label).equals(_activity.getString(R.string.ctrlTunerNoPreset)));

        click(R.id.memory_button);
        GridView numbers = _activity.findViewById(R.id.number_grid);
        // The memory popup offers 12 preset numbers.
        assertEquals(12, numbers.getCount());
        // Position 2 is the third cell, preset 3, which goes out as PRM03.
        numbers.performItemClick(null, 2, 0);
        received("PRM03");
        waitFor("preset 3 shown", () -> label(R.id.preset_name_label).equals(" 3"));
        // Presets are indexed from 0 and hold kHz: preset 3 is at index 2, and 87.55 MHz reads
        // 87550.
        assertEquals(87550, _iscp.tunerPresets().presetAt(2).frequency());
    }

    @Test
    public void directTuningTurnsTheTypedDigitsIntoTheBandsFrequency() throws Exception {
        pick(SelectorId.TUNER_FM);
        type(R.id.num_9_button, R.id.num_8_button, R.id.num_1_button, R.id.num_0_button);
        // The digits 9, 8, 1, 0 go out as TUN09810, a five-digit value padded with a leading zero,
        // and are shown as 98.10.
        received("TUN09810");
        waitFor("98.10 shown", () -> label(R.id.freq_label).equals("98.10"));
        // The keypad's value_label is no longer found, so the keypad popup has closed.
        assertEquals("the keypad closed", null, _activity.findViewById(R.id.value_label));

        // AM is typed in kHz; the fourth digit completes the entry without OK.
        pick(SelectorId.TUNER_AM);
        // The digits 1, 0, 0, 0 go out as TUN01000 and are shown as the plain kHz value 1000.
        type(R.id.num_1_button, R.id.num_0_button, R.id.num_0_button, R.id.num_0_button);
        received("TUN01000");
        waitFor("1000 shown", () -> label(R.id.freq_label).equals("1000"));
    }

    /**
     * Opens the direct-tuning keypad, then presses each key in order, settling after each one.
     */
    private void type(int... keys) {
        click(R.id.direct_tuning_button);
        for (int key : keys) {
            click(key);
        }
    }

    @Test
    public void theAudioSettingsMoveTrebleAndAListeningModeButtonChangesTheMode() throws Exception {
        click(R.id.audio_button);
        StepSlideBar treble = _activity.findViewById(R.id.treble_seekbar);
        // Dragging to width - 1 keeps the touch inside the bar at its far right, the top treble
        // step.
        drag(treble, treble.getWidth() - 1);
        // The app sends only the treble part, while the receiver's stored TFR value is checked as
        // a whole.
        received("TFRT+A");
        waitFor("treble on the receiver", () -> "B00T+A".equals(_receiver.value("TFR")));

        View popup = _activity.findViewById(R.id.listening_mode_parent);
        waitFor("the mode's name", () -> ((TextView) popup.findViewById(R.id.lm_label)).getText().toString().equals("Stereo"));
        // The first mode button sends LMDMOVIE, and the label then changes to the name the
        // receiver reports.
        popup.findViewById(R.id.lm1_button).performClick();
        received("LMDMOVIE");
        waitFor("the new mode's name", () -> ((TextView) popup.findViewById(R.id.lm_label)).getText().toString().equals("Straight Decode"));
    }

    @Test
    public void theDabPageStepsPresets() throws Exception {
        pick(SelectorId.TUNER_DAB);
        assertTrue(page() instanceof DabTunerControlPage);
        waitFor("station", () -> label(R.id.station_name_label).equals("Classic Wave") && label(R.id.preset_name_label).equals("1"));
        click(R.id.preset_up_button);
        // Preset up sends PRSUP, and the page then shows preset 2, Metro News.
        received("PRSUP");
        waitFor("preset 2", () -> label(R.id.station_name_label).equals("Metro News") && label(R.id.preset_name_label).equals("2"));
    }

    @Test
    public void theHdmiAndRiCdPlayerPagesSendTheirKeys() throws Exception {
        // The screen opens on the starting input's HDMI player page, where Next sends CDVSKIP.F.
        assertTrue(page() instanceof HdmiPlayerControlPage);
        click(R.id.next_button);
        received("CDVSKIP.F");

        pick(SelectorId.CD);
        assertTrue(page() instanceof RiCdPlayerControlPage);
        // On CD, Play sends CCDPLAY.
        click(R.id.play_button);
        received("CCDPLAY");
    }
}
