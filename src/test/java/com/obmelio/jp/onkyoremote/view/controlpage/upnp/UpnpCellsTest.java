/*
 * Plays songs from the phone's own media store on the receiver's UPnP renderer through the main
 * screen's "This phone" input. The test fills a Robolectric MediaStore provider, initializes
 * MediaLibrary, and resets UpnpMediaLibrary's shared browse state, which outlives a test, before
 * connecting. It then browses to an album, plays a song with repeat on, skips to the next one,
 * goes back, narrows the Songs list with its search bar, and finally stops the renderer to see the
 * app leave the content pages. row() finds a titled row and unwraps album cells.
 */
package com.obmelio.jp.onkyoremote.view.controlpage.upnp;

import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obmelio.jp.onkyoremote.OnStandIn;
import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.upnp.UpnpMediaLibrary;
import com.obmelio.jp.onkyoremote.medialib.MediaLibrary;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.MediaStoreProvider;
import receiver.MediaRenderer;

/** This phone's music on the main screen, played on the stand-in receiver's renderer. */
@RunWith(RobolectricTestRunner.class)
public class UpnpCellsTest extends OnStandIn {
    /** The row of this title: a cell, or for an album cell its album row. */
    private View row(ViewGroup parent, String title) throws Exception {
        // The child is taken at the same index as its title, which relies on titles() giving one
        // entry per child, in child order.
        waitFor(title, () -> titles(parent, R.id.title_label).contains(title));
        View cell = parent.getChildAt(titles(parent, R.id.title_label).indexOf(title));
        // An album cell holds its header row as child 0 and its songs in a content_frame, so the
        // header is what gets returned and clicked.
        return cell instanceof UpnpAlbumCell ? ((ViewGroup) cell).getChildAt(0) : cell;
    }

    @Test
    public void aSongOfAnExpandedAlbumPlaysOnTheRendererAndTheSearchNarrowsTheSongs() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        for (int i = 1; i <= 20; i++) {   // a list of more than 20 rows has a search bar
            ContentValues song = new ContentValues();
            // %02d gives the titles Song 01 to Song 20.
            song.put(MediaStore.Audio.Media.TITLE, String.format("Song %02d", i));
            song.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        }
        MediaLibrary.initialize(RuntimeEnvironment.getApplication());
        // Without the reset, browse state left by an earlier test could change the rows seen
        // below.
        UpnpMediaLibrary.getSharedInstance().reset();   // the shared browse state of an earlier test

        // A CopyOnWriteArrayList lets the observer add events while waitFor reads the list. The
        // observer is added before connect, so the later UPNP_RENDERER_LOST is recorded.
        List<String> events = new CopyOnWriteArrayList<>();
        _iscp.addStateChangeObserver((state, current, zone) -> events.add(state.toString()));
        connect();
        waitFor("the renderer", () -> _iscp.upnpRendererConnected());
        openMainScreen();

        pickInput("This phone");
        waitFor("the library", () -> rows().equals("Artists,Albums,Songs"));
        row(list(), "Albums").performClick();
        waitFor("the albums", () -> rows().equals("Blue Hours,First Light,Second Wind"));
        row(list(), "First Light").performClick();
        // First Light is the second album row, so its expanded songs sit in child 1's
        // content_frame.
        ViewGroup songs = list().getChildAt(1).findViewById(R.id.content_frame);
        row(songs, "Dawn").performClick();
        MediaRenderer renderer = _receiver.renderer();
        waitFor("the playback page", () -> text(R.id.title_label).equals("Dawn"));
        shown().findViewById(R.id.repeat_button).performClick();   // Dawn (1.2 s) plays again at its end
        // fetched() must reach 8000 * 1200 / 1000 + 44 = 9644, all of Dawn's 1.2 s, before the
        // test goes on.
        waitFor("Dawn playing", () -> _iscp.upnpPlayer().state() == 4 && renderer.fetched() == 8000 * 1200 / 1000 + 44);
        // The time label must read 0:0 and one digit, under ten seconds.
        assertTrue(text(R.id.time_label).matches("0:0\\d"));
        // The URI is kept so the next song is told apart by a new URI, not only by its title.
        String dawn = renderer.uri();

        shown().findViewById(R.id.next_button).performClick();
        waitFor("the next song", () -> text(R.id.title_label).equals("Morning") && !renderer.uri().equals(dawn));

        _activity.findViewById(R.id.nav_back_button).performClick();
        // Back from playback lands on the albums with First Light still expanded, holding its 2
        // songs.
        waitFor("back in the albums", () -> rows().equals("Blue Hours,First Light,Second Wind")
                && titles(list().getChildAt(1).findViewById(R.id.content_frame), R.id.title_label).size() == 2);
        settle();
        _activity.findViewById(R.id.nav_back_button).performClick();
        row(list(), "Songs").performClick();
        // list() can be null while the Songs page replaces the albums, so it is checked before
        // findViewById.
        waitFor("the search bar", () -> list() != null && list().findViewById(R.id.search_edit_text) != null);
        ((EditText) list().findViewById(R.id.search_edit_text)).setText("or");
        waitFor("the songs found", () -> rows().equals("Morning"));

        // Losing the renderer must take the app off the list and playback pages: neither
        // content_list nor title_label shows.
        renderer.stop();
        waitFor("the renderer lost", () -> events.contains("UPNP_RENDERER_LOST"));
        waitFor("the renderer search page", () -> shown().findViewById(R.id.content_list) == null
                && shown().findViewById(R.id.title_label) == null);
    }
}
