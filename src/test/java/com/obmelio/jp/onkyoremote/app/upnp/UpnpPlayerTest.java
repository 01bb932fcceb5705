package com.obmelio.jp.onkyoremote.app.upnp;

import static com.obmelio.jp.onkyoremote.OnStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obmelio.jp.onkyoremote.medialib.MediaLibrary;
import com.obmelio.jp.upnp.UpnpAdvDevice;
import com.obmelio.jp.upnp.UpnpControl;
import com.obmelio.jp.upnp.UpnpDiscovery;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.MediaStoreProvider;
import receiver.MediaRenderer;

@RunWith(RobolectricTestRunner.class)
public class UpnpPlayerTest {
    private final MediaRenderer _renderer = new MediaRenderer("Test renderer", 0);
    /**
     * The discovery listener adds to this list while waitFor polls it, so a copy-on-write list
     * lets both touch it without a lock.
     */
    private final CopyOnWriteArrayList<UpnpAdvDevice> _found = new CopyOnWriteArrayList<>();
    private final UpnpDiscovery _discovery = new UpnpDiscovery(UpnpDiscovery.MEDIA_RENDERER, new UpnpDiscovery.Listener() {
        @Override
        public void deviceFound(UpnpAdvDevice device) {
            _found.add(device);
        }

        @Override
        public void deviceLost(UpnpAdvDevice device) {
        }
    });
    /**
     * Filled only by onPlayError. The test asserts it is empty until the renderer is stopped, then
     * reads its first code.
     */
    private final ArrayList<Integer> _errors = new ArrayList<>();

    /**
     * Discovery stops first. The renderer may already be stopped by the test body, and tearDown
     * stops it again either way.
     */
    @After
    public void tearDown() {
        _discovery.stop();
        _renderer.stop();
    }

    @Test
    public void theLastSongStopsAtItsEndOrRepeatsAndASilentRendererIsAnError() throws Exception {
        _renderer.start();
        // This must come after _renderer.start(), so that ssdpPort() is known, and before
        // _discovery.start(), so that discovery reads the address on the loopback interface.
        System.setProperty(UpnpDiscovery.ADDRESS_PROPERTY, "127.0.0.1:" + _renderer.ssdpPort());
        _discovery.start();
        waitFor("renderer found", () -> !_found.isEmpty());
        // Only the first device found is used; any later finds are ignored.
        final UpnpPlayer player = new UpnpPlayer(new UpnpControl(_found.get(0)));
        player.addDelegate(new UpnpPlayer.Delegate() {
            public void onContentChanged(MediaLibrary.ContentItem content) {
            }

            public void onStatusChanged(int status) {
            }

            public void onTimeChanged(int time) {
            }

            public void onPlayError(int errorCode) {
                _errors.add(errorCode);
            }
        });

        // the library as the pages drive it: Albums, First Light (Dawn, Morning), Morning
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MediaLibrary.initialize(RuntimeEnvironment.getApplication());
        UpnpMediaLibrary lib = UpnpMediaLibrary.getSharedInstance();
        // Selecting a song in the library calls this delegate with the whole list and the song's
        // index, and the player takes both as its queue.
        lib.setDelegate((songList, index) -> player.setSongList(songList, index));
        // Two selections at index 1 open Albums from the root and then First Light from the
        // albums. Each waits for the directory query to finish, because the next index refers to
        // the items that query loads.
        for (int index : new int[] {1, 1}) {
            lib.selectItemAtIndex(index);
            waitFor("directory", () -> !lib.currentDirectory().inQuery());
        }
        assertTrue(lib.selectItemAtIndex(1));
        assertEquals("Morning", player.content().title());
        // The test treats state 1 as stopped and state 4 as playing, as its waitFor labels show.
        assertEquals(1, player.state());
        player.play();
        waitFor("playing", () -> player.state() == 4);

        // the last song plays out without repeat: the player stops on it
        waitFor("end of the list", () -> player.state() == 1);
        // Morning is the second and last song of Dawn, Morning, so the player has no next song and
        // stays on it.
        assertEquals("Morning", player.content().title());

        // with repeat-one the song starts again at its end
        player.setRepeatMode(1);
        player.play();
        waitFor("playing", () -> player.state() == 4);
        // The replay is seen as a change in the URI the renderer holds, compared with the one
        // captured during the first play.
        String once = _renderer.uri();
        waitFor("played again", () -> !_renderer.uri().equals(once));
        assertEquals("Morning", player.content().title());
        assertTrue(_errors.isEmpty());

        // Stopping the renderer leaves the player's control requests unanswered. The delegate then
        // gets ERROR_NO_ANSWER as its first error, and the player falls back to state 1.
        _renderer.stop();
        waitFor("no answer", () -> !_errors.isEmpty());
        assertEquals(UpnpControl.ERROR_NO_ANSWER, (int) _errors.get(0));
        assertEquals(1, player.state());
    }
}
