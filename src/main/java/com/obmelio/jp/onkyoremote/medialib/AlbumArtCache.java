/*
 * Loads album art images on one background thread, keeps up to 32 decoded bitmaps, and posts each
 * result to the UI thread as a drawable. A map of in-flight loads both stops duplicate loads of
 * one AlbumArt and marks cancellation: a load whose entry is gone when it finishes delivers
 * nothing. Paths that cannot be opened or decoded deliver the default art.
 */
package com.obmelio.jp.onkyoremote.medialib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.LruCache;

import com.obmelio.jp.onkyoremote.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Loads album art off the UI thread and hands it to AlbumArt.imageLoaded on the UI thread. One
 * AlbumArt stands for each path, so items of one album share a single load.
 */
class AlbumArtCache
{
 /**
  * Daemon threads do not keep the JVM from exiting; MediaLibrary's query executor uses the same
  * factory.
  */
 static final ThreadFactory DAEMON = new ThreadFactory()
 {
  @Override
  public Thread newThread(Runnable r)
  {
   Thread t = new Thread(r, "MediaLibrary");
   t.setDaemon(true);
   return t;
  }
 };
 private static final int KEPT_IMAGES = 32;

 private final Context _context;
 private final Handler _handler;
 private final ExecutorService _loader = Executors.newSingleThreadExecutor(DAEMON);
 private final HashMap<String, AlbumArt> _arts = new HashMap<String, AlbumArt>();
 private final HashMap<AlbumArt, Future<?>> _loading = new HashMap<AlbumArt, Future<?>>();
 /**
  * With no sizeOf override the LruCache counts entries, so it keeps 32 bitmaps whatever their
  * size.
  */
 private final LruCache<String, Bitmap> _images = new LruCache<String, Bitmap>(KEPT_IMAGES);

 AlbumArtCache(Context context, Handler uiHandler)
 {
  _context = context;
  _handler = uiHandler;
 }

 /**
  * The shared AlbumArt of a path (null: the default art).
  */
 AlbumArt albumArt(String path)
 {
  synchronized (_arts)
  {
   AlbumArt art = _arts.get(path);
   if (art == null)
   {
    art = new AlbumArt(this, path);
    _arts.put(path, art);
   }
   return art;
  }
 }

 public Drawable defaultAlbumArt()
 {
  return _context.getResources().getDrawable(R.drawable.jct_album_art);
 }

 /**
  * A path that gives no image is answered with the default art.
  */
 public void load(final AlbumArt art)
 {
  synchronized (_loading)
  {
   // An art already loading gets its single delivery from that load.
   if (_loading.containsKey(art))
    return;
   final Bitmap image = _images.get(art.path());
   if (image != null)
   {
    deliver(art, image);
    return;
   }
   _loading.put(art, _loader.submit(new Runnable()
   {
    @Override
    public void run()
    {
     Bitmap image = decode(art.path());
     if (image != null)
      _images.put(art.path(), image);
     synchronized (_loading)
     {
      // cancelled meanwhile
      if (_loading.remove(art) == null)
       return;
     }
     deliver(art, image);
    }
   }));
  }
 }

 public void cancel(AlbumArt art)
 {
  synchronized (_loading)
  {
   Future<?> load = _loading.remove(art);
   if (load != null)
    load.cancel(false);
  }
 }

 private void deliver(final AlbumArt art, final Bitmap image)
 {
  _handler.post(new Runnable()
  {
   @Override
   public void run()
   {
    // A null image, from a failed open or decode, becomes the default art.
    art.imageLoaded(image != null ? new BitmapDrawable(_context.getResources(), image) : defaultAlbumArt());
   }
  });
 }

 private Bitmap decode(String path)
 {
  try
  {
   InputStream in = _context.getContentResolver().openInputStream(Uri.parse(path));
   if (in == null)
    return null;
   try
   {
    // decodeStream returns null for data it cannot decode, which also leads to the default art.
    return BitmapFactory.decodeStream(in);
   }
   finally
   {
    in.close();
   }
  }
  catch (IOException | SecurityException e)
  {
   // no art for this album
   return null;
  }
 }
}
