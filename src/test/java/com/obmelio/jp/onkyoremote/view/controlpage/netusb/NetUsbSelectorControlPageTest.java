package com.obmelio.jp.onkyoremote.view.controlpage.netusb;

import static com.obmelio.jp.onkyoremote.medialib.MediaLibraryTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.RemoteApplication;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.iscp.IscpTest;
import com.obmelio.jp.onkyoremote.view.MainActivity;
import com.obmelio.jp.onkyoremote.view.SelectorListFragment;
import com.obmelio.jp.upnp.UpnpDiscovery;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import receiver.Receiver;

/** The NET page on the main screen against the receiver stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetUsbSelectorControlPageTest {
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

    /** Runs the posted work, the timers and the page slides. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Picks the row of that name in the input list. */
    public static void pickInput(Activity activity, String name) throws Exception {
        activity.findViewById(R.id.selector_button).performClick();
        ListView list = ((SelectorListFragment) activity.getFragmentManager().findFragmentById(R.id.selector_list_frame)).getListView();
        for (int row = 0; row < list.getCount(); row++) {
            TextView label = list.getAdapter().getView(row, null, list).findViewById(R.id.selector_name);
            if (label != null && label.getText().toString().equals(name)) {
                list.performItemClick(null, row, 0);
            }
        }
    }

    /** The page the control page shows; during a slide the new page is the first child. */
    public static View shown(Activity activity) {
        View page = activity.getFragmentManager().findFragmentById(R.id.control_page_frame).getView();
        return page != null ? ((ViewGroup) page).getChildAt(0) : null;
    }

    /** The texts of the views with this id in each child (none where a child has none). */
    public static ArrayList<String> titles(ViewGroup parent, int id) {
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; parent != null && i < parent.getChildCount(); i++) {
            TextView t = parent.getChildAt(i).findViewById(id);
            if (t != null) {
                titles.add(t.getText().toString());
            }
        }
        return titles;
    }

    private ListView list() {
        View page = shown(_activity);
        return page != null ? page.findViewById(R.id.content_list) : null;
    }

    private String rows() {
        return String.join(",", titles(list(), R.id.title_label));
    }

    private void tap(String row) throws Exception {
        waitFor(row, () -> titles(list(), R.id.title_label).contains(row));
        int i = titles(list(), R.id.title_label).indexOf(row);
        list().performItemClick(list().getChildAt(i), i, i);
    }

    private String text(int id) {
        TextView view = shown(_activity).findViewById(id);
        return view != null ? view.getText().toString() : "";
    }

    private static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return (Button) view;
        }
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
        pickInput(_activity, "NET");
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
        assertTrue(back.isEnabled());
        back.performClick();
        waitFor("one level back", () -> rows().equals("Harbour FM,City Jazz,Morning Talk"));
        assertEquals("RETURN", _receiver.lastReceived("NTC"));
        settle();
        _activity.findViewById(R.id.nav_playback_button).performClick();
        waitFor("the playback page again", () -> text(R.id.title_label).equals("City Jazz"));
        assertEquals("LIST", _receiver.lastReceived("NTC"));
    }

    @Test
    public void typedTextAndAPopupsAnswerReachTheReceiver() throws Exception {
        pickInput(_activity, "TuneIn");
        tap("Search");
        waitFor("the input page", () -> shown(_activity).findViewById(R.id.edit_text) != null);
        ((EditText) shown(_activity).findViewById(R.id.edit_text)).setText("jazz");
        shown(_activity).findViewById(R.id.ok_button).performClick();
        assertTrue(_receiver.awaitReceived("NKYjazz", 5000));
        waitFor("the stations found", () -> rows().equals("City Jazz"));

        _activity.findViewById(R.id.nav_back_button).performClick();
        tap("Sign In");
        View popups = _activity.findViewById(R.id.popup_frame);
        waitFor("the popup", () -> button(popups, "OK") != null);
        button(popups, "OK").performClick();
        assertTrue(_receiver.awaitReceived("POPX---<popup uri=\"/signin\"", 5000));
    }

    @Test
    public void anNcpDialogIsAPageAnsweredWithTheScreenItCameOverAndAnOverlayClosesByItself() throws Exception {
        pickInput(_activity, "TuneIn");
        waitFor("TuneIn's rows", () -> rows().equals("Local Radio,Search,Sign In"));
        _receiver.report("NCPX---<popup uri=\"/q\" type=\"custom\" title=\"Rate\"><buttongroup uri=\"/q/b\">"
                + "<button uri=\"/q/b/1\" text=\"Like\" index=\"0\"/></buttongroup></popup>");
        waitFor("the dialog page", () -> button(shown(_activity), "Like") != null);
        button(shown(_activity), "Like").performClick();
        // list screen (0), layer 1
        assertTrue(_receiver.awaitReceived("NCP0010<popup uri=\"/q\"", 5000));

        ViewGroup page = (ViewGroup) shown(_activity).getParent();
        _receiver.report("NCPX---<popup uri=\"/o\" type=\"overlay\" title=\"Note\" time=\"500\">"
                + "<label uri=\"/o/l\"><line uri=\"/o/l/1\" text=\"Saved\"/></label></popup>");
        waitFor("the overlay", () -> page.getChildCount() == 2 && titles(page, R.id.title_label).contains("Note"));
        waitFor("the overlay closed after its time", () -> page.getChildCount() == 1);
    }
}
