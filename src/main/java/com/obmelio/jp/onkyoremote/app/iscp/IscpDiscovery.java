/*
 * A daemon thread sends the query, collects ECN answers and turns each into a device; UPnP found
 * and lost events are turned into devices the same way. Every event, including the end-of-round
 * expiry sweep, is posted as a Runnable to the main looper. As a result, _devices and the listener
 * are only used on that thread. stop closes the socket, which ends the query thread through an
 * IOException, and queued Runnables check _socket so nothing is applied after stop. Each instance
 * has its own icon cache.
 */
package com.obmelio.jp.onkyoremote.app.iscp;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.obmelio.jp.onkyoremote.app.iscp.message.IscpMessage;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpPacket;
import com.obmelio.jp.onkyoremote.setting.AppSettings;
import com.obmelio.jp.upnp.UpnpAdvDevice;
import com.obmelio.jp.upnp.UpnpDiscovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds receivers: sends the ISCP discovery query (ECNQSTN) over UDP every few seconds and lists
 * those that answer, dropping the ones that stop answering, and lists the UPnP renderers at other
 * addresses. A UPnP device's icon is fetched for the entry at its address, which is then updated.
 * The listener hears the changed indexes on the main thread.
 *
 * The query goes to the address in the system property "iscp.discovery.address" ("host:port"), by
 * default the LAN broadcast on the ISCP port; runs and tests set 127.0.0.1.
 */
public class IscpDiscovery {
    public interface Listener {
        void notifyDeviceDiscover(IscpDiscovery sender, List<Integer> deviceIndexes);

        void notifyDeviceLost(IscpDiscovery sender, List<Integer> deviceIndexes);

        void notifyDeviceUpdated(IscpDiscovery sender, List<Integer> deviceIndexes);
    }

    public static final String ADDRESS_PROPERTY = "iscp.discovery.address";
    private static final String DEFAULT_ADDRESS = "255.255.255.255:60128";
    /**
     * This is both how long answers are collected after one query and the spacing between queries.
     */
    private static final int QUERY_INTERVAL = 3000;

    private final Listener _listener;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final ArrayList<IscpDeviceInfo> _devices = new ArrayList<>();
    private final IscpDeviceIconCache _iconCache = new IscpDeviceIconCache();
    /**
     * Non-null means running; the posted Runnables and queryIcon also read it as the stop flag.
     */
    private DatagramSocket _socket;
    private UpnpDiscovery _upnpDiscovery;

    public IscpDiscovery(Listener listener) {
        _listener = listener;
    }

    public int count() {
        return _devices.size();
    }

    public IscpDeviceInfo deviceAt(int index) {
        return _devices.get(index);
    }

    public void start() throws IOException {
        // A second start while running is ignored; after stop a new socket and thread are made.
        if (_socket != null) {
            return;
        }
        String address = System.getProperty(ADDRESS_PROPERTY, DEFAULT_ADDRESS);
        int colon = address.lastIndexOf(':');
        final InetAddress host = InetAddress.getByName(address.substring(0, colon));
        final int port = Integer.parseInt(address.substring(colon + 1));
        final DatagramSocket socket = new DatagramSocket();
        socket.setBroadcast(true);
        _socket = socket;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                query(socket, host, port);
            }
        }, "ISCP discovery");
        // Daemon, since the loop only ends when the socket fails or is closed.
        thread.setDaemon(true);
        thread.start();

        // Found and lost events both go through post, so UPnP changes also reach _devices only on
        // the main thread; on loss the device serves only as the identifier to remove.
        _upnpDiscovery = new UpnpDiscovery(UpnpDiscovery.MEDIA_RENDERER, new UpnpDiscovery.Listener() {
            @Override
            public void deviceFound(UpnpAdvDevice device) {
                post(UpnpDeviceInfo.deviceFromUpnpDevice(device), false);
            }

            @Override
            public void deviceLost(UpnpAdvDevice device) {
                post(UpnpDeviceInfo.deviceFromUpnpDevice(device), true);
            }
        });
        _upnpDiscovery.start();
    }

    public void stop() {
        if (_socket != null) {
            _socket.close();
            _socket = null;
        }
        if (_upnpDiscovery != null) {
            _upnpDiscovery.stop();
            _upnpDiscovery = null;
        }
    }

    private void query(DatagramSocket socket, InetAddress host, int port) {
        byte[] query = IscpPacket.makeBytes('x', "ECNQSTN");
        byte[] buf = new byte[1024];
        try {
            while (true) {
                // One query per round; the socket is reused, so answers to earlier rounds still in
                // the queue are read too.
                socket.send(new DatagramPacket(query, query.length, host, port));
                long end = System.currentTimeMillis() + QUERY_INTERVAL;
                // The time left is recomputed before each receive, so the round ends on schedule
                // while answers keep coming: an answer at 2800 ms leaves a 200 ms timeout. The
                // condition keeps the timeout above 0, which setSoTimeout would take as no
                // timeout.
                for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                    socket.setSoTimeout((int) left);
                    DatagramPacket answer = new DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(answer);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    // The buffer is reused across receives, which is why the answer is parsed
                    // before the next receive; a datagram longer than 1024 bytes is cut off by
                    // DatagramPacket.
                    IscpMessage message = IscpPacket.parse(buf, 0, answer.getLength(), answer.getAddress());
                    if (message != null && message.commandRaw().equals("ECN")) {
                        // deviceOf may return null for a malformed answer; post then drops it.
                        post(deviceOf(message), false);
                    }
                }
                // Each round ends with an expiry sweep, so a receiver that stops answering is
                // dropped about 30 s after its last answer.
                post(null, true);
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    /** "model/port/region/identifier" from the receiver at the message's address; null if malformed. */
    private static IscpDeviceInfo deviceOf(IscpMessage message) {
        // "M1/60128/XX/ID1" gives model "M1", port 60128, identifier "ID1", and "XX" goes to
        // parseDestination; fields past the fourth are ignored, and a non-numeric port rejects the
        // whole answer.
        String[] fields = message.parameter().toString().split("/");
        if (fields.length < 4) {
            return null;
        }
        IscpDeviceInfo device = new IscpDeviceInfo();
        try {
            device._iscpPort = Integer.parseInt(fields[1].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        device._host = message.host();
        device._unitCode = message.unitCode();
        device._modelName = fields[0].trim();
        device._destination = IscpPacket.parseDestination(fields[2].trim());
        device._identifier = fields[3].trim();
        // A name the user stored for this identifier overrides the model name; an empty stored
        // name counts as none.
        String name = AppSettings.getSharedInstance().displayNameForDevice(device._identifier);
        device._displayName = (name != null && name.length() > 0) ? name : null;
        return device;
    }

    private void post(final IscpDeviceInfo device, final boolean lost) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                // Drops events that were queued before stop ran.
                if (_socket == null) {
                    return;
                }
                // Lost with null is the expiry sweep and lost with a device is a UPnP removal; a
                // found event with null comes from a malformed answer and does nothing.
                if (lost) {
                    removeLost(device);
                } else if (device != null) {
                    add(device);
                }
            }
        });
    }

    /**
     * An answering receiver already listed is updated when something about it changed; a UPnP
     * device at a listed receiver's address is left out, and the receiver replaces it.
     */
    private void add(IscpDeviceInfo device) {
        boolean upnp = device instanceof UpnpDeviceInfo;
        for (int i = 0; i < _devices.size(); i++) {
            IscpDeviceInfo listed = _devices.get(i);
            // String.valueOf keeps a listed entry without a host from throwing; its "null" never
            // equals a real address.
            boolean sameAddress = String.valueOf(listed.ipAddress()).equals(device.ipAddress());
            if (upnp) {
                if (sameAddress) {
                    // A UPnP device found again at its own listed address also lands here, so a
                    // repeated announcement only asks for the icon again for the entry already
                    // listed.
                    queryIcon(device, listed);
                    return;
                }
            } else if (String.valueOf(listed.identifier()).equals(device.identifier())
                    || (sameAddress && listed instanceof UpnpDeviceInfo)) {
                // Unchanged: only the timestamp is refreshed, which keeps the receiver from
                // expiring without notifying the listener.
                if (same(listed, device)) {
                    listed._updateTime = device._updateTime;
                } else {
                    // Changed: the new object replaces the old one at the same index, keeping the
                    // icon, so an icon fetched for a UPnP entry survives when a receiver takes its
                    // place.
                    device._deviceIcon = listed._deviceIcon;
                    _devices.set(i, device);
                    _listener.notifyDeviceUpdated(this, Collections.singletonList(i));
                }
                return;
            }
        }
        // New devices are appended, so the index reported is the last one.
        _devices.add(device);
        _listener.notifyDeviceDiscover(this, Collections.singletonList(_devices.size() - 1));
        if (upnp) {
            // A new UPnP entry fetches its icon for itself; the discover notice comes first, and
            // an update follows if an icon arrives.
            queryIcon(device, device);
        }
    }

    private void queryIcon(IscpDeviceInfo upnpDevice, final IscpDeviceInfo listed) {
        upnpDevice.queryDeviceIcon(_iconCache, new IscpDeviceIconCache.ImageHandler() {
            @Override
            public void onCompleted(Bitmap image) {
                // The index is looked up when the icon arrives, since entries may have moved or
                // been removed by then; a null image or an entry no longer listed changes nothing.
                int index = _devices.indexOf(listed);
                // like post(): nothing is told after stop()
                if (_socket != null && image != null && index >= 0) {
                    listed._deviceIcon = image;
                    _listener.notifyDeviceUpdated(IscpDiscovery.this, Collections.singletonList(index));
                }
            }
        });
    }

    /**
     * A listed UPnP entry is never the same, so an ISCP answer at its address always replaces it;
     * display names go through String.valueOf on both sides, so two null names match.
     */
    private static boolean same(IscpDeviceInfo a, IscpDeviceInfo b) {
        return !(a instanceof UpnpDeviceInfo) && String.valueOf(a.ipAddress()).equals(b.ipAddress())
                && a.iscpPort() == b.iscpPort() && String.valueOf(a.modelName()).equals(b.modelName())
                && String.valueOf(a.displayName()).equals(String.valueOf(b.displayName()));
    }

    /** Drops the given UPnP device, or with null the receivers not heard from for too long. */
    private void removeLost(IscpDeviceInfo device) {
        // Indexes are collected in ascending order, and the listener gets them as they were before
        // removal.
        ArrayList<Integer> lost = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int i = 0; i < _devices.size(); i++) {
            IscpDeviceInfo listed = _devices.get(i);
            if (device == null ? listed.isDeviceExpired(now)
                    : listed instanceof UpnpDeviceInfo && String.valueOf(listed.identifier()).equals(device.identifier())) {
                lost.add(i);
            }
        }
        for (int i = lost.size() - 1; i >= 0; i--) {
            // Removing from the highest index down keeps the lower indexes valid: lost [1, 3]
            // removes 3, then 1. The int cast selects remove(int index) rather than
            // remove(Object).
            _devices.remove((int) lost.get(i));
        }
        if (!lost.isEmpty()) {
            _listener.notifyDeviceLost(this, lost);
        }
    }
}
