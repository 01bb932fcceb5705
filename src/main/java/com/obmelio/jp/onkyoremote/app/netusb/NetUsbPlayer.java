/*
 * Keeps the playback state of the NET/USB source and turns the receiver's reports into observer
 * callbacks. receiveMessage dispatches on the command. NST goes through parseStatus and NTM sets
 * time and duration. The text commands store strings, NTR detects a track change and NMS fills the
 * menu and seek flags. NJA goes to an IscpImageReceiver, whose callback reports a new jacket
 * image. Transport keys go through the owning list's sendNetControl, so they follow its current
 * zone, while seekTo sends NTS directly.
 */
package com.obmelio.jp.onkyoremote.app.netusb;

import android.graphics.Bitmap;

import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpCommand;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpMessage;
import com.obmelio.jp.onkyoremote.util.GenericsObserver;

import java.io.CharConversionException;
import java.util.Locale;

/**
 * NET/USB playback: the state the receiver reports with NST, NTM, NAT, NAL, NTI, NTR, NMS and NJA,
 * and the keys sent through the list's net-control command. Times are in seconds; -1 is unknown.
 */
public class NetUsbPlayer implements IscpImageReceiver.Delegate {
    /** NST play status: S, P, p, F, R; any other is STOP. */
    public enum State { STOP, PLAY, PAUSE, FF, REW }
    /**
     * Each code string is ordered like its enum's constants, because decode maps a code's index to
     * the constant at the same index. Reordering either side breaks the mapping.
     */
    private static final String STATE_CODES = "SPpFR";

    /** NST repeat: x, -, R, F, 1. */
    public enum RepeatMode { DISABLE, OFF, ALL, FOLDER, ONE }
    private static final String REPEAT_CODES = "x-RF1";

    /** NST shuffle: x, -, S, A, F. */
    public enum RandomMode { DISABLE, OFF, ALL, ALBUM, FOLDER }
    private static final String RANDOM_CODES = "x-SAF";

    /** NMS time display: x, 1 (elapsed and total), 2 (elapsed only). */
    public enum TimeDisplayMode { DISABLE, ELLAPSE_TOTAL, ELLAPSE }
    private static final String TIME_DISPLAY_CODES = "x12";

    /** NMS time seek: S is POSSIBLE. */
    public enum SeekCaps { DISABLE, POSSIBLE }

    /**
     * The argument of netUsbPlayerContentInfoChanged, naming what changed. CONTENT_CHANGE means
     * the texts were cleared for a new track.
     */
    public enum ContentInfo {
        CONTENT_CHANGE, ARTIST, ALBUM, TITLE, TIME, DURATION, JACKET_IMAGE, SEEK_CAPABILITY, MENU_STATUS
    }

    /**
     * The icon of a menu button; id() is its code in the receiver's menu status.
     */
    public enum MenuButtonType {
        NONE(-1),
        LIKE(0x01),
        DONT_LIKE(0x02),
        LOVE(0x03),
        BAN(0x04),
        EPISODE(0x05),
        RATINGS(0x06),
        BAN_BLACK(0x07),
        BAN_WHITE(0x08),
        FAVORITE_BLACK(0x09),
        FAVORITE_WHITE(0x0A),
        FAVORITE_YELLOW(0x0B);

        /**
         * buttonAt matches this value against the two hex digits at a button's place in NMS.
         */
        private final int _id;

        MenuButtonType(int id) {
            _id = id;
        }

        public int id() {
            return _id;
        }
    }

    public interface NetUsbPlayerObserver {
        void netUsbPlayerStateChanged(State state);
        void netUsbPlayerModeChanged();
        void netUsbPlayerTimeChanged();
        void netUsbPlayerContentInfoChanged(ContentInfo info);
    }

    private final Iscp _iscp;
    /**
     * The list whose sendNetControl carries every transport key, so keys use the zone that the
     * list resolves.
     */
    private final NetUsbList _owner;
    private final IscpImageReceiver _imageReceiver;
    private final ObserverHolder _observers = new ObserverHolder();

    private State _state = State.STOP;
    private RepeatMode _repeatMode = RepeatMode.DISABLE;
    private RandomMode _randomMode = RandomMode.DISABLE;
    /**
     * Both times stay -1 until an NTM with a parsable value arrives.
     */
    private int _time = -1;
    private int _duration = -1;
    private String _artistName = "";
    private String _albumName = "";
    private String _title = "";
    /**
     * Null until the first NTR and again after resetContentInfo. The first track number is then
     * stored without reporting a change.
     */
    private String _track;
    private boolean _hasMenu;
    private MenuButtonType _button1 = MenuButtonType.NONE;
    private MenuButtonType _button2 = MenuButtonType.NONE;
    private SeekCaps _seekCaps = SeekCaps.DISABLE;
    private TimeDisplayMode _timeDisplayMode = TimeDisplayMode.DISABLE;

    private NetUsbPlayer(Iscp iscp, NetUsbList owner) {
        _iscp = iscp;
        _owner = owner;
        _imageReceiver = IscpImageReceiver.create(this);
    }

    public static NetUsbPlayer create(Iscp iscp, NetUsbList owner) {
        return new NetUsbPlayer(iscp, owner);
    }

    public void addObserver(NetUsbPlayerObserver observer) {
        _observers.add(observer);
    }

    public void removeObserver(NetUsbPlayerObserver observer) {
        _observers.remove(observer);
    }

    public void receiveMessage(IscpMessage message) {
        String p = message.parameter().toString();
        switch (message.command()) {
        case NST:
            parseStatus(p);
            break;
        case NTM:
            // NTM is "elapsed/total", so "03:15/04:20" gives 195 and 260. Without a slash the
            // whole text is the elapsed time and the duration becomes unknown.
            int slash = p.indexOf('/');
            _time = parseTime(slash < 0 ? p : p.substring(0, slash));
            _duration = slash < 0 ? -1 : parseTime(p.substring(slash + 1));
            _observers.netUsbPlayerTimeChanged();
            break;
        case NAT:
            _artistName = p;
            _observers.netUsbPlayerContentInfoChanged(ContentInfo.ARTIST);
            break;
        case NAL:
            _albumName = p;
            _observers.netUsbPlayerContentInfoChanged(ContentInfo.ALBUM);
            break;
        case NTI:
            _title = p;
            _observers.netUsbPlayerContentInfoChanged(ContentInfo.TITLE);
            break;
        case NTR:
            // "cccc/tttt", track and count: another track is new content.
            if (_track != null && !_track.equals(p)) {
                // Only the three texts are cleared. Time and jacket image stay until their own
                // messages update them.
                _artistName = _albumName = _title = "";
                _observers.netUsbPlayerContentInfoChanged(ContentInfo.CONTENT_CHANGE);
            }
            _track = p;
            break;
        case NMS:
            parseMenuStatus(message);
            break;
        case NJA:
            _imageReceiver.receiveMessage(message);
            break;
        default:
            break;
        }
    }

    /** NST "prs": play status, repeat, shuffle. */
    private void parseStatus(String p) {
        // An empty parameter changes nothing and reports nothing.
        if (p.length() < 1) {
            return;
        }
        State state = decode(State.values(), STATE_CODES, p.charAt(0), State.STOP);
        // Repeat and shuffle are read only when all three characters are present, so "PRS" gives
        // PLAY, ALL and ALL. A one- or two-character NST sets both to DISABLE.
        RepeatMode repeat = p.length() < 3 ? RepeatMode.DISABLE : decode(RepeatMode.values(), REPEAT_CODES, p.charAt(1), RepeatMode.DISABLE);
        RandomMode random = p.length() < 3 ? RandomMode.DISABLE : decode(RandomMode.values(), RANDOM_CODES, p.charAt(2), RandomMode.DISABLE);
        // The mode is reported before the state, and each is reported only when it differs from
        // the stored value.
        if (repeat != _repeatMode || random != _randomMode) {
            _repeatMode = repeat;
            _randomMode = random;
            _observers.netUsbPlayerModeChanged();
        }
        if (state != _state) {
            _state = state;
            _observers.netUsbPlayerStateChanged(state);
        }
    }

    /**
     * NMS "maabbstii": track menu (M), positive and negative button (hex, xx none), time seek (S),
     * time display, service icon.
     */
    private void parseMenuStatus(IscpMessage message) {
        String p = message.parameter().toString();
        // A parameter shorter than seven characters updates and reports nothing.
        if (p.length() < 7) {
            return;
        }
        _hasMenu = p.charAt(0) == 'M';
        // The buttons are read from indexes 1–2 and 3–4. The service icon at 7–8 is not read here.
        _button1 = buttonAt(message, 1);
        _button2 = buttonAt(message, 3);
        _seekCaps = p.charAt(5) == 'S' ? SeekCaps.POSSIBLE : SeekCaps.DISABLE;
        _timeDisplayMode = decode(TimeDisplayMode.values(), TIME_DISPLAY_CODES, p.charAt(6), TimeDisplayMode.DISABLE);
        // Both events fire on every NMS of seven or more characters, even when no value changed.
        _observers.netUsbPlayerContentInfoChanged(ContentInfo.SEEK_CAPABILITY);
        _observers.netUsbPlayerContentInfoChanged(ContentInfo.MENU_STATUS);
    }

    private static MenuButtonType buttonAt(IscpMessage message, int pos) {
        try {
            int id = message.parameter().parseIntegerHexAt(pos, 2);
            for (MenuButtonType type : MenuButtonType.values()) {
                if (type._id == id) {
                    return type;
                }
            }
        } catch (CharConversionException e) {
            // "xx": no button
        }
        // "xx" fails hex parsing, and a hex id with no matching constant also ends here as NONE.
        return MenuButtonType.NONE;
    }

    /** The constant at code's place in codes, whose order is the enum's. */
    private static <T> T decode(T[] values, String codes, char code, T unknown) {
        // decode(State.values(), "SPpFR", 'p', STOP) finds index 2 and gives PAUSE. The lookup is
        // case-sensitive, so 'P' gives PLAY.
        int i = codes.indexOf(code);
        return i < 0 ? unknown : values[i];
    }

    /** "mm:ss" or "hh:mm:ss"; -1 for "--:--" or other text. */
    private static int parseTime(String text) {
        int seconds = 0;
        // Each part multiplies the running total by 60, so "1:02:03" gives (1*60+2)*60+3 = 3723.
        // "--" or an empty string fails to parse and gives -1.
        for (String part : text.split(":")) {
            try {
                seconds = seconds * 60 + Integer.parseInt(part);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return seconds;
    }

    // ISCP image receiver delegate
    @Override
    public void iscpImageUpdated(Bitmap bmp) {
        // The bitmap is not kept here; jacketImage reads it back from the image receiver.
        _observers.netUsbPlayerContentInfoChanged(ContentInfo.JACKET_IMAGE);
    }

    /** Asks the receiver again for everything shown, the track first. */
    public void synchronize() {
        // NTR goes first because an NTR answer that arrived after the texts with a different track
        // number would clear them again.
        IscpCommand[] queries = { IscpCommand.NTR, IscpCommand.NMS, IscpCommand.NAT, IscpCommand.NAL,
                IscpCommand.NTI, IscpCommand.NST, IscpCommand.NTM, IscpCommand.NJA };
        for (IscpCommand command : queries) {
            _iscp.sendQuery(command);
        }
    }

    /** Forgets the content, e.g. the one left from another service. */
    public void resetContentInfo() {
        _artistName = _albumName = _title = "";
        // A null track makes the next NTR store its number without clearing the texts a second
        // time.
        _track = null;
        _time = _duration = -1;
        _imageReceiver.resetImage();
        _observers.netUsbPlayerContentInfoChanged(ContentInfo.CONTENT_CHANGE);
        _observers.netUsbPlayerTimeChanged();
    }

    // keys
    public void play() { _owner.sendNetControl("PLAY"); }
    public void pause() { _owner.sendNetControl("PAUSE"); }
    public void stop() { _owner.sendNetControl("STOP"); }
    public void trackNext() { _owner.sendNetControl("TRUP"); }
    public void trackPrevious() { _owner.sendNetControl("TRDN"); }
    public void ff() { _owner.sendNetControl("FF"); }
    public void rew() { _owner.sendNetControl("REW"); }
    public void repeat() { _owner.sendNetControl("REPEAT"); }
    public void random() { _owner.sendNetControl("RANDOM"); }
    public void positiveFeed() { _owner.sendNetControl("F1"); }
    public void negativeFeed() { _owner.sendNetControl("F2"); }
    public void trackMenu() { _owner.sendNetControl("MENU"); }

    /** NTS "hh:mm:ss". */
    public void seekTo(int seconds) {
        // 3723 seconds sends "01:02:03". The hours are not wrapped.
        _iscp.send(IscpCommand.NTS, String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
    }

    /** A track with a length (elapsed and total shown) pauses and winds; a live stream only stops. */
    public boolean canPause() { return _timeDisplayMode == TimeDisplayMode.ELLAPSE_TOTAL; }
    /**
     * Winding is allowed exactly when pausing is, since both depend on the time display mode.
     */
    public boolean canFfRew() { return canPause(); }

    public State state() { return _state; }
    public RepeatMode repeatMode() { return _repeatMode; }
    public RandomMode randomMode() { return _randomMode; }
    /**
     * True once an NTM has given a parsable elapsed time, until resetContentInfo.
     */
    public boolean hasTime() { return _time >= 0; }
    public int time() { return _time; }
    public String timeString() { return timeToString(_time); }
    public boolean hasDuration() { return _duration >= 0; }
    public int duration() { return _duration; }
    public String durationString() { return timeToString(_duration); }
    public String artistName() { return _artistName; }
    public String albumName() { return _albumName; }
    public String title() { return _title; }
    public Bitmap jacketImage() { return _imageReceiver.currentImage(); }
    public TimeDisplayMode timeDisplayMode() { return _timeDisplayMode; }
    public SeekCaps seekCaps() { return _seekCaps; }
    public MenuButtonType button1() { return _button1; }
    public MenuButtonType button2() { return _button2; }
    public boolean hasMenu() { return _hasMenu; }

    /** "mm:ss", or "h:mm:ss" from an hour; "--:--" when unknown. */
    public String timeToString(int seconds) {
        if (seconds < 0) {
            return "--:--";
        }
        // 3723 gives "1:02:03", with the hour not zero-padded.
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        // Below one hour, 195 gives "03:15".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Forwards each player callback to every registered observer, so receiveMessage makes a single
     * call per event.
     */
    private static class ObserverHolder extends GenericsObserver<NetUsbPlayerObserver> implements NetUsbPlayerObserver {
        @Override
        public void netUsbPlayerStateChanged(State state) {
            for (NetUsbPlayerObserver observer : enumerate()) {
                observer.netUsbPlayerStateChanged(state);
            }
        }

        @Override
        public void netUsbPlayerModeChanged() {
            for (NetUsbPlayerObserver observer : enumerate()) {
                observer.netUsbPlayerModeChanged();
            }
        }

        @Override
        public void netUsbPlayerTimeChanged() {
            for (NetUsbPlayerObserver observer : enumerate()) {
                observer.netUsbPlayerTimeChanged();
            }
        }

        @Override
        public void netUsbPlayerContentInfoChanged(ContentInfo info) {
            for (NetUsbPlayerObserver observer : enumerate()) {
                observer.netUsbPlayerContentInfoChanged(info);
            }
        }
    }
}
