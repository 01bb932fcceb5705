/*
 * Base for content pages that report directory, content and album-content selections to an
 * optional Delegate, passing itself along. Each hook does nothing when the delegate is null.
 */
package com.obmelio.jp.onkyoremote.view.controlpage.upnp;

import android.content.Context;

import com.obmelio.jp.onkyoremote.medialib.MediaLibrary.MediaDirectory;
import com.obmelio.jp.onkyoremote.view.controlpage.netusb.NetUsbPage;

public abstract class UpnpContentPage extends NetUsbPage {
    /**
     * Implemented by whoever receives selections. Album-content selections carry the album
     * directory together with the album and song indexes.
     */
    public interface Delegate {
        public void  onDirectorySelectedAtIndex(UpnpContentPage page, int index);
        public void  onContentSelectedAtIndex(UpnpContentPage page, int index);
        public void  onAlbumContentSelectedAtIndex(UpnpContentPage page, MediaDirectory album, int albumIndex, int contentIndex);
    }
    
    private Delegate  _delegate;
    
    protected UpnpContentPage(Context context, Delegate  delegate) {
        super(context);
        
        _delegate = delegate;
    }
    
    protected void onDirectorySelectedAtIndex(int index) {
        if (_delegate != null) {
            _delegate.onDirectorySelectedAtIndex(this, index);
        }
    }
    
    protected void onContentSelectedAtIndex(int index) {
        if (_delegate != null) {
            _delegate.onContentSelectedAtIndex(this, index);
        }
    }
    
    protected void onAlbumContentSelectedAtIndex(MediaDirectory album, int albumIndex, int contentIndex) {
        if (_delegate != null) {
            _delegate.onAlbumContentSelectedAtIndex(this, album, albumIndex, contentIndex);
        }
    }
}
