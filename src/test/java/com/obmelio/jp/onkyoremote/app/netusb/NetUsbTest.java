/*
 * Covers the NET/USB side. One test browses and plays a USB file through Iscp against the
 * receiver. The other tests feed single messages straight into NetUsbKeyboard, NetUsbPlayer,
 * IscpImageReceiver, NetUsbListTitleInfo and NetUsbDirectory, then check the resulting state and
 * observer calls. Those direct tests build messages with unit code '1' as if they came from the
 * receiver, and they run on the test thread, so their events need no polling.
 */
package com.obmelio.jp.onkyoremote.app.netusb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obmelio.jp.onkyoremote.OnStandIn;
import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceId;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpCommand;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpMessage;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NET/USB lists and playback through Iscp against the receiver stand-in, and the NET messages' rules. */
@RunWith(RobolectricTestRunner.class)
public class NetUsbTest extends OnStandIn {
    /**
     * Hex text of a small image, split in two for the NJA blocks below.
     */
    private static final String PNG = "89504E470D0A1A0A0000000D49484452000000010000000108000000003A7E9B55"
            + "0000000A49444154789C636800000082008177CD72B60000000049454E44AE426082";
    /**
     * A plain list is enough, because only the direct tests, which call receiveMessage on the test
     * thread, write to it.
     */
    private final List<String> _events = new ArrayList<>();

    private static IscpMessage message(String text) {
        return IscpMessage.commandWithUnitCode('1', text);
    }

    @Test
    public void browsesUsbAndControlsThePlayback() throws Exception {
        connect();
        NetUsbList list = _iscp.netUsbList();
        // Sending NSV F00 makes the receiver open the USB front list, as currentServiceId
        // confirms.
        _iscp.send(IscpCommand.NSV, "F00");
        // Also waits for row 1, since the rows arrive after the directory itself.
        waitFor("USB list", () -> list.activeDirectory() != null && list.activeDirectory().contentAt(1) != null);
        NetUsbDirectory dir = list.activeDirectory();
        assertEquals(NetworkServiceId.USB_FRONT, list.currentServiceId());
        assertEquals("USB", dir.title());
        assertEquals(1, dir.level());
        assertEquals(2, dir.count());
        assertEquals("Intro", dir.contentAt(1).title());
        // Row 0 is a folder and gets an icon.
        assertNotNull(dir.contentAt(0).icon());   // folder

        // Selecting the file row starts playback and switches the UI to PLAYBACK.
        list.selectItemAt(1);
        NetUsbPlayer player = list.player();
        waitFor("playing", () -> player.state() == NetUsbPlayer.State.PLAY && player.hasTime());
        assertEquals(NetUsbList.UiType.PLAYBACK, list.currentUi());
        assertEquals("Ana Reyes", player.artistName());
        assertEquals("Sketches", player.albumName());
        assertEquals("Intro", player.title());
        assertEquals(42, player.duration());
        // 42 seconds is shown as minutes and seconds.
        assertEquals("00:42", player.durationString());
        assertEquals(NetUsbPlayer.SeekCaps.POSSIBLE, player.seekCaps());
        assertTrue(player.canPause());

        player.pause();
        // pause sends NTCPAUSE, and the state changes only once the receiver reports back.
        assertTrue(_receiver.awaitReceived("NTCPAUSE", 5000));
        waitFor("paused", () -> player.state() == NetUsbPlayer.State.PAUSE);
        player.seekTo(30);
        waitFor("seek", () -> player.time() == 30);
        // seekTo(30) sends the time in hh:mm:ss form.
        assertEquals("00:00:30", _receiver.lastReceived("NTS"));
        player.repeat();
        // Here a single repeat call leads to ALL.
        waitFor("repeat", () -> player.repeatMode() == NetUsbPlayer.RepeatMode.ALL);
    }

    @Test
    public void aKeyboardCategoryAsksForTextAndOffEndsTheInput() {
        // Created with null, so only receiveMessage drives the keyboard.
        NetUsbKeyboard keyboard = NetUsbKeyboard.create(null);
        keyboard.addObserver(new NetUsbKeyboard.NetUsbKeyboardObserver() {
            public void keyboardInputModeChanged() {
                _events.add("mode " + keyboard.mode());
            }

            public void keyboardInputExit() {
                _events.add("exit");
            }
        });
        keyboard.receiveMessage(message("NKY06"));
        keyboard.receiveMessage(message("NKY00"));
        // Category 06 asks for a station name and 00 ends the input, and each is reported once.
        assertEquals(Arrays.asList("mode STATION_NAME", "exit"), _events);
    }

    @Test
    public void playbackMessagesInTheirOtherForms() {
        NetUsbPlayer player = NetUsbPlayer.create(null, null);
        player.addObserver(new NetUsbPlayer.NetUsbPlayerObserver() {
            public void netUsbPlayerStateChanged(NetUsbPlayer.State state) {
                _events.add("state " + state);
            }

            public void netUsbPlayerModeChanged() {
                _events.add("mode");
            }

            public void netUsbPlayerTimeChanged() {
                _events.add("time");
            }

            public void netUsbPlayerContentInfoChanged(NetUsbPlayer.ContentInfo info) {
                _events.add(info.toString());
            }
        });

        // a live stream: hours, no length, no repeat or shuffle, no pause
        player.receiveMessage(message("NTM01:02:03/--:--"));
        // 01:02:03 is 3600 + 120 + 3 = 3723 seconds, and the text form drops the hour's leading
        // zero.
        assertEquals(3723, player.time());
        assertEquals("1:02:03", player.timeString());
        // --:-- as the length means there is no duration.
        assertFalse(player.hasDuration());
        player.receiveMessage(message("NMSM010Bx20E"));
        assertTrue(player.hasMenu());
        assertEquals(NetUsbPlayer.MenuButtonType.LIKE, player.button1());
        assertEquals(NetUsbPlayer.MenuButtonType.FAVORITE_YELLOW, player.button2());
        assertEquals(NetUsbPlayer.TimeDisplayMode.ELLAPSE, player.timeDisplayMode());
        assertFalse(player.canPause());
        player.receiveMessage(message("NSTPxx"));
        // An x in the repeat position reads as DISABLE.
        assertEquals(NetUsbPlayer.RepeatMode.DISABLE, player.repeatMode());
        player.receiveMessage(message("NSTE-A"));   // end of file: stopped
        assertEquals(NetUsbPlayer.State.STOP, player.state());
        // The same status message also sets the random mode, here ALBUM.
        assertEquals(NetUsbPlayer.RandomMode.ALBUM, player.randomMode());

        // another track is new content; the first one seen is not
        player.receiveMessage(message("NTR0001/0003"));
        player.receiveMessage(message("NATMira Holt"));
        // Repeating the current track number changes nothing, so the artist stays.
        player.receiveMessage(message("NTR0001/0003"));
        assertEquals("Mira Holt", player.artistName());
        player.receiveMessage(message("NTR0002/0003"));
        // A new track number clears the artist to "" and triggers one content change; the first
        // track seen does not count as a change.
        assertEquals("", player.artistName());
        assertEquals(1, _events.stream().filter(e -> e.equals("CONTENT_CHANGE")).count());

        // jacket art in two hex blocks, then "no image"
        player.receiveMessage(message("NJA10" + PNG.substring(0, 60)));
        player.receiveMessage(message("NJA12" + PNG.substring(60)));
        assertNotNull(player.jacketImage());
        player.receiveMessage(message("NJAn-"));
        // n- clears the image, and setting and clearing it each notify once.
        assertNull(player.jacketImage());
        assertEquals(2, _events.stream().filter(e -> e.equals("JACKET_IMAGE")).count());

        // art told on, then its data: still on
        IscpImageReceiver art = IscpImageReceiver.create(image -> { });
        art.receiveMessage(message("NJAENA"));
        art.receiveMessage(message("NJA10" + PNG.substring(0, 60)));
        // Data blocks that follow ENA leave the art enabled.
        assertTrue(art.jacketArtEnabled());
    }

    @Test
    public void aShortOrTextOnlyListTitle() {
        // A three-character parameter gives only the service and the UI, with empty text and a
        // count of 0.
        NetUsbListTitleInfo shortTitle = NetUsbListTitleInfo.create(IscpParameter.create("F02"), true);
        assertEquals(NetworkServiceId.USB_FRONT, shortTitle.serviceId());
        assertEquals(NetUsbList.UiType.PLAYBACK, shortTitle.ui());
        assertEquals("", shortTitle.text());
        assertEquals(0, shortTitle.count());
        NetUsbListTitleInfo textOnly = NetUsbListTitleInfo.create(IscpParameter.create("Radio"), false);
        // With false, the whole parameter is text and no service is set.
        assertEquals(NetworkServiceId.NONE, textOnly.serviceId());
        assertEquals("Radio", textOnly.text());
    }

    @Test
    public void aClearedDirectoryWaitsForItsRowsAgain() {
        NetUsbDirectory dir = NetUsbDirectory.create("USB", 1, NetUsbList.UiType.LIST, 1);
        dir.setBlockContents(new ArrayList<>(Arrays.asList(NetUsbContent.create("Intro", 0))), 0);
        // One row for a count of 1 completes the query.
        assertTrue(dir.queryCompleted());
        dir.clearAllItems();
        // Clearing the rows makes the directory wait for them again.
        assertFalse(dir.queryCompleted());
    }
}
