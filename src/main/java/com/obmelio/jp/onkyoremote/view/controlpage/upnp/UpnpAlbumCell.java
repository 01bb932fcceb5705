/*
 * Binds one album to a recycled list row and, while the page marks the album expanded, fills an
 * inner frame with one song row per track. assignView rebinds the row: it moves the album-art
 * callback to the new item and redraws. updateContents decides which song directory the row holds,
 * attaches it and listens for its changes, and onDirectoryChanged redraws once a read finishes.
 * The held directory is let go on collapse, when the row is bound to another album, and when the
 * row leaves the window. onAttachedToWindow takes it up again.
 */
package com.obmelio.jp.onkyoremote.view.controlpage.upnp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.medialib.AlbumArtHandler;
import com.obmelio.jp.onkyoremote.medialib.MediaLibrary;

/**
 * One album of the album list page: its art, title and (when the page wants it) artist. A tap on
 * the album expands or collapses it; while expanded the cell lists the album's songs below, and a
 * tap on a song plays it through the owner.
 */
public class UpnpAlbumCell extends LinearLayout implements AlbumArtHandler, MediaLibrary.DirectoryChangeListener {
    private UpnpAlbumListPage _owner;
    /**
     * With _position, this finds the album's song directory through childAt(_position).
     */
    private MediaLibrary.MediaDirectory _albumList;
    private int _position;
    private MediaLibrary.AlbumMediaItem _item;
    /** The expanded album's songs, attached while this cell shows them. */
    private MediaLibrary.MediaDirectory _album;

    private ImageView _albumArtView;
    private TextView _titleLabel;
    private TextView _artistLabel;
    private LinearLayout _contentFrame;

    public UpnpAlbumCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These lookups must run before assignView, which writes to the labels and the frame.
        _albumArtView = (ImageView)findViewById(R.id.album_art_view);
        _titleLabel = (TextView)findViewById(R.id.title_label);
        _artistLabel = (TextView)findViewById(R.id.artist_label);
        _contentFrame = (LinearLayout)findViewById(R.id.content_frame);

        // the album row is the cell's first child
        View albumRow = getChildAt(0);
        albumRow.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return _owner != null && _owner.onMediaItemTouch(v, event);
            }
        });
        albumRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click is ignored while the owner refuses clicks, for example during a touch
                // the owner handles itself.
                if (_owner != null && _owner.acceptClick()) {
                    // The page keeps the expanded state by album id, so it survives row recycling.
                    // updateContents then reads the state back to show or hide the songs.
                    _owner.toggleExpandAlbum(_item.id());
                    updateContents();
                }
            }
        });
        albumRow.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (_owner != null) {
                    _owner.showContentTips(v, _item.title());
                }
                // Returning false reports the long press as not consumed.
                return false;
            }
        });
    }

    public void assignView(UpnpAlbumListPage owner, MediaLibrary.MediaDirectory albumList, int position, MediaLibrary.AlbumMediaItem item) {
        // A recycled row first stops the previous album's art from reaching it. Otherwise a late
        // callback could paint the old album's art here.
        if (_item != null) {
            _item.removeAlbumArtHandler(this);
        }
        _owner = owner;
        _albumList = albumList;
        _position = position;
        _item = item;

        _titleLabel.setText(item.title());
        _artistLabel.setText(item.artist());
        _artistLabel.setVisibility(owner.isShowArtistName() ? View.VISIBLE : View.GONE);
        // Clears the last album's art until queryAlbumArt delivers the new one through
        // albumArtChanged.
        _albumArtView.setImageDrawable(null);
        item.queryAlbumArt(this);

        updateContents();
    }

    /**
     * Lists the songs of an expanded album once they are read (onDirectoryChanged); a collapsed
     * album lists none and lets its songs go.
     */
    private void updateContents() {
        // Collapsed gives a null album, so a directory held from an earlier expand is released
        // below. Expanded gives the child directory at this row's position.
        boolean expanded = _owner.isExpanded(_item.id());
        MediaLibrary.MediaDirectory album = expanded ? _albumList.childAt(_position) : null;
        // Listeners are swapped only when the directory changes, so redrawing the same expanded
        // album attaches it just once.
        if (album != _album) {
            releaseAlbum();
            _album = album;
            if (album != null) {
                album.addDirectoryChangeListener(this);
                // Each attach here is matched by the detach in releaseAlbum.
                album.attach();
            }
        }

        _contentFrame.removeAllViews();
        // While the directory is still being read, nothing is listed. Its change notice calls
        // updateContents again to fill the frame.
        if (album != null && !album.inQuery()) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (int i = 0; i < album.count(); i++) {
                // The loop index is copied to a final variable so each song's click keeps its own
                // index.
                final int index = i;
                MediaItemCell cell = (MediaItemCell)inflater.inflate(R.layout.layout_upnp_song_cell, _contentFrame, false);
                cell.assignItem(_owner, i, album.itemAt(i));
                cell.setSubtitle(album.itemAt(i), 0);
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (_owner.acceptClick()) {
                            // The owner gets the directory, the album's position and the song's
                            // index, and plays from them.
                            _owner.onAlbumContentSelectedAtIndex(album, _position, index);
                        }
                    }
                });
                _contentFrame.addView(cell);
            }
        }
        // The frame's visibility follows the expanded state alone, so an expanded album still
        // being read shows an empty frame.
        _contentFrame.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    private void releaseAlbum() {
        if (_album != null) {
            _album.removeDirectoryChangeListener(this);
            _album.detach();
            _album = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // _owner is null until the first assignView, and updateContents needs it.
        if (_owner != null) {
            updateContents();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving the window releases the directory and its listener. onAttachedToWindow attaches
        // it again if the album is still expanded.
        releaseAlbum();
    }

    @Override
    public void onDirectoryChanged(MediaLibrary.MediaDirectory sender) {
        // Notices from a directory this row no longer holds are ignored.
        if (sender == _album) {
            updateContents();
        }
    }

    @Override
    public void albumArtChanged(Drawable drawable) {
        _albumArtView.setImageDrawable(drawable);
    }
}
