/*
 * Drives the NET input of the main screen in a Robolectric activity connected to _receiver, and
 * checks both what the pages show and the commands the receiver last got. Each test picks an
 * input, taps rows by title and waits until the shown rows or labels match, so a stalled wait
 * names the step that failed. setUp connects before the main screen opens. The button helper finds
 * a button by its text anywhere in a view tree.
 */
package com.obmelio.jp.onkyoremote.view.controlpage.netusb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.obmelio.jp.onkyoremote.OnStandIn;
import com.obmelio.jp.onkyoremote.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The NET page on the main screen against the receiver stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetUsbSelectorControlPageTest extends OnStandIn {
    @Before
    public void setUp() throws Exception {
        connect();
        openMainScreen();
    }

    /**
     * Depth-first search that checks a view before its children and returns the first Button whose
     * text equals text. It gives null when nothing matches.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return (Button) view;
        }
        // The instanceof test sits in the loop condition, so a view that is not a ViewGroup ends
        // the search with no cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button b = button(((ViewGroup) view).getChildAt(i), text);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    @Test
    public void aServiceIsBrowsedPlayedAndLeftOneLevelBack() throws Exception {
        pickInput("NET");
        waitFor("the services", () -> rows().equals("Music Server,TuneIn"));
        tap("TuneIn");
        waitFor("TuneIn's rows", () -> rows().equals("Local Radio,Search,Sign In"));
        tap("Local Radio");
        waitFor("a folder's rows", () -> rows().equals("Harbour FM,City Jazz,Morning Talk"));
        tap("City Jazz");
        waitFor("the playback page", () -> text(R.id.title_label).equals("City Jazz"));
        waitFor("its time", () -> text(R.id.time_label).equals("00:01"));
        settle();

        View back = _activity.findViewById(R.id.nav_back_button);
        // Once playback shows, the back button must be enabled.
        assertTrue(back.isEnabled());
        back.performClick();
        waitFor("one level back", () -> rows().equals("Harbour FM,City Jazz,Morning Talk"));
        // Leaving playback sends NTC with RETURN and shows the folder the song came from again,
        // one level back rather than the top.
        assertEquals("RETURN", _receiver.lastReceived("NTC"));
        settle();
        _activity.findViewById(R.id.nav_playback_button).performClick();
        waitFor("the playback page again", () -> text(R.id.title_label).equals("City Jazz"));
        // Reopening playback from the nav button leaves LIST as the last NTC command, not RETURN.
        assertEquals("LIST", _receiver.lastReceived("NTC"));
    }

    @Test
    public void typedTextAndAPopupsAnswerReachTheReceiver() throws Exception {
        pickInput("TuneIn");
        tap("Search");
        waitFor("the input page", () -> shown().findViewById(R.id.edit_text) != null);
        ((EditText) shown().findViewById(R.id.edit_text)).setText("jazz");
        shown().findViewById(R.id.ok_button).performClick();
        // The typed text reaches the receiver as NKY followed by the text. awaitReceived is given
        // 5000 to see it arrive.
        assertTrue(_receiver.awaitReceived("NKYjazz", 5000));
        waitFor("the stations found", () -> rows().equals("City Jazz"));

        _activity.findViewById(R.id.nav_back_button).performClick();
        tap("Sign In");
        // Popups are searched in the activity's popup_frame, not in shown(). The lookup runs again
        // on each check because the OK button appears later.
        View popups = _activity.findViewById(R.id.popup_frame);
        waitFor("the popup", () -> button(popups, "OK") != null);
        button(popups, "OK").performClick();
        // Only the start of the POP reply is matched: X--- and then the popup's uri /signin.
        assertTrue(_receiver.awaitReceived("POPX---<popup uri=\"/signin\"", 5000));
    }

    @Test
    public void anNcpDialogIsAPageAnsweredWithTheScreenItCameOverAndAnOverlayClosesByItself() throws Exception {
        pickInput("TuneIn");
        waitFor("TuneIn's rows", () -> rows().equals("Local Radio,Search,Sign In"));
        // A custom popup with a single button arrives from the receiver unasked, while the TuneIn
        // rows show.
        _receiver.report("NCPX---<popup uri=\"/q\" type=\"custom\" title=\"Rate\"><buttongroup uri=\"/q/b\">"
                + "<button uri=\"/q/b/1\" text=\"Like\" index=\"0\"/></buttongroup></popup>");
        waitFor("the dialog page", () -> button(shown(), "Like") != null);
        button(shown(), "Like").performClick();
        // list screen (0), layer 1
        assertTrue(_receiver.awaitReceived("NCP0010<popup uri=\"/q\"", 5000));

        // The dialog's parent is kept before the overlay arrives, so both waits count children of
        // the same container: 2 while the overlay shows, then 1.
        ViewGroup page = (ViewGroup) shown().getParent();
        _receiver.report("NCPX---<popup uri=\"/o\" type=\"overlay\" title=\"Note\" time=\"500\">"
                + "<label uri=\"/o/l\"><line uri=\"/o/l/1\" text=\"Saved\"/></label></popup>");
        waitFor("the overlay", () -> page.getChildCount() == 2 && titles(page, R.id.title_label).contains("Note"));
        // time=500 on the overlay closes it with no tap.
        waitFor("the overlay closed after its time", () -> page.getChildCount() == 1);
    }
}
