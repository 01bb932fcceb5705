/*
 * Reads artists, albums and songs from the media store into a tree of directories that the UI
 * browses. The root's three fixed items open lists built lazily by childAt and cached per item id.
 * Each directory holds its query's uri, selection, arguments and order, and reads its items when
 * first attached. Reads run on one daemon thread and results are posted back to the UI thread,
 * where a per-directory generation counter drops results outdated by a detach or a newer query.
 * Attach counts decide what stays loaded: the library's count registers a content observer that
 * requeries every attached directory, and a directory's last detach drops its items.
 */
package com.obmelio.jp.onkyoremote.medialib;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.util.GenericsObserver;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The phone's own music, read from Android's MediaStore. The root lists artists (type 1), albums
 * (type 3) and songs (type 6); an artist opens its albums (type 2), an album its songs (type 7).
 * Queries run on one background thread; directories change and tell their listeners on the UI
 * thread. initialize must run first, once the Application has a Context.
 */
public class MediaLibrary
{
 private static final Uri ARTISTS = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
 private static final Uri ALBUMS = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
 private static final Uri SONGS = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
 /**
  * Album art is addressed by appending an album id to this uri, so every item of one album
  * resolves to the same AlbumArt.
  */
 private static final Uri ALBUM_ART = Uri.parse("content://media/external/audio/albumart");
 /**
  * Limits song queries to rows the media store flags as music.
  */
 private static final String MUSIC = MediaStore.Audio.Media.IS_MUSIC + " != 0";
 /**
  * Appended to each sort column so lists sort without regard to case.
  */
 private static final String IGNORING_CASE = " COLLATE NOCASE";

 /**
  * Null until initialize runs.
  */
 private static MediaLibrary _instance;

 private final ContentResolver _resolver;
 private final Handler _handler;
 private final ExecutorService _queries = Executors.newSingleThreadExecutor(AlbumArtCache.DAEMON);
 private final AlbumArtCache _albumArtCache;
 private final MediaDirectory _root;
 private final HashSet<MediaDirectory> _attached = new HashSet<MediaDirectory>();
 private int _attachCount;
 private final ContentObserver _observer;

 public static void initialize(Context context)
 {
  _instance = new MediaLibrary(context.getApplicationContext());
 }

 public static MediaLibrary getSharedInstance()
 {
  return _instance;
 }

 private MediaLibrary(Context context)
 {
  _resolver = context.getContentResolver();
  _handler = new Handler(Looper.getMainLooper());
  _albumArtCache = new AlbumArtCache(context, _handler);
  _observer = new ContentObserver(_handler)
  {
   @Override
   public void onChange(boolean selfChange)
   {
    // Runs on the UI thread through _handler; each attached directory then requeries in the
    // background.
    for (MediaDirectory dir : new ArrayList<MediaDirectory>(_attached))
     dir.query(true);
   }
  };
  // The root has no uri, so query skips it and it keeps these fixed items; their ids 1, 3 and 6
  // are what childAt switches on.
  _root = new MediaDirectory(0, null, null, null, null, null);
  _root._items = new ArrayList<MediaItem>(Arrays.asList(
   new MediaItem(1, context.getString(R.string.mediaLibraryArtists), _albumArtCache.albumArt(null)),
   new MediaItem(3, context.getString(R.string.mediaLibraryAlbums), _albumArtCache.albumArt(null)),
   new MediaItem(6, context.getString(R.string.mediaLibrarySongs), _albumArtCache.albumArt(null))));
 }

 public MediaDirectory rootDirectory()
 {
  return _root;
 }

 /**
  * While the library is attached, a change of the phone's music reloads every attached directory.
  */
 public void attach()
 {
  // Only the first attach registers and only the matching last detach unregisters; true also
  // reports changes under descendant uris.
  if (_attachCount++ == 0)
   _resolver.registerContentObserver(SONGS, true, _observer);
 }

 public void detach()
 {
  // Extra detaches when the count is already zero are ignored.
  if (_attachCount > 0 && --_attachCount == 0)
   _resolver.unregisterContentObserver(_observer);
 }

 public interface DirectoryChangeListener
 {
  void onDirectoryChanged(MediaDirectory sender);
 }

 public static class MediaItem
 {
  private final int _id;
  private final String _title;
  private final AlbumArt _albumArt;

  MediaItem(int id, String title, AlbumArt albumArt)
  {
   _id = id;
   _title = title;
   _albumArt = albumArt;
  }

  public int id()
  {
   return _id;
  }

  public String title()
  {
   return _title;
  }

  /**
   * The handler gets the art once, on the UI thread; items without art get the default art.
   */
  public void queryAlbumArt(AlbumArtHandler handler)
  {
   _albumArt.queryAlbumArt(handler);
  }

  public void removeAlbumArtHandler(AlbumArtHandler handler)
  {
   _albumArt.removeAlbumArtHandler(handler);
  }
 }

 public static class AlbumMediaItem extends MediaItem
 {
  private final String _artist;

  AlbumMediaItem(int id, String album, String artist, AlbumArt albumArt)
  {
   super(id, album, albumArt);
   _artist = artist;
  }

  public String artist()
  {
   return _artist;
  }
 }

 /**
  * Not static, because it reaches the library's art cache and content resolver.
  */
 public class ContentItem extends MediaItem
 {
  private final int _albumId;
  private final String _artist, _album, _mimeType;
  private final int _duration;
  private final long _size;

  ContentItem(Cursor c)
  {
   // The cursor columns follow the song projection in read: 0 id, 1 title, 2 artist, 3 album, 4
   // album id, 5 duration, 6 mime type, 7 size; art is keyed by album id, so an album's songs
   // share one load.
   super(c.getInt(0), c.getString(1), _albumArtCache.albumArt(ContentUris.withAppendedId(ALBUM_ART, c.getInt(4)).toString()));
   _artist = c.getString(2);
   _album = c.getString(3);
   _albumId = c.getInt(4);
   _duration = c.getInt(5);
   _mimeType = c.getString(6);
   _size = c.isNull(7) ? -1 : c.getLong(7);
  }

  public int albumId()
  {
   return _albumId;
  }

  public String artist()
  {
   return _artist;
  }

  public String album()
  {
   return _album;
  }

  /**
   * Length in ms.
   */
  public int duration()
  {
   return _duration;
  }

  public String mimeType()
  {
   return _mimeType;
  }

  /**
   * Byte count, or -1 when unknown.
   */
  public long size()
  {
   return _size;
  }

  /**
   * The song's bytes, from the media store.
   */
  public InputStream openStream() throws IOException
  {
   // The song's uri is the songs uri with its media store id appended.
   InputStream in = _resolver.openInputStream(ContentUris.withAppendedId(SONGS, id()));
   if (in == null)
    throw new IOException("no stream for song " + id());
   return in;
  }
 }

 /**
  * The items of one query. Attached directories hold their items; the last detach drops them,
  * and the next attach queries again. inQuery is true until the items are there.
  */
 public class MediaDirectory
 {
  private final int _type;
  private final MediaDirectory _parent;
  private final Uri _uri;
  private final String _selection;
  private final String[] _args;
  private final String _order;
  private ArrayList<MediaItem> _items;
  private MediaSection _sections;
  private boolean _inQuery;
  private int _generation;
  private int _attachCount;
  /**
   * Child directories by item id, so reopening an item returns the same directory with its attach
   * count and items.
   */
  private final HashMap<Integer, MediaDirectory> _children = new HashMap<Integer, MediaDirectory>();
  private final GenericsObserver<DirectoryChangeListener> _listeners = new GenericsObserver<DirectoryChangeListener>();

  MediaDirectory(int type, MediaDirectory parent, Uri uri, String selection, String[] args, String order)
  {
   _type = type;
   _parent = parent;
   _uri = uri;
   _selection = selection;
   _args = args;
   _order = order;
  }

  public int type()
  {
   return _type;
  }

  public MediaDirectory parent()
  {
   return _parent;
  }

  public int count()
  {
   return _items != null ? _items.size() : 0;
  }

  public MediaItem itemAt(int index)
  {
   // Any index outside 0..count-1, or any index while items are not loaded, gives null.
   return index < 0 || count() <= index ? null : _items.get(index);
  }

  public boolean hasContent()
  {
   return false;
  }

  public SongList makeSongList()
  {
   return null;
  }

  /**
   * The directory an item opens: an artist's albums, an album's songs, or a root entry's list.
   */
  public MediaDirectory childAt(int index)
  {
   MediaItem item = itemAt(index);
   // Song lists have no children.
   if (item == null || hasContent())
    return null;
   MediaDirectory child = _children.get(item.id());
   if (child == null)
   {
    switch (_type)
    {
    case 0:
     if (item.id() == 1)
      child = new MediaDirectory(1, this, ARTISTS, null, null, MediaStore.Audio.Artists.ARTIST + IGNORING_CASE);
     else if (item.id() == 3)
      child = new MediaDirectory(3, this, ALBUMS, null, null, MediaStore.Audio.Albums.ALBUM + IGNORING_CASE);
     else
      child = new SongListDirectory(6, this, SONGS, MUSIC, null, MediaStore.Audio.Media.TITLE + IGNORING_CASE);
     break;
    case 1:
     // An artist's albums are selected by matching the artist name, which is the item's title.
     child = new MediaDirectory(2, this, ALBUMS, MediaStore.Audio.Albums.ARTIST + "=?", new String[] { item.title() }, MediaStore.Audio.Albums.ALBUM + IGNORING_CASE);
     break;
    // Reached from the album lists of type 2 and 3: the child holds the album's songs, selected by
    // album id and sorted by track number, then title.
    default:
     child = new SongListDirectory(7, this, SONGS, MUSIC + " AND " + MediaStore.Audio.Media.ALBUM_ID + "=?", new String[] { String.valueOf(item.id()) }, MediaStore.Audio.Media.TRACK + ", " + MediaStore.Audio.Media.TITLE + IGNORING_CASE);
     break;
    }
    _children.put(item.id(), child);
   }
   return child;
  }

  public void attach()
  {
   attach(true);
  }

  /**
   * With async false the items are read before this returns.
   */
  public void attach(boolean async)
  {
   if (_attachCount++ == 0)
    _attached.add(this);
   // A synchronous attach reads even while a background query runs; its read bumps the generation,
   // so the background result is later dropped.
   if (_items == null && (!async || !_inQuery))
    query(async);
  }

  public void detach()
  {
   if (_attachCount > 0 && --_attachCount == 0)
   {
    _attached.remove(this);
    // The root keeps its fixed items; others drop theirs, and the bump makes a query still running
    // discard its result.
    if (_uri != null)
    {
     _generation++;
     _inQuery = false;
     _items = null;
     _sections = null;
    }
   }
  }

  public boolean inQuery()
  {
   return _items == null || _inQuery;
  }

  public boolean canSearch()
  {
   // The root and an album's songs cannot be searched; type 2, an artist's albums, can.
   return _type != 0 && _type != 7;
  }

  /**
   * The items whose name holds the text, as a directory of the same kind.
   */
  public MediaDirectory search(String text)
  {
   // Reference comparison works because every directory's uri is one of the constants above.
   String column = _uri == ARTISTS ? MediaStore.Audio.Artists.ARTIST : _uri == ALBUMS ? MediaStore.Audio.Albums.ALBUM : MediaStore.Audio.Media.TITLE;
   return narrowed(hasContent(), _type, _uri, _selection, _args, column, text);
  }

  /**
   * The songs under this album list whose title holds the text.
   */
  public MediaDirectory searchContents(String text)
  {
   // Runs this directory's selection and arguments against the songs table, restricted to music.
   return narrowed(true, 6, SONGS, and(MUSIC, _selection), _args, MediaStore.Audio.Media.TITLE, text);
  }

  private MediaDirectory narrowed(boolean songs, int type, Uri uri, String selection, String[] args, String column, String text)
  {
   ArrayList<String> list = new ArrayList<String>();
   if (args != null)
    list.addAll(Arrays.asList(args));
   // Backslash is escaped first, then the wildcards, so the escapes added for % and _ are not
   // doubled; "50%_off" becomes "%50\%\_off%", which matches the literal text anywhere in the
   // column. The existing arguments come first, then this one, in the same order as their
   // placeholders.
   list.add("%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
   String where = and(selection, column + " LIKE ? ESCAPE '\\'");
   String[] whereArgs = list.toArray(new String[0]);
   String order = column + IGNORING_CASE;
   // The result's parent is this directory, which mapParentItemIndex searches.
   return songs ? new SongListDirectory(type, this, uri, where, whereArgs, order) : new MediaDirectory(type, this, uri, where, whereArgs, order);
  }

  /**
   * Index in the parent (the searched directory) of this search result's item, or -1.
   */
  public int mapParentItemIndex(int index)
  {
   MediaItem item = itemAt(index);
   // Matches by id in a linear scan of the parent's loaded items.
   return item != null && _parent != null ? _parent.indexForId(item.id()) : -1;
  }

  public int indexForId(int id)
  {
   for (int i = 0; i < count(); i++)
   {
    if (_items.get(i).id() == id)
     return i;
   }
   return -1;
  }

  /**
   * First-letter sections of a list sorted by name; null for the root and an album's songs.
   */
  public MediaSection sectionMap()
  {
   return _sections;
  }

  public void addDirectoryChangeListener(DirectoryChangeListener listener)
  {
   _listeners.add(listener);
  }

  public void removeDirectoryChangeListener(DirectoryChangeListener listener)
  {
   _listeners.remove(listener);
  }

  private void query(boolean async)
  {
   if (_uri == null)
    return;
   // Each query bumps the generation, so only the newest query's result is kept.
   final int generation = ++_generation;
   if (!async)
   {
    // Read on the calling thread; the listeners hear of it before this returns.
    loaded(read());
    return;
   }
   _inQuery = true;
   _queries.execute(new Runnable()
   {
    @Override
    public void run()
    {
     final ArrayList<MediaItem> items = read();
     _handler.post(new Runnable()
     {
      @Override
      public void run()
      {
       // A detach or a newer query since then makes this result stale.
       if (generation == _generation)
        loaded(items);
      }
     });
    }
   });
  }

  private ArrayList<MediaItem> read()
  {
   ArrayList<MediaItem> items = new ArrayList<MediaItem>();
   String[] projection;
   if (_uri == ARTISTS)
    projection = new String[] { MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST };
   else if (_uri == ALBUMS)
    projection = new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST };
   else
    projection = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.SIZE };
   Cursor c;
   try
   {
    c = _resolver.query(_uri, projection, _selection, _args, _order);
   }
   catch (SecurityException e)
   {
    // no permission to read the phone's music: an empty list
    return items;
   }
   if (c == null)
    return items;
   try
   {
    while (c.moveToNext())
    {
     // Each row is read by the column layout of the projection chosen above; an album's art is
     // keyed by its own id in column 0.
     if (_uri == ARTISTS)
      items.add(new MediaItem(c.getInt(0), c.getString(1), _albumArtCache.albumArt(null)));
     else if (_uri == ALBUMS)
      items.add(new AlbumMediaItem(c.getInt(0), c.getString(1), c.getString(2), _albumArtCache.albumArt(ContentUris.withAppendedId(ALBUM_ART, c.getInt(0)).toString())));
     else
      items.add(new ContentItem(c));
    }
   }
   finally
   {
    c.close();
   }
   return items;
  }

  private void loaded(ArrayList<MediaItem> items)
  {
   _items = items;
   _inQuery = false;
   _sections = null;
   // Only lists sorted by name get sections: not the root, and not an album's songs, which are
   // sorted by track.
   if (_type != 0 && _type != 7)
   {
    ArrayList<MediaSectionData> sections = new ArrayList<MediaSectionData>();
    for (int i = 0; i < items.size(); i++)
    {
     String title = items.get(i).title();
     char ch = title == null || title.isEmpty() ? '#' : Character.toUpperCase(title.charAt(0));
     if (!Character.isLetter(ch))
      ch = '#';
     // A section starts wherever the first letter differs from the previous item's. Example:
     // titles "3rd", "apple", "Banana", "berry" give sections at 0 for '#', 1 for 'A' and 2 for
     // 'B'.
     if (sections.isEmpty() || sections.get(sections.size() - 1).ch != ch)
      sections.add(new MediaSectionData(i, ch));
    }
    _sections = new MediaSection(sections);
   }
   // Listeners hear only after items and sections are in place.
   for (DirectoryChangeListener listener : _listeners.enumerate())
    listener.onDirectoryChanged(this);
  }
 }

 /**
  * A directory of songs, which plays as a song list.
  */
 public class SongListDirectory extends MediaDirectory
 {
  SongListDirectory(int type, MediaDirectory parent, Uri uri, String selection, String[] args, String order)
  {
   super(type, parent, uri, selection, args, order);
  }

  @Override
  public boolean hasContent()
  {
   return true;
  }

  @Override
  public SongList makeSongList()
  {
   // Each call wraps this directory in a new SimpleSongList.
   return new SimpleSongList(this);
  }
 }

 private static String and(String a, String b)
 {
  // Either side may be null; otherwise each is put in parentheses so an OR inside one cannot bind
  // across the AND, as and("a", "b") gives "(a) AND (b)".
  return a == null ? b : b == null ? a : "(" + a + ") AND (" + b + ")";
 }
}
