/*
 * Runs IscpDiscovery against a receiver served on this machine, points the search at it through a
 * system property, and records each listener callback as text such as "discover [0]". The tests
 * poll with waitFor because callbacks come from the discovery's own work, and tearDown stops the
 * search after each test.
 */
package com.obmelio.jp.onkyoremote.app.iscp;

import static org.junit.Assert.assertEquals;

import com.obmelio.jp.onkyoremote.OnStandIn;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IscpDiscoveryTest extends OnStandIn {
    private IscpDiscovery _discovery;
    /**
     * CopyOnWriteArrayList lets the listener add events while the test thread is reading them.
     */
    private final List<String> _events = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        _discovery.stop();
    }

    /** Searches at the address; with stopWhenFound the listener stops the search on the first find. */
    private void search(String address, boolean stopWhenFound) throws Exception {
        // Set before the IscpDiscovery is built and started, so the search goes to this address.
        System.setProperty(IscpDiscovery.ADDRESS_PROPERTY, address);
        _discovery = new IscpDiscovery(new IscpDiscovery.Listener() {
            public void notifyDeviceDiscover(IscpDiscovery sender, List<Integer> indexes) {
                _events.add("discover " + indexes);
                if (stopWhenFound) {
                    // Stops the search from inside the callback, so later finds and updates in the
                    // same search are not reported.
                    sender.stop();
                }
            }

            public void notifyDeviceLost(IscpDiscovery sender, List<Integer> indexes) {
                _events.add("lost " + indexes);
            }

            public void notifyDeviceUpdated(IscpDiscovery sender, List<Integer> indexes) {
                _events.add("updated " + indexes);
            }
        });
        _discovery.start();
    }

    @Test
    public void findsTheReceiverOnThisMachine() throws Exception {
        // its renderer, which the UPnP search finds at the same address, is not listed apart
        search("127.0.0.1:" + _receiver.discoveryPort(), false);
        // Waits for the identifier as well as a count of one.
        waitFor("the receiver", () -> _discovery.count() == 1 && _discovery.deviceAt(0).identifier().equals("00000A1B2C3D"));
        IscpDeviceInfo device = _discovery.deviceAt(0);
        assertEquals("STANDIN-AV14", device.modelName());
        assertEquals(_receiver.port(), device.iscpPort());
        assertEquals(IscpDeviceInfo.Destination.EU_or_ASIA, device.destination());
        // The first callback reports the find, at index 0.
        assertEquals("discover [0]", _events.get(0));
        waitFor("icon", () -> _discovery.deviceAt(0).deviceIcon() != null);
        // The icon arrives later and is reported as an update of the same index.
        assertEquals("updated [0]", _events.get(1));

        // silent for too long: lost
        _receiver.stop();
        // Zeroing the last update time makes the device look silent at once, so the test does not
        // wait out the real timeout.
        device._updateTime = 0;
        waitFor("lost", () -> _discovery.count() == 0);
        assertEquals("lost [0]", _events.get(_events.size() - 1));
    }

    @Test
    public void aStoppedSearchTellsNothingMore() throws Exception {
        // no ISCP answer: the renderer alone is found, and its icon comes after the stop
        search("127.0.0.1:9", true);
        waitFor("the icon", () -> _discovery.count() == 1 && _discovery.deviceAt(0).deviceIcon() != null);
        // The icon still arrives after the stop, but no "updated" event follows the find.
        assertEquals(Collections.singletonList("discover [0]"), _events);
    }
}
