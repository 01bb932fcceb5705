/*
 * Simulates the network-service browser of the demo receiver. Each service from the device info
 * gets a folder tree kept in _roots, and the browse state (_service, _path, _ui) decides which
 * list NLT and NLS describe. Selecting a track copies its folder and position into the separate
 * play state, so browsing on does not stop it. Elapsed time is kept as stored milliseconds plus
 * the time since _startTime while playing, and every change is sent back through DemoDevice.reply.
 */
package com.obmelio.jp.onkyoremote.app.demo;

import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceId;
import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceInfo;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpCommand;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpMessage;

import java.io.CharConversionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The network services of the demo device: a small folder tree for each service the NRI document
 * lists, below the network top list. Browsed with NSV, NLS and the net-control keys and reported
 * with NLT and NLS rows; a chosen track or station plays, reported with NST, NTM, NTI, NAT and NAL.
 */
public class DemoNetwork {
    /**
     * These characters are the UI field of the NLT title: list view or playback view.
     */
    private static final char LIST = '0';
    private static final char PLAYBACK = '2';

    /** A list row: a service entry, a folder, or a track (seconds below 0 for a live station). */
    private static class Item {
        final String _title;
        final int _service;
        final String _artist;
        final String _album;
        /**
         * Track length in seconds; below 0 marks a live station whose time has no end, and 0 for
         * folders and service entries.
         */
        final int _seconds;
        final ArrayList<Item> _items = new ArrayList<>();

        /**
         * service is a service id only for entries of the network top list and -1 for everything
         * else; select tells the kinds apart by it.
         */
        Item(String title, int service, String artist, String album, int seconds, Item... items) {
            _title = title;
            _service = service;
            _artist = artist;
            _album = album;
            _seconds = seconds;
            _items.addAll(Arrays.asList(items));
        }

        /**
         * Folders and service entries have no artist; live stations do, with "" as album, so they
         * are playable too.
         */
        boolean playable() {
            return _artist != null;
        }
    }

    private DemoDevice _device;
    /**
     * Keyed by service id; NET_TOP maps to the generated top list, every other id to that
     * service's tree.
     */
    private HashMap<Integer, Item> _roots = new HashMap<>();
    private int _service;
    /**
     * Folders from the service root to the shown one; the last entry is the list on screen, and it
     * never becomes empty because enter always puts the root in first.
     */
    private ArrayList<Item> _path = new ArrayList<>();
    private char _ui = LIST;

    private int _playService;
    /**
     * Null until a track has been chosen; playing() and every playback key test this first.
     */
    private Item _playFolder;
    private int _playIndex;
    /**
     * Depth of _path when playback started, so the playback title shows the layer of the track's
     * folder even after browsing elsewhere.
     */
    private int _playLayer;
    /**
     * 'P' playing, 'p' paused, 'S' stopped.
     */
    private char _status = 'S';
    private long _elapsed; // milliseconds before _startTime
    /**
     * Moment the running time was last folded into _elapsed or restarted.
     */
    private long _startTime;

    private DemoNetwork(DemoDevice device) {
        _device = device;
        Item top = folder("Network");
        _roots.put(NetworkServiceId.NET_TOP.id(), top);
        for (NetworkServiceInfo service : device.deviceInfo().networkServices()) {
            Item root = content(service.serviceId(), service.name());
            // The top list entry carries the service id, so selecting it enters that service's own
            // root rather than opening a folder.
            top._items.add(new Item(service.name(), service.serviceId().id(), null, null, 0));
            _roots.put(service.serviceId().id(), root);
        }
        // Starts at the top list without replies, since no messages are sent while the device is
        // being built.
        enter(NetworkServiceId.NET_TOP.id(), false);
    }

    public static DemoNetwork create(DemoDevice device) {
        return new DemoNetwork(device);
    }

    private static Item folder(String title, Item... items) {
        return new Item(title, -1, null, null, 0, items);
    }

    private static Item track(String title, String artist, String album, int seconds) {
        return new Item(title, -1, artist, album, seconds);
    }

    /**
     * DLNA and TuneIn get their own trees; every other service gets the same streaming-style tree
     * under its own name.
     */
    private static Item content(NetworkServiceId service, String name) {
        switch (service) {
        case DLNA:
            return folder(name, folder("Demo Server",
                    folder("Quiet Hours", track("Slow Tide", "Mira Holt", "Quiet Hours", 185),
                            track("Paper Lanterns", "Mira Holt", "Quiet Hours", 212),
                            track("Night Ferry", "Mira Holt", "Quiet Hours", 240)),
                    folder("Road Songs", track("Open Highway", "The Drifters Union", "Road Songs", 198),
                            track("Rest Stop", "The Drifters Union", "Road Songs", 167))));
        case TUNEIN:
            return folder(name, folder("Local Radio", track("Harbour FM", "Talk and music", "", -1),
                    track("City Jazz", "Jazz", "", -1), track("Morning Talk", "News", "", -1)),
                    folder("Music", track("Classic Hall", "Classical", "", -1),
                            track("Hits 104", "Pop", "", -1)));
        default:
            return folder(name, folder("Flow", track("First Light", "Ana Reyes", "Sketches", 154),
                    track("Second Wind", "Ana Reyes", "Sketches", 201)),
                    folder("Top Tracks", track("Fourth Wall", "Ana Reyes", "Sketches", 233),
                            track("Open Highway", "The Drifters Union", "Road Songs", 198)));
        }
    }

    /** Commands that are not NET ones are ignored. */
    public void processMessage(IscpMessage message) {
        // Kept as text for the row and key tests below; the NSV branch parses the parameter
        // itself.
        String param = message.parameter().toString();
        switch (message.command()) {
        case NSV:
            try {
                // Only the first two characters are read as the hex service id; an id without a
                // tree is ignored by enter.
                enter(message.parameter().parseIntegerHexAt(0, 2), true);
            } catch (CharConversionException e) {
                // not a service id
            }
            break;
        case NLS:
            // Only "L" plus one digit is taken, which can name rows 0 to 9, the same rows showList
            // sends; in playback view the request is dropped.
            if (param.startsWith("L") && param.length() == 2 && _ui == LIST) {
                select(Character.digit(param.charAt(1), 10));
            }
            break;
        case NTC:
        case NTZ:
        case NT3:
        case NT4:
            key(param);
            break;
        case NLT:
        case NST:
        case NTM:
        case NTI:
        case NAT:
        case NAL:
            // Only queries get an answer; setting these values is not supported.
            if (message.isQuery()) {
                _device.reply(message.command(), query(message.command()));
            }
            break;
        default:
            break;
        }
    }

    /**
     * NAL falls to the default branch; with nothing chosen yet the texts are empty and the time is
     * dashes.
     */
    private String query(IscpCommand cmd) {
        Item t = playing();
        switch (cmd) {
        case NLT:
            return title();
        case NST:
            // play status, then repeat and shuffle, which the demo does not offer
            return _status + "xx";
        case NTM:
            // A 185-second track at 65 seconds gives "01:05/03:05"; a live station at 65 seconds
            // gives "01:05/--:--".
            return (t == null) ? "--:--/--:--" : time(elapsedSeconds(t)) + "/" + ((t._seconds < 0) ? "--:--" : time(t._seconds));
        case NTI:
            return (t == null) ? "" : t._title;
        case NAT:
            return (t == null) ? "" : t._artist;
        default:
            return (t == null) ? "" : t._album;
        }
    }

    /**
     * Jumps to a service root, dropping the whole folder path; an unknown id changes nothing and
     * sends nothing.
     */
    private void enter(int service, boolean reply) {
        Item root = _roots.get(service);
        if (root != null) {
            _service = service;
            _path.clear();
            _path.add(root);
            if (reply) {
                showList();
            }
        }
    }

    private void select(int index) {
        Item folder = _path.get(_path.size() - 1);
        if (0 <= index && index < folder._items.size()) {
            Item item = folder._items.get(index);
            // A service entry opens its service, a playable row starts playback, and any other row
            // is a folder pushed onto the path.
            if (item._service >= 0) {
                enter(item._service, true);
            } else if (item.playable()) {
                _playService = _service;
                _playFolder = folder;
                _playLayer = _path.size();
                play(index);
            } else {
                _path.add(item);
                showList();
            }
        }
    }

    private void key(String key) {
        switch (key) {
        case "RETURN":
            // From playback, RETURN shows the browse list as it was; otherwise it pops one folder,
            // then leaves a service root for the top list, and does nothing at the top.
            if (_ui == PLAYBACK) {
                showList();
            } else if (_path.size() > 1) {
                _path.remove(_path.size() - 1);
                showList();
            } else if (_service != NetworkServiceId.NET_TOP.id()) {
                enter(NetworkServiceId.NET_TOP.id(), true);
            }
            break;
        case "LIST":
            if (_ui == PLAYBACK) {
                showList();
            } else if (playing() != null) {
                showPlayback();
            }
            break;
        case "PLAY":
        case "PAUSE":
        case "P/P":
            if (playing() != null) {
                // PLAY always plays and PAUSE always pauses; P/P plays when paused or stopped and
                // pauses when playing.
                boolean play = key.equals("PLAY") || (key.equals("P/P") && _status != 'P');
                setStatus(play ? 'P' : 'p');
            }
            break;
        case "STOP":
            if (playing() != null) {
                setStatus('S');
                // setStatus has already folded the running time in, so zeroing after it leaves the
                // counter at 0 and NTM reports "00:00".
                _elapsed = 0;
                _device.reply(IscpCommand.NTM, query(IscpCommand.NTM));
            }
            break;
        case "TRUP":
        case "TRDN":
            if (playing() != null) {
                int size = _playFolder._items.size();
                // Adding size - 1 steps back one row without going negative: with 3 rows, index 0
                // goes to 2 and index 2 goes up to 0.
                play((_playIndex + (key.equals("TRUP") ? 1 : size - 1)) % size);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Every new track starts from zero seconds and playing, and its full playback view is sent.
     */
    private void play(int index) {
        _playIndex = index;
        _elapsed = 0;
        _status = 'P';
        _startTime = System.currentTimeMillis();
        showPlayback();
    }

    /** Time runs only while playing. */
    private void setStatus(char status) {
        // Time since _startTime counts only while playing, so a pause freezes the total and the
        // new _startTime begins the next stretch.
        long now = System.currentTimeMillis();
        if (_status == 'P') {
            _elapsed += now - _startTime;
        }
        _startTime = now;
        _status = status;
        _device.reply(IscpCommand.NST, query(IscpCommand.NST));
    }

    private int elapsedSeconds(Item t) {
        // With 30000 ms stored and playing started 5 s ago this gives 35 s; a 30-second track
        // would show 30, while a live station keeps counting.
        long ms = _elapsed + ((_status == 'P') ? System.currentTimeMillis() - _startTime : 0);
        int seconds = (int)(ms / 1000);
        return (t._seconds < 0) ? seconds : Math.min(seconds, t._seconds);
    }

    /** NLT, then the page as NLS rows: "C" + cursor row + "P", then "U" + row + icon + text. */
    private void showList() {
        _ui = LIST;
        _device.reply(IscpCommand.NLT, title());
        ArrayList<Item> items = _path.get(_path.size() - 1)._items;
        // The cursor row is "-" when the folder is empty, otherwise row 0.
        _device.reply(IscpCommand.NLS, items.isEmpty() ? "C-P" : "C0P");
        // Rows past the tenth are not sent and cannot be selected with the one-digit NLS form.
        for (int i = 0; i < items.size() && i < 10; i++) {
            // 'M' marks a playable row and 'F' a folder or service entry.
            _device.reply(IscpCommand.NLS, "U" + i + (items.get(i).playable() ? 'M' : 'F') + items.get(i)._title);
        }
    }

    private void showPlayback() {
        _ui = PLAYBACK;
        _device.reply(IscpCommand.NLT, title());
        for (IscpCommand cmd : new IscpCommand[] { IscpCommand.NTI, IscpCommand.NAT, IscpCommand.NAL, IscpCommand.NST, IscpCommand.NTM }) {
            _device.reply(cmd, query(cmd));
        }
    }

    /**
     * NLT "xxuycccciiiillsraabbss" and the title: service id, UI (0 list, 2 playback), layer kind
     * (0 network top, 1 service top, 2 below), cursor, item count, layer, start flag and reserved,
     * left icon, right icon (the service) and status.
     */
    private String title() {
        // In playback view the title describes the playing folder, not the one being browsed.
        int service = (_ui == PLAYBACK) ? _playService : _service;
        Item folder = (_ui == PLAYBACK) ? _playFolder : _path.get(_path.size() - 1);
        boolean top = (service == NetworkServiceId.NET_TOP.id());
        // At the network top the layer is 0; a service root has path size 1, giving kind 1, and
        // any deeper folder gives kind 2.
        int layer = top ? 0 : (_ui == PLAYBACK) ? _playLayer : _path.size();
        String left = top ? "FF" : (service == NetworkServiceId.DLNA.id()) ? "01" : "00";
        // For a service root with 3 rows in list view this yields the service id in hex, '0', kind
        // 1, cursor 0000, count 0003, layer 01, then the icons and the root's title.
        return String.format("%02X%c%d%04X%04X%02X00%s%02X00%s", service, _ui, top ? 0 : (layer <= 1) ? 1 : 2,
                (_ui == PLAYBACK) ? _playIndex : 0, folder._items.size(), layer, left, top ? 0xFF : service, folder._title);
    }

    private Item playing() {
        // Valid as long as _playIndex stays inside _playFolder, which play and the track keys
        // keep.
        return (_playFolder == null) ? null : _playFolder._items.get(_playIndex);
    }

    private static String time(int seconds) {
        // 185 gives "03:05"; minutes are not capped at two digits.
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }
}
