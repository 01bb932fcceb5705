/*
 * Tracks the text-entry request that the receiver makes and reports it to observers.
 * resetWithTitle stores the title and clears the mode. Each NKY that follows sets the mode from
 * its category. Observers then hear either that the mode changed or, for OFF, that input has
 * ended. Callers read mode() and title() after a callback, and sendInput writes the typed text
 * back through the shared Iscp.
 */
package com.obmelio.jp.onkyoremote.app.netusb;

import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpCommand;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpMessage;
import com.obmelio.jp.onkyoremote.util.GenericsObserver;

import java.io.CharConversionException;

/**
 * Text entry the receiver asks for with NKY; the typed text goes back in NKY.
 */
public class NetUsbKeyboard {
    /**
     * What is asked for, by its NKY category code. NONE is before any NKY, or a code not
     * listed here.
     */
    public enum Mode {
        OFF(0x00),
        NONE(-1),
        USER_NAME(0x01),
        PASSWORD(0x02),
        ARTIST_NAME(0x03),
        ALBUM_NAME(0x04),
        SONG_NAME(0x05),
        STATION_NAME(0x06),
        TAG_NAME(0x07),
        ARTIST_OR_SONG(0x08),
        EPISODE_NAME(0x09),
        PIN_CODE(0x0A),
        USER_NAME_ISO_8859_1(0x0B),
        PASSWORD_ISO_8859_1(0x0C),
        URL(0x0D);

        /**
         * receiveMessage matches the parsed NKY category against this value. NONE's -1 sits
         * outside the listed codes.
         */
        private final int _id;

        Mode(int id) {
            _id = id;
        }
    }

    public interface NetUsbKeyboardObserver {
        void keyboardInputModeChanged();
        void keyboardInputExit();
    }

    private final Iscp _iscp;
    private Mode _mode = Mode.NONE;
    private String _title = "";
    private final ObserverHolder _observers = new ObserverHolder();

    private NetUsbKeyboard(Iscp iscp) {
        _iscp = iscp;
    }

    public static NetUsbKeyboard create(Iscp iscp) {
        return new NetUsbKeyboard(iscp);
    }

    public void addObserver(NetUsbKeyboardObserver observer) {
        _observers.add(observer);
    }

    public void removeObserver(NetUsbKeyboardObserver observer) {
        _observers.remove(observer);
    }

    public String title() {
        return _title;
    }

    public Mode mode() {
        return _mode;
    }

    /** A new request: the title of the list it belongs to, and no mode until its NKY. */
    public void resetWithTitle(NetUsbListTitleInfo info) {
        _title = info.text();
        _mode = Mode.NONE;
    }

    /**
     * NKY with a category: every one is a new request (a repeated one, too, e.g. after a wrong
     * password); OFF ends the input.
     */
    public void receiveMessage(IscpMessage message) {
        if (message.command() != IscpCommand.NKY) {
            return;
        }
        // The mode is cleared first, so a parameter that fails to parse or matches no constant
        // leaves NONE rather than the previous request's mode.
        _mode = Mode.NONE;
        try {
            // The parameter is read as hex, so "0A" gives 10 and the scan below picks PIN_CODE.
            int code = message.parameter().parseIntegerHex();
            for (Mode m : Mode.values()) {
                if (m._id == code) {
                    _mode = m;
                }
            }
        } catch (CharConversionException e) {
            // not a category: NONE
        }
        // Only OFF reaches keyboardInputExit. NONE, including an unparsable category, still fires
        // keyboardInputModeChanged.
        if (_mode == Mode.OFF) {
            _observers.keyboardInputExit();
        } else {
            _observers.keyboardInputModeChanged();
        }
    }

    public void sendInput(String text) {
        // The text goes out as the NKY parameter exactly as given, with no length or character
        // check here.
        _iscp.send(IscpCommand.NKY, text);
    }

    /**
     * One object that forwards each callback to every registered observer, so the outer class
     * makes a single call per event.
     */
    private static class ObserverHolder extends GenericsObserver<NetUsbKeyboardObserver> implements NetUsbKeyboardObserver {
        @Override
        public void keyboardInputModeChanged() {
            for (NetUsbKeyboardObserver observer : enumerate()) {
                observer.keyboardInputModeChanged();
            }
        }

        @Override
        public void keyboardInputExit() {
            for (NetUsbKeyboardObserver observer : enumerate()) {
                observer.keyboardInputExit();
            }
        }
    }
}
