/*
 * Base for pages that list a MediaDirectory in a ListView with an optional search bar header. If
 * the directory is still querying, initContentList defers content setup, the search bar and the
 * default scroll to the first directory change. View attach and detach pair the directory's attach
 * and detach with its change listener, and detach also clears the adapter filter. The _ignoreClick
 * and _cancelListViewTouch flags let a tap that closes the keyboard, or a click after a content
 * tip, pass without selecting a row.
 */
package com.obmelio.jp.onkyoremote.view.controlpage.upnp;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.medialib.MediaLibrary.DirectoryChangeListener;
import com.obmelio.jp.onkyoremote.medialib.MediaLibrary.MediaDirectory;
import com.obmelio.jp.onkyoremote.view.TipsService;
import com.obmelio.jp.onkyoremote.view.Utils;
import com.obmelio.jp.onkyoremote.view.Utils.FirstLayoutObserver;

public abstract class  UpnpMediaDirectoryBase extends UpnpContentPage {
    /**
     * Directories with this many items or fewer get neither the search bar nor fast scroll.
     */
    protected static final int   NO_SEARCH_BAR_ITEM_COUNT = 20;
    
    protected Iscp     _iscp;
    protected UpnpSelectorControlPage  _owner;
    
    protected MediaDirectory    _dir;
    protected ListView          _contentList;
    protected MediaDirectoryAdapter _adapter;
    
    private   View  _searchBar;
    private   boolean   _searchBarAdded;
    private   EditText  _searchEdit;
    private   Button    _cancelButton;
    
    private   TipsService  _tipsService;
    private   boolean   _ignoreClick;
    private   boolean   _cancelListViewTouch;
    
    /**
     * True while the directory was still querying at initContentList time. The first
     * onDirectoryChanged clears it and runs the deferred setup.
     */
    private   boolean   _waitQueryComplete;
    
    protected UpnpMediaDirectoryBase(Context context, Iscp iscp, UpnpSelectorControlPage owner) {
        super(context, owner);
        
        _iscp  = iscp;
        _owner = owner;
        
        _tipsService = TipsService.getSharedInstance();
    }
    
    public void setDirectory(MediaDirectory dir) {
        _dir = dir;
    }
    
    public void initContentList(ListView contentList, MediaDirectoryAdapter adapter) {
        _contentList = contentList;
        _adapter = adapter;
         
        _contentList.setFocusable(true);
        
        _contentList.setFastScrollAlwaysVisible(false);
        _contentList.setFastScrollEnabled(false);

        _contentList.setOnScrollListener(_listViewOnScrollListener);
        
        // _dir must be set before this call, since its query state decides whether setup runs now
        // or later.
        _waitQueryComplete = _dir.inQuery();
        if (!_waitQueryComplete) {
            initContents();
        }
        
        if (!_waitQueryComplete) {
            // The adapter is set only in addSearchBar, after the header, because older ListView
            // versions reject addHeaderView once an adapter is set.
            addSearchBar();
            setDefaultScrollPosition();
        }
    }
    
    /**
     * The scroll waits for the first layout so getView().getHeight() is known when the offset is
     * computed.
     */
    protected void setDefaultScrollPosition() {
        Utils.registerFirstLayoutObserver(_contentList, new FirstLayoutObserver() {
            @Override
            public void onLayout() {
                scrollToDefaultPosition();
            }
        });
    }
    
    /**
       Override by sub-classes for additional initialization on UI controls.
     */
    protected void initContents() {
        // Fast scroll is enabled only for lists longer than 20 rows, and only when the adapter
        // reports a section map.
        if (_adapter.getCount() > NO_SEARCH_BAR_ITEM_COUNT) {
            _contentList.setFastScrollAlwaysVisible(_adapter.hasSectionMap());
            _contentList.setFastScrollEnabled(_adapter.hasSectionMap());
        }
    }
    
    /**
       Override by sub-classes to issue actual content list scrolling.
     */
    protected void scrollToDefaultPosition() {
    }
    
    private void addSearchBar() {
        // The header is shown only when the directory is searchable and has more than 20 items.
        // _searchBarAdded prevents adding it twice and lets a later call remove it.
        if (!_dir.canSearch() || _dir.count() <= NO_SEARCH_BAR_ITEM_COUNT) {
            if (_searchBarAdded) {
                _contentList.removeHeaderView(_searchBar);
                _searchBarAdded = false;
            }
        }
        else {
            if (!_searchBarAdded) {
                if (_searchBar == null) {
                    createSearchBar();
                }
                
                _contentList.addHeaderView(_searchBar);
                _searchBarAdded = true;
            }
        }
        
        // Set on every call so the list picks up a header added or removed just above.
        _contentList.setAdapter(_adapter);
    }
    
    private void createSearchBar() {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _searchBar = inflater.inflate(R.layout.layout_upnp_search_cell, null);
        
        _searchEdit = (EditText)_searchBar.findViewById(R.id.search_edit_text);
        _searchEdit.setEnabled(true);
        
        _searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit pushes the whole text as the filter. Empty text becomes null in
                // setFilter, which ends search mode and hides the cancel button.
                _adapter.setFilter(_searchEdit.getText().toString());
                if (_adapter.getFilter() != null) {
                    _cancelButton.setVisibility(View.VISIBLE);
                    _contentList.setFastScrollAlwaysVisible(false);
                    _contentList.setFastScrollEnabled(false);
                }
                else {
                    _cancelButton.setVisibility(View.GONE);
                }
            }
        });
        
        _searchEdit.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Done, fast scroll follows hasSectionMap, which stays false while a filter is
                // set.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    _contentList.setFastScrollAlwaysVisible(_adapter.hasSectionMap());
                    _contentList.setFastScrollEnabled(_adapter.hasSectionMap());
                    
                    closeKeyboard();
                    
                    return true;
                }
                else {
                    return false;
                }
            }
        });
        
        _cancelButton = (Button)_searchBar.findViewById(R.id.cancel_button);
        _cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelFilter();
            }
        });
    }
    
    protected void cancelFilter() {
        // Clearing the text runs afterTextChanged and removes the filter first, so hasSectionMap
        // below sees no filter and can restore fast scroll.
        _searchEdit.setText("");
        _contentList.setFastScrollAlwaysVisible(_adapter.hasSectionMap());
        _contentList.setFastScrollEnabled(_adapter.hasSectionMap());
        
        closeKeyboard();
    }
    
    @Override
    protected void onViewAttached(View v) {
        super.onViewAttached(v);
        
        // The listener is added before attach and removed after detach, so changes raised between
        // the two reach onDirectoryChanged.
        _dir.addDirectoryChangeListener(_directoryChangeListener);
        _dir.attach(true);
    }

    @Override
    protected void onViewDetached(View v) {
        super.onViewDetached(v);
        
        // Clearing the filter gives the adapter a chance to release any search state before the
        // directory is detached.
        _adapter.setFilter(null);
        
        _dir.detach();
        _dir.removeDirectoryChangeListener(_directoryChangeListener);
    }
    
    private DirectoryChangeListener  _directoryChangeListener = new DirectoryChangeListener () {
        @Override
        public void onDirectoryChanged(MediaDirectory sender) {
            UpnpMediaDirectoryBase.this.onDirectoryChanged();
        }
    };
    
    protected void onDirectoryChanged() {
        // The deferred setup runs once. Here the scroll is issued directly rather than through the
        // first-layout observer.
        if (_waitQueryComplete) {
            _waitQueryComplete = false;
            
            initContents();
            addSearchBar();
            scrollToDefaultPosition();
        }
        
        _adapter.notifyDataSetChanged();
    }
    
    /**
     * Returns true to consume the event. A touch that starts while the search field has focus only
     * closes the input, and its move and outside events up to ACTION_UP are consumed as well.
     */
    protected boolean onMediaItemTouch(View v, MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            _cancelListViewTouch = false;
            if (_searchEdit != null && _searchEdit.hasFocus()) {
                closeInput();
                _cancelListViewTouch = true;
                return true; // ignore event
            }
        }
        
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Lifting or cancelling always closes an open content tip, and a cancelled gesture
            // also drops a pending click suppression.
            _tipsService.closeContentTips();
            if (action == MotionEvent.ACTION_CANCEL) {
                _ignoreClick = false;
            }
        }
        
        if (_cancelListViewTouch) {
            if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_OUTSIDE) {
                return true; // ignore
            }
            if (action == MotionEvent.ACTION_UP) {
                _cancelListViewTouch = false;
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Returns false once after showContentTips, consuming the next click; otherwise it returns
     * true.
     */
    protected boolean acceptClick() {
        boolean doClick = false;
        if (_ignoreClick) {
            _ignoreClick = false;
        }
        else {
            doClick = true;
        }
        
        return doClick;
    }
    
    protected void showContentTips(View targetView, String text) {
        _tipsService.showContentTips(targetView, text, TipsService.Type.ContentIInfo);
        _ignoreClick = true;
    }
    
    private OnScrollListener _listViewOnScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
        
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Any scroll closes tips and drops the click suppression, so a later click is not
            // swallowed.
            _tipsService.closeContentTips();
            _ignoreClick = false;
        }
    };
    
    //
    // Inner type
    //
    
    protected abstract static class MediaDirectoryAdapter extends BaseAdapter implements SectionIndexer  {
        /**
         * _originalDir is the unfiltered directory; subclasses decide which rows a filter
         * produces.
         */
        protected MediaDirectory    _originalDir;
        private   LayoutInflater    _inflater;
        private   String            _filter;
        
        protected MediaDirectoryAdapter(Context context, MediaDirectory dir) {
            _originalDir = dir;
            _inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        public String getFilter() {
            return _filter;
        }
        
        /**
         * An empty string is treated as null. changed is true only when the normalized value
         * differs by content: "a" to "a" is no change, while "a" to null or null to "a" is.
         */
        public boolean setFilter(String filter) {
            if (filter != null && filter.isEmpty())
                filter = null;
            
            final boolean changed = (filter != _filter && (filter == null || _filter == null || !filter.equals(_filter)));
            if (changed) {
                _filter = filter;
            }
            
            return changed;
        }
        
        @Override
        public Object getItem(int position) {
            // Items and ids are plain positions; subclasses map positions to data themselves.
            return position;
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getView(_inflater, position, convertView);
        }
        
        abstract protected View  getView(LayoutInflater inflater, int position, View view);
        
        public boolean hasSectionMap() {
            // Section indexing is offered only without a filter, when positions follow the
            // original directory's section map. Under a filter, getSections returns null and the
            // position lookups return 0.
            return (_filter == null && _originalDir.sectionMap() != null);
        }
        
        @Override
        public Object[] getSections() {
            if (hasSectionMap()) {
                return _originalDir.sectionMap().getSections();
            }
            else {
                return null;
            }
        }
        
        @Override
        public int getPositionForSection(int sectionIndex) {
            if (hasSectionMap()) {
                return _originalDir.sectionMap().getPositionForSection(sectionIndex);
            }
            else {
                return 0;
            }
        }
        
        @Override
        public int getSectionForPosition(int position) {
            if (hasSectionMap()) {
                return _originalDir.sectionMap().getSectionForPosition(position);
            }
            else {
                return 0;
            }
        }
    }
}
