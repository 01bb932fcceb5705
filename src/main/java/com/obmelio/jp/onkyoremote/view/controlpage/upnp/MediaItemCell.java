/*
 * Runs one row of a UPnP list. onFinishInflate finds the labels and icon and installs the touch,
 * click and long-press listeners; assignItem binds owner, list index and item each time a row is
 * reused and moves the album-art registration to the new item. Art arrives through
 * albumArtChanged. Clicks hand the index back to the owner, which decides what opening it means.
 */
package com.obmelio.jp.onkyoremote.view.controlpage.upnp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.medialib.AlbumArtHandler;
import com.obmelio.jp.onkyoremote.medialib.MediaLibrary;

/**
 * One row of a UPnP list page. The pages set no item listener on their ListView, so the cell takes
 * its own taps: a tap opens a directory or plays a song through the owner, a long press shows the
 * title as a tip, and every touch first goes to the owner, which may swallow it.
 */
public class MediaItemCell extends LinearLayout implements AlbumArtHandler {
    private UpnpMediaDirectoryBase _owner;
    /**
     * The owner's list index, passed back unchanged on selection.
     */
    private int _index;
    private MediaLibrary.MediaItem _item;

    private TextView _titleLabel;
    private TextView _subtitleLabel;
    /**
     * Null where the row layout has no icon; art is then never asked for, so albumArtChanged is
     * not reached.
     */
    private ImageView _iconView;

    public MediaItemCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _titleLabel = (TextView)findViewById(R.id.title_label);
        _subtitleLabel = (TextView)findViewById(R.id.subtitle_label);
        _iconView = (ImageView)findViewById(R.id.content_icon);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch so no click or long press follows; with no
                // owner the touch goes on as usual.
                return _owner != null && _owner.onMediaItemTouch(v, event);
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The owner can swallow a click, as it does right after a tip.
                if (_owner == null || !_owner.acceptClick()) {
                    return;
                }
                // The album page resolves all its search rows, albums too, as content.
                if (_item instanceof MediaLibrary.ContentItem || _owner instanceof UpnpAlbumListPage) {
                    _owner.onContentSelectedAtIndex(_index);
                } else {
                    _owner.onDirectorySelectedAtIndex(_index);
                }
            }
        });
        // Not consumed: the click that follows is the one acceptClick swallows after a tip.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (_owner != null && _item != null) {
                    _owner.showContentTips(v, _item.title());
                }
                return false;
            }
        });
    }

    /**
     * Shows the item at the owner's list index: title, the artist of an album or a song as
     * subtitle, and the art where the layout has an icon.
     */
    public void assignItem(UpnpMediaDirectoryBase owner, int index, MediaLibrary.MediaItem item) {
        // A reused row stops listening to its old item's art; the handler was registered only when
        // an icon exists.
        if (_item != null && _iconView != null) {
            _item.removeAlbumArtHandler(this);
        }
        _owner = owner;
        _index = index;
        _item = item;

        // A null item leaves a blank title, a hidden subtitle and no art.
        _titleLabel.setText(item != null ? item.title() : "");
        String artist = null;
        if (item instanceof MediaLibrary.AlbumMediaItem) {
            artist = ((MediaLibrary.AlbumMediaItem)item).artist();
        } else if (item instanceof MediaLibrary.ContentItem) {
            artist = ((MediaLibrary.ContentItem)item).artist();
        }
        showSubtitle(artist);

        if (_iconView != null) {
            // Cleared first so a reused row does not show the previous item's art until the new
            // art arrives.
            _iconView.setImageDrawable(null);
            if (item != null) {
                item.queryAlbumArt(this);
            }
        }
    }

    /**
     * Subtitle of a song: bit 1 of the options shows its artist, bit 2 its album; 0 shows none.
     */
    public void setSubtitle(MediaLibrary.MediaItem item, int subtitleOptions) {
        // With options 3, artist "A" and album "B" this gives "A - B"; a null artist gives just
        // "B" with no separator; a non-song item gives an empty text, which hides the label.
        StringBuilder text = new StringBuilder();
        if (item instanceof MediaLibrary.ContentItem) {
            MediaLibrary.ContentItem content = (MediaLibrary.ContentItem)item;
            if ((subtitleOptions & 1) != 0 && content.artist() != null) {
                text.append(content.artist());
            }
            if ((subtitleOptions & 2) != 0 && content.album() != null) {
                text.append(text.length() > 0 ? " - " : "").append(content.album());
            }
        }
        showSubtitle(text.toString());
    }

    private void showSubtitle(String text) {
        if (_subtitleLabel != null) {
            _subtitleLabel.setText(text);
            // Hidden when null or empty, so the row shows only its title.
            _subtitleLabel.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void albumArtChanged(Drawable drawable) {
        _iconView.setImageDrawable(drawable);
    }
}
