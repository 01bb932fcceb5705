/*
 * Adds whole-list fetching on top of the 2011 list. On each UI change it checks whether the 2011
 * list shows a new page object. If so, open builds a NetUsbListDirectory sized from the last NLT
 * and a request manager that hands out block ranges. requestNextBlock keeps one NLA request in
 * flight, with a fresh sequence number and a timeout on the main looper. parseBlock accepts only
 * the answer that carries that number, hands its items to the manager and asks for the next block
 * until none are left. The network top is rebuilt from the enabled services on each
 * activeDirectory call.
 */
package com.obmelio.jp.onkyoremote.app.netusb;

import android.os.Handler;
import android.os.Looper;

import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceId;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpCommand;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpMessage;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpParameter;
import com.obmelio.jp.onkyoremote.util.XmlParser;

import java.io.CharConversionException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists of receivers that serve them in blocks (NLA, the XML list). The 2011 list follows the
 * service, the screen and the popups; this one gives each list screen a directory of the whole
 * list, filled by requests of at most 20 rows, and the network top as a NetTopDirectory. Levels
 * count from 0 at a service's top, one less than the NLT layer.
 */
public class NetUsbList_2016 extends NetUsbList_2011 {
    /** A block not answered in this time is reported and asked for again. */
    private static final int BLOCK_TIMEOUT = 5000;

    /**
     * Posts the block timeout on the main thread's looper.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * The last NLT received. callUiChanged reads its text, layer, UI type and count when a new
     * page appears.
     */
    private NetUsbListTitleInfo _title;
    /** The 2011 list's page of ten rows that _directory stands for. */
    private NetUsbDirectory _menu;
    private NetUsbDirectory _directory;
    private NetUsbDirectoryRequestManager _requests;
    /**
     * Incremented before each request and masked to 16 bits, so 0xFFFF wraps to 0. An answer
     * carrying any other number is dropped.
     */
    private int _sequence;
    /** The start of the block asked for; -1 while none is. */
    private int _requestAt = -1;

    private final Runnable _timeout = new Runnable() {
        @Override
        public void run() {
            // The pending block is cleared first, so parseBlock ignores anything that still
            // arrives for it. The retry goes out with a new sequence number.
            finishRequest(false, null);
            callTimeout(_directory);
            requestNextBlock();
        }
    };

    /** The items of one NLA answer, or the error it gives. */
    private static class Block implements XmlParser.Delegate {
        final ArrayList<NetUsbContent> _contents = new ArrayList<>();
        String _error;

        @Override
        public void startElement(XmlParser.XmlParsePath path, String name, HashMap<String, String> attributes) {
            // Only item elements under /response/items become rows, in document order. A missing
            // title becomes an empty string.
            if (path.equals("/response/items/item")) {
                String title = attributes.get("title");
                int icon = NetUsbContent.IconId.NONE.id();
                try {
                    // iconid is read as hex, so "1A" gives 26. A missing attribute makes parseInt
                    // throw, which keeps NONE's id.
                    icon = Integer.parseInt(attributes.get("iconid"), 16);
                } catch (NumberFormatException e) {
                    // none given, or not hex
                }
                _contents.add(NetUsbContent.create(title != null ? title : "", icon));
            } else if (name.equals("error")) {
                // The message is taken from an error element at any depth. If there are several,
                // the last one wins.
                _error = attributes.get("message");
            }
        }

        @Override
        public void endElement(XmlParser.XmlParsePath path) {
        }

        @Override
        public void parseTextElement(XmlParser.XmlParsePath path, String value) {
        }
    }

    protected NetUsbList_2016(Iscp iscp) {
        super(iscp);
    }

    public static NetUsbList_2016 create(Iscp iscp) {
        return new NetUsbList_2016(iscp);
    }

    /** At the network top a new NetTopDirectory each time, of the services enabled now. */
    @Override
    public NetUsbDirectory activeDirectory() {
        if (currentServiceId() == NetworkServiceId.NET_TOP) {
            // Goes through open each time, which replaces _directory, clears the mirrored page and
            // cancels any pending block request.
            open(NetTopDirectory.create(_iscp.networkServices().items()), null);
        }
        return _directory;
    }

    /** A service row of the network top selects that service; other rows are chosen by index. */
    @Override
    public void selectItemAt(int index) {
        // For a normal list, index 0 sends NLS "I00001" and index 9 sends "I00010".
        NetUsbContent content = _directory.contentAt(index);
        if (content instanceof NetServiceContent) {
            _iscp.currentZone().selectNetworkService(((NetServiceContent) content).service());
        } else {
            // the index counts from 1
            _iscp.send(IscpCommand.NLS, String.format("I%05d", index + 1));
        }
    }

    /** A USB list goes back from level 1 on: its top is level 0 here, layer 1 for the 2011 list. */
    @Override
    public boolean canBack() {
        NetworkServiceId service = currentServiceId();
        if (currentUi() == UiType.LIST &&
            (service == NetworkServiceId.USB_FRONT || service == NetworkServiceId.USB_REAR)) {
            // A USB list at its top (level 0, NLT layer 1) cannot go back, while one folder down
            // (level 1) can.
            return _directory.level() > 0;
        }
        return super.canBack();
    }

    @Override
    public void receiveMessage(IscpMessage message) {
        if (message.command() == IscpCommand.NLA) {
            parseBlock(message.parameter());
            return;
        }
        if (message.command() == IscpCommand.NLT) {
            _title = NetUsbListTitleInfo.create(message.parameter(), true);
        }
        super.receiveMessage(message);
    }

    /**
     * The 2011 list makes a new page for each new list screen; the whole list's directory is made
     * for it before observers are told.
     */
    @Override
    protected void callUiChanged(UiType uiType, Dir dir) {
        // The page is compared by reference, so only a new page object opens a new directory. A
        // null page sets _directory to null.
        NetUsbDirectory menu = super.activeDirectory();
        if (menu != _menu) {
            // The level is the NLT layer minus 1, so layer 1 gives level 0.
            open(menu == null ? null : NetUsbListDirectory.create(_title.text(), _title.layerIndex() - 1,
                                                                  _title.ui(), _title.count()), menu);
        }
        super.callUiChanged(uiType, dir);
    }

    private void open(NetUsbDirectory directory, NetUsbDirectory menu) {
        // The old directory's timeout and pending block are dropped, so an answer meant for it is
        // not applied to the new one.
        _handler.removeCallbacks(_timeout);
        _requestAt = -1;
        _menu = menu;
        _directory = directory;
        // A null or already complete directory sends no request.
        if (directory != null && !directory.queryCompleted()) {
            _requests = NetUsbDirectoryRequestManager.create(directory);
            requestNextBlock();
        }
    }

    /** NLA "L" + sequence number (4 hex) + layer (2 hex) + start index (4 hex) + count (4 hex). */
    private void requestNextBlock() {
        NetUsbDirectoryRequestManager.BlockRange block = _requests.nextBlockRange();
        // A negative index means nothing is left to fetch: no request is sent and no timeout is
        // armed.
        if (block.index() >= 0) {
            _requestAt = block.index();
            _sequence = (_sequence + 1) & 0xFFFF;
            // With sequence 5, level 0 and a block of 20 rows starting at 20, this sends
            // "L00050100140014". The layer is the level plus 1.
            _iscp.send(IscpCommand.NLA, String.format("L%04X%02X%04X%04X", _sequence, _directory.level() + 1,
                                                      block.index(), block.length()));
            _handler.postDelayed(_timeout, BLOCK_TIMEOUT);
        }
    }

    /**
     * The answer: "X" + sequence number (4 hex) + status ('S' success, 'E' error) + UI + 2
     * reserved + the XML. Answers to earlier requests are dropped.
     */
    private void parseBlock(IscpParameter parameter) {
        String s = parameter.toString();
        try {
            // A message is accepted only when a request is pending, the 9-character header is
            // present, the tag is 'X' and the sequence matches. Otherwise it is dropped and the
            // timeout keeps running.
            if (_requestAt < 0 || s.length() < 9 || s.charAt(0) != 'X' ||
                parameter.parseIntegerHexAt(1, 4) != _sequence) {
                return;
            }
        } catch (CharConversionException e) {
            return;
        }
        _handler.removeCallbacks(_timeout);
        Block block = new Block();
        // The XML starts after the 9-character header. A status other than 'S', or XML that fails
        // to parse, is handled as an error.
        if (s.charAt(5) == 'S' && new XmlParser().parseXml(s.substring(9), block, "")) {
            finishRequest(true, block._contents);
            requestNextBlock();
        } else {
            finishRequest(false, null);
            // The sid is the service id as two hex digits, so 0x0E gives "0E". The message is null
            // when the XML had no error element. No further block is requested after an error.
            callServiceError(String.format("%02X", currentServiceId().id()), block._error);
        }
    }

    /** A failed block is handed out again by the next request. */
    private void finishRequest(boolean success, ArrayList<NetUsbContent> contents) {
        int at = _requestAt;
        // _requestAt is cleared before the result is handed over, so nothing is left pending while
        // the manager records it.
        _requestAt = -1;
        _requests.requestResult(success, at, contents);
    }
}
