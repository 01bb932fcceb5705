package com.obmelio.jp.onkyoremote.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.obmelio.jp.onkyoremote.OnStandIn;
import com.obmelio.jp.onkyoremote.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen on a receiver whose main zone is a pre-out and whose CEC has no color keys. */
@RunWith(RobolectricTestRunner.class)
public class ReducedReceiverTest extends OnStandIn {
    @Before
    public void setUp() throws Exception {
        _receiver.describe("name=\"Main\" volmax=\"80\"", "name=\"Main\" volmax=\"0\"");
        _receiver.describe("\"Color Key(CEC)\" value=\"1\"", "\"Color Key(CEC)\" value=\"0\"");
        connect();
        openMainScreen();
    }

    @Test
    public void thePreoutVolumePopupOpensShowingTheMute() throws Exception {
        // Applies a mute at the receiver's side and waits until the model takes it.
        _receiver.apply("AMT01");
        waitFor("muted", () -> _iscp.currentZone().mute());
        _activity.findViewById(R.id.volume_button).performClick();
        settle();
        // The popup opens with the mute button already selected.
        assertTrue(_activity.findViewById(R.id.mute_button).isSelected());
    }

    @Test
    public void theTvRemoteHidesTheColorKeys() {
        _activity.findViewById(R.id.remote_button).performClick();
        remoteTab("TV");
        // INVISIBLE hides the color keys but keeps their space in the layout.
        assertEquals(View.INVISIBLE, _activity.findViewById(R.id.color_a_button).getVisibility());
    }
}
