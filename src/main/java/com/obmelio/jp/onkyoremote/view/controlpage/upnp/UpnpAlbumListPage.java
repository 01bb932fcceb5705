/*
 * Shows a media directory as a list of album rows and keeps a set of expanded album ids and an
 * optional default album and song to scroll to. When a filter is typed into the search bar from
 * UpnpMediaDirectoryBase, the same list switches to search results: an album section, then a song
 * section. The adapter reads page state through _owner. List taps come back to
 * onContentSelectedAtIndex, which uses the adapter's position mapping to turn a search hit into an
 * album toggle or an album-content selection for the delegate.
 */
package com.obmelio.jp.onkyoremote.view.controlpage.upnp;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.medialib.MediaLibrary.AlbumMediaItem;
import com.obmelio.jp.onkyoremote.medialib.MediaLibrary.ContentItem;
import com.obmelio.jp.onkyoremote.medialib.MediaLibrary.DirectoryChangeListener;
import com.obmelio.jp.onkyoremote.medialib.MediaLibrary.MediaDirectory;
import com.obmelio.jp.onkyoremote.medialib.MediaLibrary.MediaItem;

import java.util.HashSet;

public final class UpnpAlbumListPage extends UpnpMediaDirectoryBase {
    /**
     * Cell heights in dp. They are used only to estimate how far the default song sits below the
     * top of its album row when scrolling to it.
     */
    private static final int ALBUM_CELL_HEIGHT = 50;
    private static final int SONG_CELL_HEIGHT = 40;
    
    /**
     * -1 means there is no default album, and then the content index is ignored. Both values must
     * be set through setDefaultIndex before createView, since initContents and
     * scrollToDefaultPosition read them.
     */
    private int _defaultAlbumIndex = -1;
    private int _defaultContentIndex;
    
    private boolean  _showArtistName;
    /**
     * Keyed by album id rather than row position, so a search hit can toggle its album directly by
     * id.
     */
    private HashSet<Integer>  _expandAlbum = new HashSet<Integer>();
    
    public UpnpAlbumListPage(Context context, Iscp iscp, UpnpSelectorControlPage owner) {
        super(context, iscp, owner);
    }
    
    public void setDefaultIndex(int albumIndex, int contentIndex) {
        _defaultAlbumIndex   = albumIndex;
        _defaultContentIndex = contentIndex;
    }
    
    @Override
    public void setDirectory(MediaDirectory dir) {
        _dir = dir;
    }
    
    @Override
    public View createView() {
        View view = inflateResourceLayout(R.layout.layout_upnp_album_list);
        ListView contentList = (ListView)view.findViewById(R.id.content_list);
        
        // The artist-name flag is fixed once per view from the directory's type: type 2 turns it
        // off and any other type turns it on. _dir must already be set through setDirectory.
        if (_dir.type() == 2) {
            _showArtistName = false;
        }
        else {
            _showArtistName = true;
        }
        
        // initContentList may defer initContents, the search bar and the default scroll until the
        // directory finishes its query.
        initContentList(contentList, new AlbumDirectoryAdapter(this, _dir));
        
        return setView(view);
    }
    
    protected boolean isShowArtistName() {
        return _showArtistName;
    }
    
    /**
     * Flips membership of the album id and returns the new state: true if it was added, false if
     * it was removed.
     */
    protected boolean toggleExpandAlbum(Integer id) {
        boolean  expand = true;
        if (false == _expandAlbum.contains(id)) {
            _expandAlbum.add(id);
            expand = true;
        }
        else {
            _expandAlbum.remove(id);
            expand = false;
        }
        
        return expand;
    }
    
    protected boolean isExpanded(Integer id) {
        return _expandAlbum.contains(id);
    }
    
    @Override
    protected void initContents() {
        super.initContents();
        
        // Puts the default album into the expanded set before the list is first scrolled to it.
        if (_defaultAlbumIndex != -1) {
            MediaItem album = _dir.itemAt(_defaultAlbumIndex);
            _expandAlbum.add(album.id());
        }
    }
    
    @Override
    protected void scrollToDefaultPosition() {
        // The target row is the default album, shifted past any header view such as the search
        // bar. With no default album it is the first row after the headers.
        int index = _contentList.getHeaderViewsCount();
        if (_defaultAlbumIndex != -1)
            index += _defaultAlbumIndex;
        
        // An index of 0 means there is no header and no default album, so the list stays at its
        // top.
        if (index > 0) {
            final DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            int offset = 0;
            
            if (_defaultAlbumIndex != -1) {
                // Estimated distance in dp from the album top to the default song. For example,
                // contentIndex 3 gives 50 + 3*40 = 170 dp, which is 340 px at density 2.
                offset = ALBUM_CELL_HEIGHT + _defaultContentIndex * SONG_CELL_HEIGHT;
                offset = dip(offset, dm);
                
                // If the song row fits in the view with the album at the top, the album is simply
                // placed at the top. Otherwise half the view height is subtracted so the song
                // lands near the middle. For example, 340 + 80 >= 400 px gives offset 340 - 200 =
                // 140.
                if (offset + dip(SONG_CELL_HEIGHT, dm) < getView().getHeight())
                    offset = 0;
                else
                    offset -= (getView().getHeight()/2);
            }
            
            // setSelectionFromTop places the album row's top at this y, and negative values pull
            // it above the list top. Continuing the example, -140 + 2.0 is cast to -138.
            _contentList.setSelectionFromTop(index, (int) (0 - offset + dm.density));
        }
    }
    
    /**
     * Converts dp to pixels for the given metrics, truncating any fraction.
     */
    private int dip(int dp, DisplayMetrics dm) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm);
    }
    
    @Override
    protected void onContentSelectedAtIndex(int index) {
        final AlbumDirectoryAdapter adapter = (AlbumDirectoryAdapter)_adapter;
        // Without a filter, row positions are the directory's own, so the base delegate call
        // applies unchanged.
        if (adapter.getFilter() == null) {
            super.onContentSelectedAtIndex(index);
        }
        else {
            // ids holds the album id and the song id, with -1 where absent. Header and no-result
            // rows yield [-1, -1] and cause nothing.
            final int[] ids = adapter.mapSelectedIndexToAlbumContentId(index);
            if (ids[0] != -1) {
                int  albumIdx = _dir.indexForId(ids[0]);
                if (albumIdx != -1) {
                    // An album hit toggles that album, leaves search mode and jumps to the album
                    // in the full list. cancelFilter runs first because albumIdx refers to the
                    // unfiltered rows.
                    if (ids[1] == -1) {
                        toggleExpandAlbum(ids[0]);
                        
                        cancelFilter();
                        _contentList.setSelectionFromTop(_contentList.getHeaderViewsCount() + albumIdx , 0);
                    }
                    else {
                        // A song hit is reported against its album. The album child is attached
                        // only for the index lookup and is detached again whether or not the song
                        // is found.
                        MediaDirectory album = _dir.childAt(albumIdx);
                        if (album != null) {
                            album.attach(false);
                            
                            int  contentIdx = album.indexForId(ids[1]);
                            if (contentIdx != -1) {
                                onAlbumContentSelectedAtIndex(album, albumIdx, contentIdx);
                            }
                            
                            album.detach();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Serves rows for both modes. In full mode there is one row per item of the original
     * directory. In search mode, the album search and the song search each give a header plus
     * their results or one no-result row. positionToSearchCellData defines the search layout, and
     * getCount, isEnabled, getView and mapSelectedIndexToAlbumContentId all go through it.
     */
    protected static class AlbumDirectoryAdapter extends MediaDirectoryAdapter {
        private MediaDirectory _searchAlbums = null;
        private MediaDirectory _searchContents = null;
        
        /**
         * Search cell types, also stored as the view tag so a recycled view is reused only for the
         * same type. A SearchCellData type of 0 means none has been assigned.
         */
        private static final int      SEARCH_CELL_TAG_ALBUM_HEADER = 1;
        private static final int      SEARCH_CELL_TAG_ALBUM        = 2;
        private static final int      SEARCH_CELL_TAG_CONTENT_HEADER = 3;
        private static final int      SEARCH_CELL_TAG_CONTENT        = 4;
        private static final int      SEARCH_CELL_TAG_NO_ITEM        = 5;
        
        class SearchCellData {
            public int  index;
            public int  type;
        }
        
        private UpnpAlbumListPage    _owner;
        
        protected AlbumDirectoryAdapter(UpnpAlbumListPage owner, MediaDirectory dir) {
            super(owner.getContext(), dir);
            _owner = owner;
        }
        
        /**
         * Refreshes the list when either current search result reports a change. Listeners of
         * replaced searches are removed in setFilter.
         */
        private DirectoryChangeListener _searchResultChangeListener = new DirectoryChangeListener() {
            @Override
            public void onDirectoryChanged(MediaDirectory sender) {
                if (sender == _searchAlbums || sender == _searchContents) {
                    notifyDataSetChanged();
                }
            }    
        };
        
        @Override
        public boolean areAllItemsEnabled() {
            // Must be false because header rows report disabled in isEnabled.
            return false;
        }
        
        @Override
        public boolean isEnabled(int position) {
            boolean enabled = false;
            if (super.getFilter() == null) {
                enabled = true; // album content always enabled
            }
            else {
                // Headers and positions outside the mapping are not selectable, while album, song
                // and no-result rows are.
                final SearchCellData cd = positionToSearchCellData(position);
                if (cd == null) {
                    enabled =  false;
                }
                else {
                    if (cd.type == SEARCH_CELL_TAG_ALBUM || cd.type == SEARCH_CELL_TAG_CONTENT || cd.type == SEARCH_CELL_TAG_NO_ITEM) {
                        enabled = true;
                    }
                    else {
                        enabled = false;
                    }
                }
            }
            
            return enabled;
        }
        
        @Override
        public boolean setFilter(String filter) {
            boolean result = false;
            // Acts only when the normalized filter changed. Otherwise nothing reloads and false is
            // returned.
            if (super.setFilter(filter)) {
                result = true;
                
                boolean reload =  false;
                // Old searches are released before new ones start: the listener is removed, then
                // the search is detached and dropped. Clearing the filter leaves both fields null.
                if (_searchAlbums != null) {
                    _searchAlbums.removeDirectoryChangeListener(_searchResultChangeListener);
                    _searchAlbums.detach();
                    _searchAlbums = null;
                    reload = true;
                }
                
                if (_searchContents != null) {
                    _searchContents.removeDirectoryChangeListener(_searchResultChangeListener);
                    _searchContents.detach();
                    _searchContents = null;
                    reload = true;
                }
                
                // A non-empty filter starts an album search and a song search on the original
                // directory. Listeners are registered before either search is attached.
                if (getFilter() != null) {
                    _searchAlbums = _originalDir.search(filter);
                    _searchAlbums.addDirectoryChangeListener(_searchResultChangeListener);
                    
                    _searchContents = _originalDir.searchContents(filter);
                    _searchContents.addDirectoryChangeListener(_searchResultChangeListener);
                    
                    _searchAlbums.attach();
                    _searchContents.attach();
                    
                    reload = true;
                }
                
                if (reload) {
                    notifyDataSetChanged();
                }
            }
            
            return result;
        }
        
        @Override
        public int getCount() {
            int  count = 0;
            // Each search section gives one header, then nothing while its query runs, one
            // no-result row if it found nothing, or one row per result. For example, 3 albums and
            // 0 songs found gives 1 + 3 + 1 + 1 = 6.
            if (getFilter() != null) {
                // Search mode
                if (_searchAlbums != null) {
                    count += 1; // for album header
                    if (_searchAlbums.inQuery()) {
                        ;
                    }
                    else {
                        if (_searchAlbums.count() == 0) {
                            count += 1;
                        }
                        else {
                            count += _searchAlbums.count();
                        }
                    }
                }
                
                if (_searchContents != null) {
                    count += 1; // for content header
                    if (_searchContents.inQuery()) {
                        ;
                    }
                    else {
                        if (_searchContents.count() == 0) {
                            count += 1;
                        }
                        else {
                            count += _searchContents.count();
                        }
                    }
                }
            }
            else {
                count = _originalDir.count();
            }
            
            return count;
        }
        
        @Override
        protected View getView(LayoutInflater inflater, int position, View view) {
            return (getFilter() != null ? getSearchResultCell(inflater, position, view) : getAlbumListCell(inflater, position, view));
        }
        
        protected View getSearchResultCell(LayoutInflater inflater, int position, View view) {
            View  ret;
            
            SearchCellData cd = positionToSearchCellData(position);
            if (cd == null) {
                ret = null;
            }
            else {
                // Reuses the recycled view only if its tag holds the same cell type. Album and
                // song results share a layout but carry different tags, so one is not reused for
                // the other.
                if (view == null || view.getTag() == null || ((Integer)view.getTag()).intValue() != cd.type) {
                    int  resId = 0;
                    switch (cd.type) {
                    case SEARCH_CELL_TAG_ALBUM_HEADER:
                        resId = R.layout.layout_upnp_search_album_header;
                        break;
                        
                    case SEARCH_CELL_TAG_ALBUM:
                        resId = R.layout.layout_upnp_search_result_cell;
                        break;
                        
                    case SEARCH_CELL_TAG_CONTENT_HEADER:
                        resId = R.layout.layout_upnp_search_content_header;
                        break;
                        
                    case SEARCH_CELL_TAG_CONTENT:
                        resId = R.layout.layout_upnp_search_result_cell;
                        break;
                        
                    case SEARCH_CELL_TAG_NO_ITEM:
                        resId = R.layout.layout_upnp_search_no_result_cell;
                        break;
                        
                    default:
                        return null;
                    }
                    view = inflater.inflate(resId, null);
                }
                
                view.setTag(cd.type);
                
                // Headers and no-result rows need only the page. Result rows are bound to the
                // search result at the mapped index, with the list position passed along.
                if (cd.type == SEARCH_CELL_TAG_ALBUM_HEADER || cd.type == SEARCH_CELL_TAG_CONTENT_HEADER || cd.type == SEARCH_CELL_TAG_NO_ITEM) {
                    ((NonSelectableCell)view).initItem(_owner);
                }
                else if (cd.type == SEARCH_CELL_TAG_ALBUM) {
                    ((MediaItemCell)view).assignItem(_owner, position, _searchAlbums.itemAt(cd.index));
                }
                else if (cd.type == SEARCH_CELL_TAG_CONTENT) {
                    ((MediaItemCell)view).assignItem(_owner, position, _searchContents.itemAt(cd.index));
                }
                
                ret =  view;
            }
            
            return ret;
        }
        
        protected View getAlbumListCell(LayoutInflater inflater, int position, View view) {
            // Full-mode rows map one-to-one onto the original directory, and each item is cast to
            // AlbumMediaItem.
            final AlbumMediaItem item = (AlbumMediaItem)(_originalDir.itemAt(position));
            UpnpAlbumCell cell;
            if (view == null || !(view instanceof UpnpAlbumCell)) {
                cell = (UpnpAlbumCell)inflater.inflate(R.layout.layout_upnp_album_cell, null);
            }
            else {
                cell = (UpnpAlbumCell)view;
            }
            
            cell.assignView(_owner, _originalDir, position, item);
            
            return cell;
        }
        
        protected int[]  mapSelectedIndexToAlbumContentId(final int at) {
            int[] ids = new int[2];
            
            ids[0] = ids[1] = -1;
            
            // Outside search mode this always returns [-1, -1].
            if (getFilter() == null) {
                ;
            }
            else {
                final SearchCellData cd = positionToSearchCellData(at);
                if (cd == null) {
                    ;
                }
                else {
                    if (cd.type == SEARCH_CELL_TAG_ALBUM) {
                        MediaItem item = _searchAlbums.itemAt(cd.index);
                        if (item != null) {
                            ids[0] = item.id();
                            ids[1] = -1;
                        }
                    }
                    else if (cd.type == SEARCH_CELL_TAG_CONTENT) {
                        ContentItem item = (ContentItem)(_searchContents.itemAt(cd.index));
                        if (item != null) {
                            ids[0] = item.albumId();
                            ids[1] = item.id();
                        }
                    }
                }
            }
            
            return ids;
        }
        
        /**
         * Walks the sections in order, subtracting each section's row count from position until it
         * falls inside one. With 3 albums and 2 songs found: 0 is the album header, 1–3 are albums
         * 0–2, 4 is the song header, 5–6 are songs 0–1, and anything later returns null.
         */
        private SearchCellData positionToSearchCellData(int position) {
            SearchCellData ret = new SearchCellData();
            
            if (_searchAlbums != null) {
                // album header
                if (position == 0) {
                    ret.type  = SEARCH_CELL_TAG_ALBUM_HEADER;
                    ret.index = 0;
                    return ret;
                }
                
                position -= 1;
                if (_searchAlbums.inQuery()) {
                    ;
                }
                else {
                    if (_searchAlbums.count() == 0) {
                        if (position == 0) {
                            ret.type  = SEARCH_CELL_TAG_NO_ITEM;
                            ret.index = 0;
                            return ret;
                        }
                        else {
                            // Skips the album no-result row so the song section's header sits at
                            // position 0.
                            position -= 1;
                        }
                    }
                    else {
                        if (position < _searchAlbums.count()) {
                            ret.type  = SEARCH_CELL_TAG_ALBUM;
                            ret.index = position;
                            return ret;
                        }
                        else {
                            position -= _searchAlbums.count();
                        }
                    }
                }
            }
            
            if (_searchContents != null) {
                // content header
                if (position == 0) {
                    ret.type  = SEARCH_CELL_TAG_CONTENT_HEADER;
                    ret.index = 0;
                    return ret;
                }
                position -= 1;
                if (ret.type == 0 && _searchContents.inQuery()) {
                    ;
                }
                else {
                    if (_searchContents.count() == 0) {
                        if (position == 0) {
                            ret.type  = SEARCH_CELL_TAG_NO_ITEM;
                            ret.index = 0;
                            return ret;
                        }
                    }
                    else {
                        if (position < _searchContents.count()) {
                            ret.type  = SEARCH_CELL_TAG_CONTENT;
                            ret.index = position;
                            return ret;
                        }
                    }
                }
            }
            
            // null when no search is active or position lies past the last row. isEnabled then
            // reports false, and getSearchResultCell returns no view.
            return null;
        }
    }
}
