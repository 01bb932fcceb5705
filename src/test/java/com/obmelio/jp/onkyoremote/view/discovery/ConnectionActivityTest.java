/*
 * Runs the app from its launcher, ConnectionActivity, to MainActivity against a live Receiver.
 * Each test launches through StartApp, which keeps the activity controller in _screen. The test
 * then taps the listed receiver, lets a remembered device connect by itself, uses the demo button,
 * meets a refused connection, or recreates the screen while a connection attempt hangs. The Iscp
 * belongs to the RemoteApplication and is disconnected in tearDown. KnownDeviceList's auto-connect
 * identifier shows which device, if any, was remembered.
 */
package com.obmelio.jp.onkyoremote.view.discovery;

import static com.obmelio.jp.onkyoremote.OnStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.StartApp;
import com.obmelio.jp.onkyoremote.app.KnownDeviceList;
import com.obmelio.jp.onkyoremote.app.RemoteApplication;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.iscp.IscpDeviceInfo;
import com.obmelio.jp.onkyoremote.view.MainActivity;
import com.obmelio.jp.upnp.UpnpDiscovery;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import receiver.MediaRenderer;
import receiver.Receiver;

/** The start from the manifest's launcher to the main screen, against the receiver stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionActivityTest {
    private Receiver _receiver;
    private ActivityController<? extends Activity> _screen;

    @Before
    public void setUp() throws Exception {
        _receiver = Receiver.start(0);
    }

    @After
    public void tearDown() {
        // _screen is set only by launch(), which every test calls, so tearDown never meets it null
        // here.
        _screen.pause().stop().destroy();
        iscp().disconnect();
        _receiver.stop();
    }

    private static Iscp iscp() {
        return ((RemoteApplication) RuntimeEnvironment.getApplication()).iscp();
    }

    private ConnectionActivity launch() throws Exception {
        _screen = StartApp.launch();
        return (ConnectionActivity) _screen.get();
    }

    /**
     * Waits for exactly one row, then builds row 0 through the adapter rather than from laid-out
     * children, and checks the model name in it.
     */
    private ListView listedReceiver(ConnectionActivity screen) throws Exception {
        ListView list = screen.findViewById(R.id.device_list);
        waitFor("the receiver listed", () -> list.getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("STANDIN-AV14", ((TextView) row.findViewById(R.id.device_name_label)).getText().toString());
        return list;
    }

    /** Connected, and the main screen opened in place of the connection screen shows the name. */
    private void reachesMainScreen(ConnectionActivity screen, String name) throws Exception {
        waitFor("connected", () -> iscp().isConnected());
        // On success the connection screen finishes itself. StartApp.next() then gives the
        // controller of the activity it started.
        assertTrue(screen.isFinishing());
        Activity main = StartApp.next().get();
        assertTrue(main instanceof MainActivity);
        assertTrue(name + " shown", shows(main.getWindow().getDecorView(), name));
    }

    /**
     * Depth-first check for a TextView whose text equals text. isShown keeps hidden labels from
     * counting.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aTapOnTheListedReceiverOpensTheMainScreenAndRemembersIt() throws Exception {
        StartApp.onThisMachine(_receiver);
        ConnectionActivity screen = launch();
        ListView list = listedReceiver(screen);
        // A null view with position 0 is enough to reach the list's click listener.
        list.performItemClick(null, 0, 0);
        // Right after the tap, before any wait, the screen already reports connecting and the list
        // is disabled.
        assertTrue(screen.isConnecting());
        assertFalse(list.isEnabled());
        reachesMainScreen(screen, "STANDIN-AV14");
        // A tapped connection stores the receiver's identifier as the auto-connect device.
        assertEquals("00000A1B2C3D", KnownDeviceList.getSharedInstance().autoConnectDeviceIdentifier());
    }

    @Test
    public void theRememberedReceiverIsConnectedOnItsOwn() throws Exception {
        // An anonymous subclass sets the device's fields in an instance initializer, as there are
        // no setters to call.
        KnownDeviceList.getSharedInstance().setAutoConnectDevice(new IscpDeviceInfo() {
            {
                _identifier = "00000A1B2C3D";
                _modelName = "STANDIN-AV14";
            }
        });
        StartApp.onThisMachine(_receiver);
        int ssdpPort;
        // A DatagramSocket opened and closed at once yields a free UDP port. Nothing listens on it
        // until the renderer starts below.
        try (DatagramSocket free = new DatagramSocket()) {
            ssdpPort = free.getLocalPort();
        }
        System.setProperty(UpnpDiscovery.ADDRESS_PROPERTY, "127.0.0.1:" + ssdpPort);
        ConnectionActivity screen = launch();
        View label = screen.findViewById(R.id.device_name_label);
        // The remembered device's name shows as soon as the screen launches, before the connection
        // is made.
        assertEquals("STANDIN-AV14", ((TextView) label).getText().toString());
        reachesMainScreen(screen, "STANDIN-AV14");

        // A renderer answering only now: discovery brings the receiver's icon after the connection.
        MediaRenderer renderer = new MediaRenderer("STANDIN-AV14", ssdpPort);
        renderer.start();
        try {
            waitFor("the icon", () -> iscp().deviceInfo().icon() != null);
        } finally {
            renderer.stop();
        }
        assertTrue(iscp().isConnected());
        // Exactly one NRIQSTN reached the receiver, so the icon that came later started neither a
        // new query nor a reconnect.
        assertEquals(1, _receiver.received().stream().filter("NRIQSTN"::equals).count());
    }

    @Test
    public void withoutWifiTheDemoButtonOpensTheMainScreen() throws Exception {
        // Unlike the other tests, StartApp.onThisMachine is not called before launch.
        ConnectionActivity screen = launch();
        screen.findViewById(R.id.demo_mode_button).performClick();
        reachesMainScreen(screen, "DEMO");
        // Demo mode remembers no device.
        assertNull(KnownDeviceList.getSharedInstance().autoConnectDeviceIdentifier());
    }

    @Test
    public void aRefusedConnectionLeavesTheListUp() throws Exception {
        StartApp.onThisMachine(_receiver);
        ConnectionActivity screen = launch();
        ListView list = listedReceiver(screen);
        // Stopped after it was listed, the receiver refuses the connection the tap starts.
        _receiver.stop();
        list.performItemClick(null, 0, 0);
        waitFor("the attempt's end", () -> !screen.isConnecting());
        assertTrue(list.isEnabled());
        assertFalse(screen.isFinishing());
        // No activity was started and no device was remembered.
        assertNull(StartApp.next());
        assertNull(KnownDeviceList.getSharedInstance().autoConnectDeviceIdentifier());
    }

    @Test
    public void aScreenTurnedWhileConnectingStaysConnecting() throws Exception {
        StartApp.onThisMachine(_receiver);
        ConnectionActivity screen = launch();
        listedReceiver(screen);
        ConnectionActivity turned;
        try (ServerSocket silent = new ServerSocket(0)) {   // takes the connection and answers nothing
            // Connects straight to the silent socket on loopback, not to the listed receiver. The
            // second argument is true.
            screen.connectDevice(new IscpDeviceInfo() {
                {
                    _host = InetAddress.getLoopbackAddress();
                    _iscpPort = silent.getLocalPort();
                }
            }, true);
            // recreate destroys and rebuilds the activity while the attempt hangs. The new
            // instance must still report connecting, with the list disabled.
            _screen.recreate();
            turned = (ConnectionActivity) _screen.get();
            assertTrue(turned.isConnecting());
            assertFalse(turned.findViewById(R.id.device_list).isEnabled());
            // Accepting and then closing the connection ends the attempt. Leaving the try block
            // also closes the server socket.
            silent.accept().close();
        }
        waitFor("the attempt's end", () -> !turned.isConnecting());
        assertTrue(turned.findViewById(R.id.device_list).isEnabled());
        // The failed attempt leaves the rebuilt screen open, with the list usable again.
        assertFalse(turned.isFinishing());
    }
}
