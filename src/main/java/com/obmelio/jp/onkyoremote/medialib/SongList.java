/*
 * Indexed view of a directory's songs with a selectable current position.
 */
package com.obmelio.jp.onkyoremote.medialib;

public interface SongList
{
 public MediaLibrary.MediaDirectory directory();
 public int count();
 public int currentIndex();
 public void setCurrentIndex(int index);
 public MediaLibrary.ContentItem itemAt(int index);
}
