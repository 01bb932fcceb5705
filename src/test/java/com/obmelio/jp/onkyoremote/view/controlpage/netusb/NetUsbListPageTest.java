package com.obmelio.jp.onkyoremote.view.controlpage.netusb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.obmelio.jp.onkyoremote.OnStandIn;
import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbContent;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The NET page on a 2016 receiver, whose lists come in blocks (NLA); each list shows its title first. */
@RunWith(RobolectricTestRunner.class)
public class NetUsbListPageTest extends OnStandIn {
    @Before
    public void setUp() throws Exception {
        _receiver.describe("<year>2014</year>", "<year>2016</year>");
        connect();
        openMainScreen();
    }

    @Test
    public void aServiceIsBrowsedPlayedAndLeftOneLevelBack() throws Exception {
        pickInput("NET");
        waitFor("the services", () -> rows().equals("Network,Music Server,TuneIn"));
        tap("TuneIn");
        // The last NLA line is then matched as L, four hex digits of sequence, 01 for the layer,
        // 0000 for the start and 0003 for the count.
        waitFor("TuneIn's rows", () -> rows().equals("TuneIn,Local Radio,Search,Sign In"));
        // sequence number, layer 1, from 0, 3 rows
        assertTrue(_receiver.lastReceived("NLA").matches("L[0-9A-F]{4}0100000003"));
        tap("Local Radio");
        waitFor("a folder's rows", () -> rows().equals("Local Radio,Harbour FM,City Jazz,Morning Talk"));
        tap("City Jazz");
        waitFor("the playback page", () -> text(R.id.title_label).equals("City Jazz"));
        assertEquals("I00002", _receiver.lastReceived("NLS"));
        settle();

        // Back from the playback page returns to the folder's list, and back again returns to
        // TuneIn's top.
        _activity.findViewById(R.id.nav_back_button).performClick();
        waitFor("one level back", () -> rows().equals("Local Radio,Harbour FM,City Jazz,Morning Talk"));
        settle();
        _activity.findViewById(R.id.nav_back_button).performClick();
        waitFor("the service's top", () -> rows().equals("TuneIn,Local Radio,Search,Sign In"));
    }

    @Test
    public void aLongListFillsByBlocksAndTheSearchBarFiltersIt() throws Exception {
        pickInput("Music Server");
        tap("Home Media Server");
        tap("All Songs");
        // The first two NLAL lines belong to the two lists opened before All Songs. substring(8)
        // drops "NLAL" and the four-digit sequence, which leaves the layer, start and count in
        // hex: starts 0x00, 0x14 and 0x28 are 0, 20 and 40, and counts 0x14, 0x14 and 0x05 make 20
        // + 20 + 5 = 45 rows.
        waitFor("the search bar, once every block is in", () -> search() != null && search().isEnabled());
        // 45 rows at layer 3 in blocks of 20 from 0, 20 and 40
        assertEquals("0300000014,0300140014,0300280005", _receiver.received().stream().filter(line -> line.startsWith("NLAL"))
                .skip(2).map(line -> line.substring(8)).collect(Collectors.joining(",")));

        // The filter ignores case: "song 4" keeps Song 4 and Song 40 to 45, seven rows.
        search().setText("song 4");
        // all of them, whether or not the list is scrolled past the search bar
        waitFor("the rows that match", () -> matches().equals("Song 4,Song 40,Song 41,Song 42,Song 43,Song 44,Song 45"));
    }

    private String matches() {
        ArrayList<String> titles = new ArrayList<>();
        // Starts after the header views, so the search bar is not counted, and reads the adapter's
        // items, so rows scrolled out of view count too.
        for (int i = list().getHeaderViewsCount(); i < list().getCount(); i++) {
            titles.add(((NetUsbContent) list().getItemAtPosition(i)).title());
        }
        return String.join(",", titles);
    }

    /**
     * Returns null until the search bar is in the shown page, which is why the wait checks for
     * null first.
     */
    private EditText search() {
        return shown().findViewById(R.id.search_edit_text);
    }
}
