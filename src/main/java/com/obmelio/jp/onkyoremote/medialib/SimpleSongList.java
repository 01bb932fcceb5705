/*
 * Wraps a song list directory as a SongList, keeping a current index that falls back to 0 when set
 * out of range.
 */
package com.obmelio.jp.onkyoremote.medialib;

public class SimpleSongList implements SongList
{
 private MediaLibrary.MediaDirectory _dir;
 private int _currentIndex;

 protected SimpleSongList(MediaLibrary.SongListDirectory dir)
 {
  _dir = dir;
 }

 public MediaLibrary.MediaDirectory directory()
 {
  return _dir;
 }

 public int count()
 {
  return _dir.count();
 }

 public int currentIndex()
 {
  return _currentIndex;
 }

 public void setCurrentIndex(int index)
 {
  _currentIndex = index < 0 || _dir.count() <= index? 0 : index;
 }

 public MediaLibrary.ContentItem itemAt(int index)
 {
  // Out-of-range indexes yield null rather than throwing; items are cast to ContentItem.
  return index < 0 || _dir.count() <= index? null : (MediaLibrary.ContentItem) _dir.itemAt(index);
 }
}
