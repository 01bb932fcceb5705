/*
 * Answers Android's fast-scroll SectionIndexer queries from a list of MediaSectionData start
 * indexes, returning 0 when the list is null or empty.
 */
package com.obmelio.jp.onkyoremote.medialib;

import android.widget.SectionIndexer;

import java.util.ArrayList;

public class MediaSection implements SectionIndexer
{
 private ArrayList<MediaSectionData> _sections;

 protected MediaSection(ArrayList<MediaSectionData> sections)
 {
  _sections = sections;
 }

 public Object[] getSections()
 {
  return _sections != null ? _sections.toArray() : new Object[] {};
 }

 public int getPositionForSection(int section)
 {
  if (_sections == null || _sections.size() == 0) return 0;
  if (section < _sections.size()) return _sections.get(section).index;
  else return _sections.get(_sections.size()-1).index;
 }

 public int getSectionForPosition(int position)
 {
  if (_sections == null || _sections.size() == 0) return 0;
  // Scans from the second section for the first start past position and returns the one before;
  // with starts 0,5,9, position 6 gives 1.
  for (int i=1; i<_sections.size(); i++)
  {
   if (_sections.get(i).index > position) return i-1;
  }
  return _sections.size()-1;
 }
}
