/*
 * Callback that receives an album image once it is available.
 */
package com.obmelio.jp.onkyoremote.medialib;

import android.graphics.drawable.Drawable;

public interface AlbumArtHandler
{
 void albumArtChanged(Drawable drawable);
}
