package com.obmelio.jp.onkyoremote.medialib;

public class MediaSectionData
{
 public int index; // media index (i.e. 100th song in music list)
 public char ch;   // character (i.e. #)

 public MediaSectionData(int index, char ch)
 {
  this.index = index;
  this.ch = ch;
 }

 @Override
 public String toString()
 {
  // The character alone is the section label.
  return ch+"";
 }
}
