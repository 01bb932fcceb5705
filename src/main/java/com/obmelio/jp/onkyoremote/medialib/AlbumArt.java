/*
 * Tracks one album image path and the handlers waiting for it. queryAlbumArt registers a handler
 * and asks the cache to load the image. The cache then calls imageLoaded, which notifies and drops
 * every waiting handler. Removing the last handler cancels the pending load. A null path is
 * answered at once with the cache's default image.
 */
package com.obmelio.jp.onkyoremote.medialib;

import android.graphics.drawable.Drawable;

import java.util.HashSet;

final class AlbumArt
{
 private String _path;
 private HashSet<AlbumArtHandler> _handlers;
 private AlbumArtCache _albumArtCache;

 protected AlbumArt(AlbumArtCache albumArtCache, String path)
 {
  _albumArtCache = albumArtCache;
  _path = path;
 }

 public String path()
 {
  return _path;
 }

 protected void imageLoaded(Drawable image)
 {
  synchronized (this)
  {
   if (_handlers != null)
   {
    if (image != null)
    {
     for (AlbumArtHandler handler : _handlers)
     {
      handler.albumArtChanged(image);
     }
    }
    // Handlers are dropped even when image is null, so a failed load notifies no one.
    _handlers.clear();
    _handlers = null;
   }
  }
 }

 protected void queryAlbumArt(AlbumArtHandler handler)
 {
  if (_path == null)
  {
   handler.albumArtChanged(_albumArtCache.defaultAlbumArt());
  }
  else
  {
   // handlers are notified once the cache has loaded the image
   synchronized (this)
   {
    if (_handlers == null)
     _handlers = new HashSet<AlbumArtHandler>();
    _handlers.add(handler);
   }
   _albumArtCache.load(this);
  }
 }

 protected void removeAlbumArtHandler(AlbumArtHandler handler)
 {
  synchronized (this)
  {
   if (_handlers != null)
   {
    _handlers.remove(handler);
    if (_handlers.size() == 0)
    {
     _handlers = null;
     _albumArtCache.cancel(this);
    }
   }
  }
 }
}
