/*
 * Checks that choices made in the settings screens appear on the main screen: the order,
 * visibility and names of inputs, zone names, and the order of network services. _main stays open
 * throughout. openSettings opens the settings from its menu and pauses it; inputList and
 * sidebarZoneName resume it to read the result, so the steps alternate between the two screens.
 * Rows are mostly read through list adapters. drag and the enable checkboxes instead use the
 * list's laid-out children, so their positions must be on screen.
 */
package com.obmelio.jp.onkyoremote.view.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.OnStandIn;
import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.StartApp;
import com.obmelio.jp.onkyoremote.view.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings opened from the main screen's menu, against the receiver stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends OnStandIn {
    private ActivityController<MainActivity> _main;

    @Before
    public void setUp() throws Exception {
        connect();
        _main = openMainScreen();
    }

    /** The settings screen behind the top list's row, opened from the main screen's menu. */
    private ListView openSettings(int row) throws Exception {
        // The menu choice goes through Robolectric's activity shadow, as a user's tap would.
        shadowOf(_main.get()).clickMenuItem(R.id.settings_menu_item);
        // Paused by hand because Robolectric does not pause an activity when another one starts.
        _main.pause();
        ListView top = StartApp.next().get().findViewById(R.id.listView);
        settle();
        // The row is found by its string resource, so the test follows the app's own text.
        click(top, _main.get().getString(row));
        ListView list = StartApp.next().get().findViewById(R.id.listView);
        settle();
        return list;
    }

    private static void click(ListView list, String title) {
        // The position comes from the adapter, so a row that is not laid out can still be clicked.
        // Its view is built fresh for the click.
        int i = titles(list.getAdapter(), list, R.id.title_label).indexOf(title);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        settle();
    }

    private static List<String> titles(ListAdapter adapter, ViewGroup parent, int labelId) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView label = adapter.getView(i, null, parent).findViewById(labelId);
            // A row without the label, such as a header, adds null, so indexes stay equal to
            // adapter positions.
            titles.add(label == null ? null : label.getText().toString());
        }
        return titles;
    }

    /** Drags the row at list position from by its handle onto the row at to, above it; rows are of one height. */
    private static void drag(ListView list, int from, int to) {
        // The row is taken from the list's children, so from must be on screen.
        View row = list.getChildAt(from - list.getFirstVisiblePosition());
        View handle = row.findViewById(R.id.reorder_handle);
        float x = handle.getWidth() / 2f;
        float y = handle.getHeight() / 2f;
        // Pixel offset of whole rows plus dividers. From 5 to 1 it is -4 rows, an upward drag.
        float dy = (to - from) * (row.getHeight() + list.getDividerHeight());
        // The events go straight to the handle in its own coordinates, with one move halfway
        // before the up.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y + dy / 2, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y + dy, 0));
        settle();
    }

    private static void rename(String name) {
        // The rename dialog is the latest AlertDialog Robolectric recorded. The positive button
        // applies the name.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The rows of the main screen's input list, opened again. */
    private List<String> inputList() {
        // Resumes the main screen, opens its input list to read the rows, closes it with a second
        // click, and pauses it again for the settings steps.
        _main.resume();
        settle();
        View button = _main.get().findViewById(R.id.selector_button);
        button.performClick();
        settle();
        Fragment list = _main.get().getFragmentManager().findFragmentById(R.id.selector_list_frame);
        List<String> rows = titles(((ListView) list.getView().findViewById(android.R.id.list)).getAdapter(),
                (ViewGroup) list.getView(), R.id.selector_name);
        button.performClick();
        settle();
        _main.pause();
        return rows;
    }

    /** The input list's rows under its network services header. */
    private List<String> services() {
        List<String> rows = inputList();
        // Returns the rows after the first null, the header. With no header, indexOf gives -1 and
        // the whole list is returned.
        return rows.subList(rows.indexOf(null) + 1, rows.size());
    }

    /** The main screen's sidebar cell's zone name. */
    private String sidebarZoneName(int cell) {
        _main.resume();
        settle();
        ViewGroup zones = _main.get().findViewById(R.id.sidebar_item_parent_frame);
        return ((TextView) zones.getChildAt(cell).findViewById(R.id.zone_name_label)).getText().toString();
    }

    @Test
    public void aMovedHiddenAndRenamedInputShowsInTheInputListUntilReset() throws Exception {
        ListView list = openSettings(R.string.settingsInputs);
        // Positions 1 to 5 hold the first five inputs; row 0 is left out.
        assertEquals(Arrays.asList("BD/DVD", "CBL/SAT", "GAME", "TV", "CD"),
                titles(list.getAdapter(), list, R.id.title_label).subList(1, 6));
        // CD moves from 5 to 1, giving CD, BD/DVD, CBL/SAT, GAME, TV. Child 4 is then GAME, whose
        // check hides it, so the main list shows CD, BD/DVD, CBL/SAT, Telly, FM.
        drag(list, 5, 1);
        list.getChildAt(4).findViewById(R.id.enable_check).performClick();
        click(list, "TV");
        rename("Telly");
        assertEquals(Arrays.asList("CD", "BD/DVD", "CBL/SAT", "Telly", "FM"), inputList().subList(0, 5));

        click(list, list.getContext().getString(R.string.settingsReset));
        // Reset brings back the default order, hidden inputs and names.
        assertEquals(Arrays.asList("BD/DVD", "CBL/SAT", "GAME", "TV", "CD"), inputList().subList(0, 5));

        // dropped under the last row shown while more rows follow: it goes after that row
        drag(list, 1, list.getLastVisiblePosition() + 1);
        // The last row shown here is DAB, so BD/DVD lands after it, eighth, and the others move up
        // one.
        assertEquals(Arrays.asList("CBL/SAT", "GAME", "TV", "CD", "FM", "AM", "DAB", "BD/DVD"), inputList().subList(0, 8));
    }

    @Test
    public void aRenamedZoneShowsInTheSidebarAndSurvivesAReconnect() throws Exception {
        click(openSettings(R.string.settingsZoneNames), "Zone2");
        rename("Kitchen");
        // Sidebar cell 1 holds Zone2.
        assertEquals("Kitchen", sidebarZoneName(1));

        // Paused first because sidebarZoneName resumes _main again.
        _main.pause();
        _iscp.disconnect();
        connect();
        assertEquals("Kitchen", sidebarZoneName(1));
    }

    @Test
    public void movedAndHiddenServicesShowInTheInputListUntilReset() throws Exception {
        ListView list = openSettings(R.string.networkServices);
        // This phone stays first throughout. Dragging row 2 onto row 1 puts TuneIn ahead of Music
        // Server, and child 2, now Music Server, is then hidden.
        drag(list, 2, 1);
        assertEquals(Arrays.asList("This phone", "TuneIn", "Music Server"), services());
        list.getChildAt(2).findViewById(R.id.enable_check).performClick();
        assertEquals(Arrays.asList("This phone", "TuneIn"), services());
        click(list, list.getContext().getString(R.string.settingsReset));
        assertEquals(Arrays.asList("This phone", "Music Server", "TuneIn"), services());
    }
}
