// Stand-in AV receiver (stubs/receiver), NET/USB side: the network top list, a small folder tree
// for each network service of the NRI file and for USB with playable tracks, a search that asks
// for text (NKY) and a sign-in that opens an XML popup (POP). Browsed and played with the
// published NET commands (NSV, NTC/NTZ, NLS, NKY, NTS, POP) and reported with NLT, NLS, NST, NTM,
// NTI, NAT, NAL, NTR, NMS and NJA in their 2011-and-later forms. With an NRI year of 2016 or
// later its lists are sent as NLT alone and served in blocks by the XML list (NLA).
package receiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * A real receiver's network services fetch their lists and streams from the service, but every
 * list here is the fixed tree built in the constructor, and playing a track only counts seconds in
 * tick(), with one browse path and one playing folder shared by every zone.
 */
final class NetUsb {
    private static final int TOP = 0xF3, USB = 0xF0, MUSIC_SERVER = 0x00, TUNEIN = 0x0E;
    private static final char LIST = '0', PLAYBACK = '2', KEYBOARD = '4';
    private static final String[] PLAY_INFO = {"NMS", "NTR", "NAT", "NAL", "NTI", "NJA", "NST", "NTM"};
    private static final String POPUP = "X---<popup uri=\"/signin\" type=\"custom\" title=\"Sign In\" time=\"0\">"
            + "<label uri=\"/signin/message\" title=\"\"><line uri=\"/signin/message/1\" text=\"Enter your user name\""
            + " align=\"left\"/></label><textboxgroup uri=\"/signin/text\"><textbox uri=\"/signin/text/user\""
            + " type=\"plain\" text=\"User name\" index=\"0\" value=\"\" align=\"left\"/></textboxgroup>"
            + "<buttongroup uri=\"/signin/buttons\"><button uri=\"/signin/buttons/ok\" text=\"OK\" index=\"0\""
            + " align=\"center\"/><button uri=\"/signin/buttons/cancel\" text=\"Cancel\" index=\"1\""
            + " align=\"center\"/></buttongroup></popup>";

    /** A list row: a folder, a track (seconds below 0 for a live station), a service, a search or sign-in item. */
    private static final class Node {
        final String _name;
        final char _icon;
        final int _service;
        final String _artist;
        final String _album;
        final int _seconds;
        final List<Node> _kids = new ArrayList<>();

        Node(String name, char icon, int service, String artist, String album, int seconds) {
            _name = name;
            _icon = icon;
            _service = service;
            _artist = artist;
            _album = album;
            _seconds = seconds;
        }

        Node add(Node... kids) {
            _kids.addAll(Arrays.asList(kids));
            return this;
        }

        boolean playable() {
            return _artist != null;
        }
    }

    private final Receiver _r;
    private final Amp _amp;
    private final Map<Integer, Node> _roots = new HashMap<>();
    private final Random _random = new Random();
    private int _service = -1;
    private final List<Node> _path = new ArrayList<>();
    private int _cursor;
    private char _ui = LIST;
    private int _playService;
    private Node _playFolder;
    private int _playIndex;
    private int _elapsed;
    private char _status = 'S', _repeat = '-', _shuffle = '-';

    NetUsb(Receiver r, Amp amp, String nri) {
        _r = r;
        _amp = amp;
        Node top = folder("Network");
        _roots.put(TOP, top);
        for (Map<String, String> a : Receiver.elements(nri, "netservice")) {
            int id = Receiver.number(a.get("id"), 16, -1);
            if ("1".equals(a.get("value")) && id >= 0) {
                top.add(new Node(a.get("name"), '-', id, null, null, 0));
                _roots.put(id, folder(a.get("name")));
            }
        }
        if (amp.offers(Amp.USB)) {
            top.add(new Node("USB", '-', USB, null, null, 0));
            _roots.put(USB, folder("USB"));
        }
        Node all = folder("All Songs");   // a long list, served in blocks
        for (int i = 1; i <= 45; i++) {
            all.add(track("Song " + i, "Various", "All Songs", 120));
        }
        fill(MUSIC_SERVER, folder("Home Media Server",
                folder("Quiet Hours", track("Slow Tide", "Mira Holt", "Quiet Hours", 185),
                        track("Paper Lanterns", "Mira Holt", "Quiet Hours", 212),
                        track("Night Ferry", "Mira Holt", "Quiet Hours", 240)),
                folder("Road Songs", track("Open Highway", "The Drifters Union", "Road Songs", 198),
                        track("Rest Stop", "The Drifters Union", "Road Songs", 167)), all));
        fill(TUNEIN, folder("Local Radio", track("Harbour FM", "Talk and music", "", -1),
                        track("City Jazz", "Jazz", "", -1), track("Morning Talk", "News", "", -1)),
                new Node("Search", 'S', -1, null, null, 0), new Node("Sign In", 'a', -1, null, null, 0));
        fill(USB, folder("Music", track("First Light", "Ana Reyes", "Sketches", 154),
                        track("Second Wind", "Ana Reyes", "Sketches", 201),
                        track("Third Time", "Ana Reyes", "Sketches", 176),
                        track("Fourth Wall", "Ana Reyes", "Sketches", 233)),
                track("Intro", "Ana Reyes", "Sketches", 42));
    }

    private static Node folder(String name, Node... kids) {
        return new Node(name, 'F', -1, null, null, 0).add(kids);
    }

    private static Node track(String title, String artist, String album, int seconds) {
        return new Node(title, 'M', -1, artist, album, seconds);
    }

    private void fill(int service, Node... kids) {
        Node root = _roots.get(service);
        if (root != null) {
            root.add(kids);
        }
    }

    /** The parameter this side answers to cmd + "QSTN", or null when it has none. */
    String query(String cmd) {
        Node t = playing();
        boolean live = t != null && t._seconds < 0;
        switch (cmd) {
        case "NST":
            return _status + (live ? "xx" : "" + _repeat + _shuffle);
        case "NTM":
            return t == null ? "--:--/--:--" : time(_elapsed) + "/" + (live ? "--:--" : time(t._seconds));
        case "NTI":
            return t == null ? "" : t._name;
        case "NAT":
            return t == null ? "" : t._artist;
        case "NAL":
            return t == null ? "" : t._album;
        case "NTR":
            return t == null ? "----/----" : String.format("%04d/%04d", _playIndex + 1, _playFolder._kids.size());
        case "NMS":
            // track menu, buttons F1 and F2, time seek, time display, service icon
            return t == null ? "xxxxxxxFF" : String.format("xxxxx%s%02X", live ? "x2" : "S1", _playService);
        case "NJA":
            return "n-";
        case "NKY":
            return _ui == KEYBOARD ? "06" : null;
        default:
            return null;
        }
    }

    /** Acts on a NET command; false when not taken (N/A). */
    boolean set(String cmd, String p) {
        switch (cmd) {
        case "NSV":
            return p.length() >= 2 && enter(Receiver.number(p.substring(0, 2), 16, -1));
        case "NTC":
        case "NTZ":
            return _service >= 0 && key(p);
        case "NLS":
            // "L" and the row on the page shown, or "I" and the row's index counted from 1
            if (_service < 0 || _ui != LIST || !(p.startsWith("L") || p.startsWith("I"))) {
                return false;
            }
            int n = Receiver.number(p.substring(1), 10, -1);
            return n >= 0 && select(p.startsWith("I") ? n - 1 : _cursor / 10 * 10 + n);
        case "NLA":
            return _ui == LIST && block(p);
        case "NKY":
            return _ui == KEYBOARD && search(p);
        case "NTS":
            return seek(p);
        case "POP":
            // The popup answer is accepted but nothing in it is read, so signing in changes no
            // state and opens no account list as a real service sign-in would.
            return p.startsWith("X");   // the app's answer to the popup; the received log keeps it
        default:
            return false;
        }
    }

    /** A zone's input changed to this one: NET shows the network lists, USB the USB lists. */
    void inputChanged(int input) {
        if (input == Amp.NET && (_service < 0 || _service == USB)) {
            enter(TOP);
        } else if (input == Amp.NET) {
            show();
        } else if (input == Amp.USB) {
            enter(USB);
        } else if (!_amp.hasInput(Amp.NET) && !_amp.hasInput(Amp.USB)) {
            _service = -1;
            if (_status != 'S') {
                status('S');
            }
        }
    }

    /** Called every second: a playing track moves on, and the time is sent. */
    void tick() {
        Node t = playing();
        if (t == null || _status != 'P') {
            return;
        }
        boolean ended = ++_elapsed >= t._seconds && t._seconds > 0;
        if (ended && _repeat == '1') {
            _elapsed = 0;   // repeat one: the track starts again
        } else if (ended) {
            if (!skip(1, true)) {
                status('S');
            }
            return;
        }
        _r.echo("NTM");
    }

    private boolean enter(int service) {
        Node root = _roots.get(service);
        if (root == null) {
            return false;
        }
        _amp.useInput(service == USB ? Amp.USB : Amp.NET);
        _service = service;
        _path.clear();
        _path.add(root);
        _cursor = 0;
        showList();
        return true;
    }

    private boolean key(String key) {
        Node t = playing();
        switch (key) {
        case "UP":
        case "DOWN":
            if (_ui == LIST) {
                moveCursor(key.equals("UP") ? -1 : 1);
            }
            break;
        case "SELECT":
            if (_ui == LIST) {
                select(_cursor);
            }
            break;
        case "RETURN":
            back();
            break;
        case "LIST":
            if (_ui == PLAYBACK) {
                showList();
            } else if (t != null) {
                showPlayback();
            }
            break;
        case "PLAY":
        case "PAUSE":
            if (t != null) {
                status(key.equals("PLAY") ? 'P' : 'p');
            }
            break;
        case "STOP":
            if (t != null) {
                status('S');
            }
            break;
        case "TRUP":
        case "TRDN":
            if (t != null) {
                skip(key.equals("TRUP") ? 1 : -1, false);
            }
            break;
        case "FF":
        case "REW":
            if (t != null) {
                seek(time(_elapsed + (key.equals("FF") ? 10 : -10)));
            }
            break;
        case "REPEAT":
        case "RANDOM":
            if (t != null && t._seconds > 0) {
                if (key.equals("REPEAT")) {
                    _repeat = _repeat == '-' ? 'R' : _repeat == 'R' ? '1' : '-';
                } else {
                    _shuffle = _shuffle == '-' ? 'S' : '-';
                }
                _r.echo("NST");
            }
            break;
        default:
            break;   // the other keys the app sends (CHUP, CHDN, MENU, F1, F2) are taken and only logged
        }
        return true;
    }

    private boolean select(int index) {
        Node folder = _path.get(_path.size() - 1);
        if (index < 0 || index >= folder._kids.size()) {
            return false;
        }
        _cursor = index;
        Node item = folder._kids.get(index);
        if (item._service >= 0) {
            return enter(item._service);
        } else if (item.playable()) {
            _playFolder = folder;
            _playIndex = index;
            _playService = _service;
            _elapsed = 0;
            _status = 'P';
            showPlayback();
        } else if (item._icon == 'S') {
            _ui = KEYBOARD;
            _r.send("NLT" + title());
            _r.echo("NKY");
        } else if (item._icon == 'a') {
            _r.send("POP" + POPUP);
        } else {
            _path.add(item);
            _cursor = 0;
            showList();
        }
        return true;
    }

    /** The typed text from the keyboard: a list of the service's tracks and stations whose title holds it. */
    private boolean search(String text) {
        // The search runs only over titles of tracks and stations already in the service's fixed
        // tree, not a remote catalogue, and an empty text matches every playable row.
        Node result = folder("Search: " + text);
        collect(_path.get(0), text.toLowerCase(Locale.ROOT), result);
        _path.add(result);
        _cursor = 0;
        showList();
        return true;
    }

    /**
     * NLA "L" + sequence number (4 hex) + layer (2 hex) + start index (4 hex) + count (4 hex) asks
     * for rows of the list shown; the answer is "X" + sequence number + status 'S' + UI + "00" + XML.
     */
    private boolean block(String p) {
        int layer = p.length() == 15 && p.startsWith("L") ? Receiver.number(p.substring(5, 7), 16, -1) : -1;
        if (layer != (_service == TOP ? 0 : _path.size())) {
            return false;
        }
        List<Node> kids = _path.get(_path.size() - 1)._kids;
        int start = Receiver.number(p.substring(7, 11), 16, -1), end = start + Receiver.number(p.substring(11), 16, -1);
        StringBuilder xml = new StringBuilder(String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<response status=\"ok\"><items offset=\"%d\" totalitems=\"%d\">", start, kids.size()));
        for (int i = Math.max(0, start); i < end && i < kids.size(); i++) {
            // iconid: 29 folder, 2A track, 2F search, 30 account
            xml.append(String.format("<item iconid=\"%02X\" title=\"%s\"/>", 0x29 + "FM0ABPSa".indexOf(kids.get(i)._icon),
                    kids.get(i)._name));
        }
        _r.send("NLAX" + p.substring(1, 5) + "S" + LIST + "00" + xml + "</items></response>");
        return true;
    }

    private static void collect(Node node, String text, Node into) {
        for (Node kid : node._kids) {
            if (kid.playable() && kid._name.toLowerCase(Locale.ROOT).contains(text)) {
                into._kids.add(kid);
            }
            collect(kid, text, into);
        }
    }

    private void back() {
        if (_ui != LIST) {
            showList();
        } else if (_path.size() > 1) {
            Node left = _path.remove(_path.size() - 1);
            _cursor = Math.max(0, _path.get(_path.size() - 1)._kids.indexOf(left));
            showList();
        } else if (_service != TOP && _service != USB) {
            enter(TOP);
        }
    }

    private void moveCursor(int by) {
        int n = _cursor + by;
        if (n >= 0 && n < _path.get(_path.size() - 1)._kids.size()) {
            boolean page = n / 10 != _cursor / 10;
            _cursor = n;
            if (page) {
                showList();
            } else {
                _r.send("NLSC" + n % 10 + "C");
            }
        }
    }

    /** Next or previous track of the playing folder (random with shuffle on); at the end only manual skips wrap. */
    private boolean skip(int by, boolean atEnd) {
        int size = _playFolder._kids.size(), i = _playIndex;
        for (int tries = 0; tries < size; tries++) {
            i = _shuffle == 'S' ? _random.nextInt(size) : i + by;
            if ((i < 0 || i >= size) && atEnd && _repeat != 'R') {
                return false;
            }
            i = (i + size) % size;
            if (_playFolder._kids.get(i).playable()) {
                _playIndex = i;
                _elapsed = 0;
                _status = 'P';
                if (_ui == PLAYBACK) {
                    _r.send("NLT" + title());
                }
                sendPlayInfo();
                return true;
            }
        }
        return false;
    }

    /** NTS "hh:mm:ss" or "mm:ss" within the playing track. */
    private boolean seek(String p) {
        Node t = playing();
        int seconds = 0;
        for (String part : p.split(":")) {
            int v = Receiver.number(part, 10, -1);
            if (v < 0) {
                return false;
            }
            seconds = seconds * 60 + v;
        }
        if (t == null || t._seconds < 0) {
            return false;
        }
        _elapsed = Math.max(0, Math.min(t._seconds - 1, seconds));
        _r.echo("NTM");
        return true;
    }

    private void status(char status) {
        _status = status;
        _r.echo("NST");
        if (status == 'S') {
            _elapsed = 0;
            _r.echo("NTM");
        }
    }

    private void show() {
        if (_ui == PLAYBACK) {
            showPlayback();
        } else {
            showList();
        }
    }

    /** NLT, then the page as NLS lines: "C" + cursor row + "P", then "U" + row + icon + text. */
    private void showList() {
        _ui = LIST;
        _r.send("NLT" + title());
        if (Receiver.number(Receiver.text(_r._nri, "year"), 10, 0) >= 2016) {
            return;
        }
        List<Node> kids = _path.get(_path.size() - 1)._kids;
        _r.send(kids.isEmpty() ? "NLSC-P" : "NLSC" + _cursor % 10 + "P");
        int first = _cursor / 10 * 10;
        for (int i = first; i < kids.size() && i < first + 10; i++) {
            _r.send("NLSU" + (i - first) + kids.get(i)._icon + kids.get(i)._name);
        }
    }

    private void showPlayback() {
        _ui = PLAYBACK;
        _r.send("NLT" + title());
        sendPlayInfo();
    }

    private void sendPlayInfo() {
        for (String cmd : PLAY_INFO) {
            _r.echo(cmd);
        }
    }

    /**
     * NLT "xxuycccciiiillsraabbss" + title: service id, UI (0 list, 2 playback, 4 keyboard), layer
     * kind (0 network top, 1 service top, 2 below), cursor, item count, layer (hex), start flag and
     * reserved, left icon, right icon (service), status.
     */
    private String title() {
        Node folder = _path.get(_path.size() - 1);
        int layer = _service == TOP ? 0 : _path.size();
        if (_ui == PLAYBACK) {
            return nlt(_playService, PLAYBACK, _playIndex, _playFolder._kids.size(), layer, _playFolder._name);
        } else if (_ui == KEYBOARD) {
            return nlt(_service, KEYBOARD, 0, 0, layer + 1, "Search");
        }
        return nlt(_service, LIST, _cursor, folder._kids.size(), layer, folder._name);
    }

    private static String nlt(int service, char ui, int cursor, int count, int layer, String text) {
        String left = service == TOP ? "FF" : service == USB ? "02" : service == MUSIC_SERVER ? "01" : "00";
        return String.format("%02X%c%d%04X%04X%02X00%s%02X00%s", service, ui, service == TOP ? 0 : layer <= 1 ? 1 : 2,
                cursor, count, layer, left, service == TOP ? 0xFF : service, text);
    }

    private Node playing() {
        return _playFolder == null ? null : _playFolder._kids.get(_playIndex);
    }

    private static String time(int seconds) {
        return String.format("%02d:%02d", Math.max(0, seconds) / 60, Math.max(0, seconds) % 60);
    }
}
