package com.obmelio.jp.onkyoremote.medialib;

import static com.obmelio.jp.onkyoremote.OnStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {
    /**
     * Fetched fresh in setUp after initialize, so each test starts from the root of a newly
     * initialized library.
     */
    private MediaLibrary.MediaDirectory _root;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MediaLibrary.initialize(RuntimeEnvironment.getApplication());
        _root = MediaLibrary.getSharedInstance().rootDirectory();
    }

    /**
     * Joins item titles with commas in directory order. A directory with a count of 0 gives an
     * empty string.
     */
    static String titles(MediaLibrary.MediaDirectory dir) {
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < dir.count(); i++) titles.add(dir.itemAt(i).title());
        return String.join(",", titles);
    }

    @Test
    public void listsAlbumsAndTheSongsOfOne() throws InterruptedException {
        MediaLibrary.MediaDirectory albums = _root.childAt(1);
        final int[] changes = {0};
        albums.addDirectoryChangeListener(sender -> changes[0]++);
        albums.attach();
        // The query has already begun when attach() returns, so inQuery is true before any wait.
        assertTrue(albums.inQuery());
        waitFor("albums", () -> !albums.inQuery());
        // The listener counts one change, sent when the query completes.
        assertEquals(1, changes[0]);
        assertEquals(3, albums.type());
        assertEquals("Blue Hours,First Light,Second Wind", titles(albums));
        assertEquals("Alpha", ((MediaLibrary.AlbumMediaItem) albums.itemAt(1)).artist());
        // One section per first letter of the album titles: Blue Hours, First Light and Second
        // Wind give B, F, S.
        assertEquals("[B, F, S]", java.util.Arrays.toString(albums.sectionMap().getSections()));

        MediaLibrary.MediaDirectory album = albums.childAt(1);
        album.attach(false);
        assertEquals(7, album.type());
        assertTrue(album.hasContent());
        assertEquals("Dawn,Morning", titles(album));
        SongList songs = album.makeSongList();
        assertEquals(1200, songs.itemAt(1).duration());
        assertEquals(1, songs.itemAt(1).albumId());

        // the last detach drops the items; the next attach reads them again
        album.detach();
        // The items are gone after the last detach, so count() reads 0 until the directory is
        // attached again.
        assertEquals(0, album.count());
        album.attach(false);
        assertEquals(2, album.count());
    }

    @Test
    public void searchNarrowsSongs() {
        MediaLibrary.MediaDirectory songs = _root.childAt(2);
        songs.attach(false);
        assertEquals("Azure,Breeze,Dawn,Morning,Night", titles(songs));
        // The match ignores case: "OR" finds Morning, and no other song contains those letters.
        MediaLibrary.MediaDirectory found = songs.search("OR");
        found.attach(false);
        assertEquals("Morning", titles(found));
        // Maps the result's index back to the parent list: Morning is at index 3 of Azure, Breeze,
        // Dawn, Morning, Night.
        assertEquals(3, found.mapParentItemIndex(0));
        // "%" matches as a plain character, and no title contains it, so the result is empty
        // rather than every song.
        MediaLibrary.MediaDirectory wildcard = songs.search("%");
        wildcard.attach(false);
        assertEquals(0, wildcard.count());

        // an artist's album list searches only that artist's songs
        MediaLibrary.MediaDirectory artists = _root.childAt(0);
        artists.attach(false);
        MediaLibrary.MediaDirectory alpha = artists.childAt(0);
        alpha.attach(false);
        assertEquals(2, alpha.type());
        assertEquals("First Light,Second Wind", titles(alpha));
        // Searching all songs for "e" would also match Azure. Within Alpha's albums, only Breeze
        // is found.
        MediaLibrary.MediaDirectory alphaSongs = alpha.searchContents("e");
        alphaSongs.attach(false);
        assertEquals("Breeze", titles(alphaSongs));
    }
}
