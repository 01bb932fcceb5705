/*
 * Gives each test a fresh Receiver and an Iscp created by the application, and tears both down
 * afterwards, disconnecting before the receiver stops. The view helpers all read _activity, so
 * they need openMainScreen to run first. waitFor and settle drive Robolectric's main looper by
 * hand, because posted work and animations run only when it is idled; replies from the receiver
 * arrive on other threads and are polled for.
 */
package com.obmelio.jp.onkyoremote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.app.RemoteApplication;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.iscp.IscpDeviceInfo;
import com.obmelio.jp.onkyoremote.view.MainActivity;
import com.obmelio.jp.onkyoremote.view.SelectorListFragment;
import com.obmelio.jp.upnp.UpnpDiscovery;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import receiver.Receiver;

/**
 * What the tests against the receiver stand-in share: the stand-in on 127.0.0.1 with the UPnP
 * search pointed at it, the app's Iscp, the main screen on it, and waits that run the main looper.
 */
public abstract class OnStandIn {
    protected Receiver _receiver;
    protected Iscp _iscp;
    protected MainActivity _activity;

    @Before
    public void startStandIn() throws Exception {
        _receiver = Receiver.start(0);
        // Set before the Iscp is created; this points UPnP discovery at the receiver's SSDP port.
        System.setProperty(UpnpDiscovery.ADDRESS_PROPERTY, "127.0.0.1:" + _receiver.ssdpPort());
        _iscp = ((RemoteApplication) RuntimeEnvironment.getApplication()).createIscp();
    }

    @After
    public void stopStandIn() {
        _iscp.disconnect();
        _receiver.stop();
    }

    /** Runs the UI thread's posts until the condition holds; fails after 10 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before each idle, so a condition that is already true returns
        // at once without running the looper.
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each sleep, so a condition that never holds fails
            // soon after 10 s, and the message names what was awaited.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            // The sleep gives replies time to arrive on other threads; the idle then runs whatever
            // they posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the posted work, the timers and the animations of the next second. */
    public static void settle() {
        // Moves the main looper's clock forward one second, so delayed posts due within that time
        // run as well as those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A receiver on 127.0.0.1 at this ISCP port, as discovery gives the stand-in. */
    protected static IscpDeviceInfo device(int port) throws Exception {
        // An anonymous subclass whose initializer block sets the protected fields directly, using
        // a fixed identifier.
        return new IscpDeviceInfo() {
            {
                _host = InetAddress.getByName("127.0.0.1");
                _iscpPort = port;
                _identifier = "00000A1B2C3D";
            }
        };
    }

    protected void connect() throws Exception {
        // Uses the receiver's ISCP port directly, so discovery is skipped.
        connect(device(_receiver.port()));
    }

    /**
     * Connects and waits for every zone's first power and input reports: a request made before
     * them may be settled by such a report.
     */
    protected void connect(IscpDeviceInfo device) throws Exception {
        _iscp.connect(device);
        // A non-null selector on every zone is taken as the sign that its reports have arrived. An
        // empty zone map passes as soon as the Iscp is connected, because allMatch on an empty
        // stream is true.
        waitFor("every zone's first reports", () -> _iscp.isConnected()
                && _iscp.zones().values().stream().allMatch(zone -> zone.selector() != null));
    }

    /** Opens the main screen on the session. */
    protected ActivityController<MainActivity> openMainScreen() {
        // setup takes the activity through create, start and resume until it is visible.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        _activity = main.get();
        settle();
        return main;
    }

    /** Picks the row of that name in the main screen's input list. */
    protected void pickInput(String name) {
        _activity.findViewById(R.id.selector_button).performClick();
        ListView list = ((SelectorListFragment) _activity.getFragmentManager()
                .findFragmentById(R.id.selector_list_frame)).getListView();
        for (int row = 0; row < list.getCount(); row++) {
            // A fresh row view is built from the adapter for each position, so rows that are off
            // screen are checked too. Every matching row is clicked.
            TextView label = list.getAdapter().getView(row, null, list).findViewById(R.id.selector_name);
            if (label != null && label.getText().toString().equals(name)) {
                // The click carries no view and an id of 0; the listener gets only the position.
                list.performItemClick(null, row, 0);
            }
        }
    }

    /** Presses the slide bar at x, halfway down, and lets go. */
    protected static void drag(View bar, float x) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events carry time 0 and meta state 0, with y at the bar's middle. On a
            // StepSlideBar the up lands on the same value as the down, so the delegate gets a
            // single value request between its begin and end calls.
            bar.onTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
        }
    }

    /** Clicks the remote's tab of this name. */
    protected void remoteTab(String name) {
        // Every tab whose text matches is clicked, and none is clicked when no tab matches.
        ViewGroup tabs = _activity.findViewById(R.id.remote_tab_frame);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (((Button) tabs.getChildAt(i)).getText().toString().equals(name)) {
                tabs.getChildAt(i).performClick();
            }
        }
    }

    /** The main screen's control page. */
    protected Fragment page() {
        return _activity.getFragmentManager().findFragmentById(R.id.control_page_frame);
    }

    /** The page the control page shows; during a slide the new page is the first child. */
    protected View shown() {
        View page = page().getView();
        // Null while the fragment has no view.
        return page != null ? ((ViewGroup) page).getChildAt(0) : null;
    }

    /** The list on the shown page, or null. */
    protected ListView list() {
        View page = shown();
        return page != null ? page.findViewById(R.id.content_list) : null;
    }

    /** The titles of the list's rows, comma-separated. */
    protected String rows() {
        // An empty string when no list is shown, because titles treats a null parent as empty.
        return String.join(",", titles(list(), R.id.title_label));
    }

    /** Taps the list's row with this title once it is shown. */
    protected void tap(String row) throws Exception {
        // Waits for the title to appear first, since the list may fill only after replies arrive.
        waitFor(row, () -> titles(list(), R.id.title_label).contains(row));
        int i = titles(list(), R.id.title_label).indexOf(row);
        // The child index is passed as both the position and the id.
        list().performItemClick(list().getChildAt(i), i, i);
    }

    /** The text of the shown page's view with this id; "" when it has none. */
    protected String text(int id) {
        TextView view = shown().findViewById(id);
        return view != null ? view.getText().toString() : "";
    }

    /** The texts of the views with this id in each child (none where a child has none). */
    protected static ArrayList<String> titles(ViewGroup parent, int id) {
        ArrayList<String> titles = new ArrayList<>();
        // A null parent gives an empty list rather than throwing.
        for (int i = 0; parent != null && i < parent.getChildCount(); i++) {
            TextView t = parent.getChildAt(i).findViewById(id);
            if (t != null) {
                titles.add(t.getText().toString());
            }
        }
        return titles;
    }
}
