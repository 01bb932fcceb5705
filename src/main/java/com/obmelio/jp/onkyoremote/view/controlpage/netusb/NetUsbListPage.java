/*
 * Shows the receiver's active network or USB directory as a scrolling list and turns taps into
 * selection requests. ContentAdapter reads rows from the NetUsbDirectory on demand, and an
 * optional case-insensitive filter maps visible rows onto directory indices. A tap or back request
 * disables the page and starts a 3000 ms timer that shows a wait indicator, unless a directory
 * change, timeout or service change arrives first and re-enables the page. While the view is
 * attached, the page listens to the NetUsbList and acts as the directory's delegate. Each
 * directory update rebinds the visible rows it touches and refreshes the progress bar, the empty
 * label and the search field.
 */
package com.obmelio.jp.onkyoremote.view.controlpage.netusb;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceId;
import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceInfo;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbContent;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbDirectory;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbList;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbList.Dir;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbList.UiType;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbList.UsbDeviceType;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbPopupNew;
import com.obmelio.jp.onkyoremote.view.TipsService;
import com.obmelio.jp.onkyoremote.view.UiTimer;
import com.obmelio.jp.onkyoremote.view.Utils;
import com.obmelio.jp.onkyoremote.view.widget.StepSlideBar;

public class NetUsbListPage extends NetUsbPage implements NetUsbList.NetUsbListObserver, NetUsbDirectory.Delegate {

    /**
     * A search bar is created only when the directory already holds more than this many items when
     * createView runs: 21 items get one, 20 do not.
     */
    private static final int NO_SEARCH_BAR_ITEM_COUNT = 20;

    /**
     * Delay in milliseconds before the wait indicator appears; if the directory answers within it,
     * hideContentRequestIndicator cancels the timer and nothing is shown.
     */
    private static final int CONTENT_REUQEUST_INDICATOR_DELAY = 3000;

    private static final int NUM_TIMER = 1;
    /**
     * The single timer slot is shared by item clicks and back requests, so cancelling it stops
     * whichever of the two is pending.
     */
    private static final int TIMER_CONTENT_REQUEST_TIMEOUT = 0;

    /**
     * Maps adapter positions, which exclude the list headers, to directory indices through an
     * optional filter map, and binds each row; rows the directory has not loaded yet come back as
     * null content.
     */
    class ContentAdapter extends BaseAdapter {
        private LayoutInflater _inflater;
        private NetUsbDirectory _dir;

        private short[] _filterIndexMap; // lazy-initialized, null if no filter is applied
        private String _filterString;
        /**
         * Number of valid entries at the front of _filterIndexMap; the slots after it are left
         * over from earlier filters.
         */
        private int _filterItemCount;

        public ContentAdapter(Context context, NetUsbDirectory dir) {
            super();
            _dir = dir;
            _inflater = 
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public String getFilter() {
            return _filterString;
        }

        /**
         * An empty string counts as no filter. Matching is a lowercase substring test in the
         * default locale, and unloaded (null) rows never match. Example: titles Jazz, Rock and
         * jazz live with filter JA give map [0, 2] and a count of 2.
         */
        public void setFilter(String filter) {
            if (filter != null && filter.length() == 0) {
                filter = null;
            }
            _filterString = filter;

            if (filter == null) {
                _filterIndexMap = null;
                _filterItemCount = 0;

            } else {
                int count = _dir.count();
                filter = filter.toLowerCase(Locale.getDefault());
                // The map is allocated on the first filter and reused, and _filterItemCount is
                // reset so old entries are ignored.
                if (_filterIndexMap == null) {
                    _filterIndexMap = new short[count];
                }
                _filterItemCount = 0;
                for (int i = 0; i < count; i++) {
                    NetUsbContent content = _dir.contentAt(i);
                    if (content != null && content.title().toLowerCase(Locale.getDefault()).indexOf(filter) != -1) {
                        _filterIndexMap[_filterItemCount++] = (short)i;
                    }
                }
            }
            // Redraws the list so it picks up the new count and mapping.
            notifyDataSetChanged();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            // A row that is not loaded yet is reported as disabled, so the list does not treat it
            // as clickable.
            NetUsbContent content = _dir.contentAt(mapPosition(position));
            return (content != null && content.enabled());
        }

        @Override
        public int getCount() {
            // Without a filter the count includes rows not yet loaded; they are drawn as loading
            // placeholders.
            return (_filterIndexMap != null ? _filterItemCount : _dir.count());
        }

        @Override
        public Object getItem(int position) {
            return _dir.contentAt(mapPosition(position));
        }

        @Override
        public long getItemId(int position) {
            // The id is the directory index, not the list position.
            return mapPosition(position);
        }

        /**
         * Expects an adapter position with the header count already subtracted, and returns the
         * directory index.
         */
        public int mapPosition(int position) {
            return (_filterIndexMap != null ? _filterIndexMap[position] : position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = _inflater.inflate(R.layout.layout_netusb_content_cell, parent, false);
            }
            view.setId(position);
            bindContent(view, _dir.contentAt(mapPosition(position)));
            return view;
        }

        protected void bindContent(View view, NetUsbContent content) {
            // The loading text appears only for unloaded rows in LIST UI mode; in other modes an
            // unloaded row is drawn blank.
            view.findViewById(R.id.loading_label).setVisibility(content == null && _dir.uiType() == UiType.LIST ? View.VISIBLE : View.INVISIBLE);
            view.findViewById(R.id.content_frame).setVisibility(content != null ? View.VISIBLE : View.INVISIBLE);

            if (content != null) {
                ImageView iconView = (ImageView)view.findViewById(R.id.content_icon);
                TextView label = (TextView)view.findViewById(R.id.title_label);
                ImageView disclosure = (ImageView)view.findViewById(R.id.table_indicator);

                Drawable icon = content.icon();
                label.setText(content.title());
                iconView.setImageDrawable(icon);

                // Enabled rows keep the icon's space even when there is no icon and show the
                // disclosure mark. Disabled rows collapse a missing icon and drop the mark.
                if (content.enabled()) {
                    iconView.setVisibility(icon != null ? View.VISIBLE : View.INVISIBLE);
                    disclosure.setVisibility(View.VISIBLE);

                } else {
                    iconView.setVisibility(icon == null ? View.GONE : View.VISIBLE);
                    disclosure.setVisibility(View.GONE);
                }
            }
        }
    }

    private NetUsbSelectorControlPage _owner;
    private Iscp _iscp;
    private NetUsbList _netUsbList;
    private NetUsbDirectory _directory;
    private boolean _hasContents;
    private UiTimer _timer;

    private ContentAdapter _contentAdapter;
    private View _searchBar;
    private EditText _searchEdit;
    private Button _cancelButton;
    private ListView _listView;
    private StepSlideBar _queryProgress;

    private View _indicatorView;
    private TextView _emptyLabel;

    /**
     * Set when a touch-down only closed the search input, so the rest of that gesture is
     * swallowed.
     */
    private boolean _cancelListViewTouch;
    private boolean _ignoreClick; // used to ignore click event right after long-click event
    /**
     * True from an item tap until hideContentRequestIndicator runs; the timer callbacks read it to
     * decide whether to show the indicator.
     */
    private boolean _contentSelected;

    private TipsService _tipsService;

    public NetUsbListPage(Context context, Iscp iscp, NetUsbSelectorControlPage owner) {
        super(context);
        _iscp = iscp;
        _owner = owner;
        _netUsbList = iscp.netUsbList();
        // The directory is captured once, so this page shows the same directory for its whole
        // life.
        _directory = _netUsbList.activeDirectory();
        _timer = new UiTimer(new Handler(), NUM_TIMER);
        _tipsService = TipsService.getSharedInstance();
    }

    @Override
    public View createView() {
        LayoutInflater inflater = 
            (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflateResourceLayout(R.layout.layout_netusb_list);

        // The header is inflated without a parent.
        View header = inflater.inflate(R.layout.layout_netusb_directory_title, null);
        ((TextView)header.findViewById(R.id.title_label)).setText(_directory.title());

        if (_directory.count() > NO_SEARCH_BAR_ITEM_COUNT) {
            _searchBar = inflater.inflate(R.layout.layout_netusb_search_cell, null);

            _searchEdit = (EditText)_searchBar.findViewById(R.id.search_edit_text);
            // Search stays disabled until the directory query completes, because the filter only
            // scans rows that are already loaded.
            _searchEdit.setEnabled(_directory.queryCompleted());
            _searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit rescans the whole directory and shows the cancel button only while
                    // a non-empty filter is active.
                    _contentAdapter.setFilter(_searchEdit.getText().toString());
                    _cancelButton.setVisibility(_contentAdapter.getFilter() != null ? View.VISIBLE : View.GONE);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            _searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean result = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        closeKeyboard();
                        result = true;
                    }
                    return result;
                }
            });

            _cancelButton = (Button)_searchBar.findViewById(R.id.cancel_button);
            _cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the text also fires afterTextChanged, which hides the cancel
                    // button.
                    _searchEdit.setText("");
                    _contentAdapter.setFilter(null);
                    closeKeyboard();
                }
            });
        }

        _contentAdapter = new ContentAdapter(getContext(), _directory);

        _listView = ((ListView)view.findViewById(R.id.content_list));
        _listView.setFocusable(true);
        // The search bar is added before the title, so it sits at list position 0. Both headers
        // are added as not selectable, so they cannot be clicked.
        if (_searchBar != null) {
            _listView.addHeaderView(_searchBar, null, false);
        }
        _listView.addHeaderView(header, null, false);
        _listView.setAdapter(_contentAdapter);
        _listView.setOnItemClickListener(_listViewOnItemClickListener);
        _listView.setOnItemLongClickListener(_listViewOnItemLongClickListener);
        _listView.setOnScrollListener(_listViewOnScrollListener);
        _listView.setOnTouchListener(_listViewOnTouchListener);

        _indicatorView = view.findViewById(R.id.indicator_view);
        _indicatorView.setVisibility(View.GONE);

        _queryProgress = (StepSlideBar)view.findViewById(R.id.query_progress);
        // The 0 to 1000 range lets the progress fraction be scaled to a value in thousandths, for
        // example 0.25 becomes 250.
        _queryProgress.setRange(0, 1000, 1.0f);

        _emptyLabel = (TextView)view.findViewById(R.id.empty_label);
        updateEmptyLabel();

        if (_searchBar != null) {
            // After the first layout the list scrolls to position 1, the title, pushing the search
            // bar just off the top by one density unit of pixels.
            Utils.registerFirstLayoutObserver(view, new Utils.FirstLayoutObserver() {
                @Override
                public void onLayout() {
                    _listView.setSelectionFromTop(1, (int)(getContext().getResources().getDisplayMetrics().density));
                }
            });
        }

        return setView(view);
    }

    private void updateEmptyLabel() {
        // Shows the label only once the query has finished with zero items. At level 0 of DLNA or
        // home media it reports that no server was found; otherwise it reports no content.
        if (_directory.queryCompleted() && _directory.count() == 0) {
            NetworkServiceId service = _netUsbList.currentServiceId();
            Resources res = getContext().getResources();
            _emptyLabel.setVisibility(View.VISIBLE);
            if ((service == NetworkServiceId.DLNA || service == NetworkServiceId.HOME_MEDIA) && 
                _directory.level() == 0) {
                _emptyLabel.setText(res.getString(R.string.noServer));
            } else {
                _emptyLabel.setText(res.getString(R.string.noContent));
            }
        } else {
            _emptyLabel.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onViewAttached(View v) {
        // Callbacks only arrive while the view is attached; detaching removes both hooks and
        // cancels the timer, so pending runnables do not touch a detached view.
        _netUsbList.addObserver(this);
        _directory.setDelegate(this);
    }

    @Override
    protected void onViewDetached(View v) {
        // The delegate is cleared only if it still points here, so a page that has since taken
        // over the directory keeps it.
        if (_directory.delegate() == this) {
            _directory.setDelegate(null);
        }
        _netUsbList.removeObserver(this);
        _timer.cancelAll();
    }

    /**
     * The index is not used: the indicator applies only in LIST UI mode, and never at level 1 of
     * the favorites service.
     */
    private boolean shouldShowWaitIndicatorForIndexPath(int index) {
        return (
            _directory.uiType() == UiType.LIST &&
            !(_netUsbList.currentServiceId() == NetworkServiceId.FAVORITE && _netUsbList.activeDirectory().level() == 1)
        );
    }

    /**
     * Runs from the click timer; if the request was already answered, _contentSelected is false
     * and the indicator stays hidden.
     */
    private void showContentRequestIndicator() {
        _timer.cancel(TIMER_CONTENT_REQUEST_TIMEOUT);
        if (_contentSelected) {
            _indicatorView.setVisibility(View.VISIBLE);
        }
    }

    private void hideContentRequestIndicator() {
        _contentSelected = false;
        _timer.cancel(TIMER_CONTENT_REQUEST_TIMEOUT);
        _indicatorView.setVisibility(View.GONE);
        // Re-enables the page that was disabled by a tap or a back request.
        getView().setEnabled(true);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Callbacks
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private OnItemClickListener _listViewOnItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position is converted from list position to adapter position to directory index.
            // Example: with two headers and no filter, list position 5 becomes index 3; with
            // filter map [0, 2, 7], list position 4 becomes adapter 2 and then index 7.
            position -= _listView.getHeaderViewsCount();
            if (position >= 0) {
                position = _contentAdapter.mapPosition(position);
                NetUsbContent content = _directory.contentAt(position);
                // _ignoreClick swallows the click that follows a long press; it is cleared
                // afterwards whether or not the click was used.
                if (content != null && content.enabled() && !_ignoreClick) {
                    if (shouldShowWaitIndicatorForIndexPath(position)) {
                        _contentSelected = true;
                        // Disabling the page blocks repeated selections until a directory change,
                        // timeout or service change calls hideContentRequestIndicator.
                        getView().setEnabled(false);
                        _netUsbList.selectItemAt(position);
                        _timer.schedule(TIMER_CONTENT_REQUEST_TIMEOUT, CONTENT_REUQEUST_INDICATOR_DELAY, new Runnable() {
                            @Override
                            public void run() {
                                showContentRequestIndicator();
                            }
                        });
                    } else {
                        _netUsbList.selectItemAt(position);
                    }
                }
                _ignoreClick = false;
            }
        }
    };

    private OnItemLongClickListener _listViewOnItemLongClickListener = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                long id) {
            position -= _listView.getHeaderViewsCount();
            if (position >= 0) {
                position = _contentAdapter.mapPosition(position);
                NetUsbContent content = _directory.contentAt(position);
                if (content != null) {
                    _tipsService.showContentTips(view, content.title(), TipsService.Type.ContentIInfo);
                    _ignoreClick = true;
                }
            }
            // Returning false does not consume the gesture, so the list still delivers a click
            // when the finger lifts; _ignoreClick exists to drop that click.
            return false;
        }
    };

    private OnScrollListener _listViewOnScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // Any scroll closes the title tip and clears _ignoreClick, so a later genuine tap is
            // not dropped.
            _tipsService.closeContentTips();
            _ignoreClick = false;
        }
    };

    // touch the cell not in search field, after the search field gains
    // focus should return without handling
    private View.OnTouchListener _listViewOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = false;

            final int action = event.getAction();
            // If the search field has focus, the first touch only closes the input and is
            // consumed, so no row is clicked or scrolled by that gesture.
            if (action == MotionEvent.ACTION_DOWN) {
                _cancelListViewTouch = false;

                if (_searchEdit != null && _searchEdit.hasFocus()) {
                    closeInput();
                    _cancelListViewTouch = true;
                    result = true;
                }
            }

            // CANCEL also clears _ignoreClick because no click will follow a cancelled gesture.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                _tipsService.closeContentTips();
                if (action == MotionEvent.ACTION_CANCEL) {
                    _ignoreClick = false;
                }
            }

            // While a gesture is being swallowed, moves are consumed, and the lift ends the
            // swallowing.
            if (_cancelListViewTouch) {
                if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_OUTSIDE) {
                    result = true;
                } else if (action == MotionEvent.ACTION_UP) {
                    _cancelListViewTouch = false;
                    result = true;
                }
            }

            return result;
        }
    };

    public void searchCancelRequest() {
        
    }

    /**
     * Does nothing at the root. The timer shows the indicator only if no item selection is
     * pending; the next directory change re-enables the page.
     */
    public void backRequest() {
        if (_netUsbList.canBack()) {
            getView().setEnabled(false);
            _netUsbList.returnLevel();
            _timer.schedule(TIMER_CONTENT_REQUEST_TIMEOUT, CONTENT_REUQEUST_INDICATOR_DELAY,
                new Runnable() {
                    @Override
                    public void run() {
                        if (!_contentSelected) {
                            _indicatorView.setVisibility(View.VISIBLE);
                        }
                    }
                });
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // NetUsbListObserver / NetUsbDirectory.Delegate
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void netUsbServiceError(String sid, String serviceError) {
    }

    @Override
    public void netUsbServiceChanged(NetworkServiceInfo oldService, NetworkServiceInfo newService) {
        // A service switch ends any pending request and unlocks the page.
        hideContentRequestIndicator();
    }

    @Override
    public void usbDeviceChanged(UsbDeviceType deviceType) {
        checkUsbDeviceStatus();
    }

    @Override
    public void netUsbTimeout(NetUsbDirectory directory) {
        // On timeout the page is unlocked so the user can retry.
        hideContentRequestIndicator();
    }

    @Override
    public void netUsbUiChanged(UiType uiType, Dir directionType) {
    }

    @Override
    public void netUsbShowOverlayPopup(NetUsbPopupNew popup) {
    }

    @Override
    public void netUsbDirectoryChanged(NetUsbDirectory directory, int from,
            int count, float progress) {
        // Any directory update counts as the answer to a pending request, so the tip, the click
        // suppression and the wait indicator are all reset.
        _tipsService.closeContentTips();
        _ignoreClick = false;

        hideContentRequestIndicator();
        checkUsbDeviceStatus();
        updateEmptyLabel();

        // Only rebind rows that are both on screen and inside the updated range, in list
        // positions. Example: 2 headers, from=10, count=5 gives list positions 12..16, clipped
        // to the visible range.
        int numHeader = _listView.getHeaderViewsCount();
        int top = Math.max(_listView.getFirstVisiblePosition(), numHeader + from);
        int end = Math.min(_listView.getLastVisiblePosition(), numHeader + from + count - 1);

        for (int i = top; i <= end; i++) {
            // Child views are indexed from the first visible position.
            View view = _listView.getChildAt(i - _listView.getFirstVisiblePosition());
            if (view != null) {
                // The ListView's adapter is the header wrapper, which translates list position i
                // back to this adapter's position. Passing the existing row as convertView rebinds
                // it in place without a full refresh.
                _listView.getAdapter().getView(i, view, _listView);
            }
        }

        // A progress of 1.0 means the query is complete, which hides the bar and allows searching.
        if (progress == 1.0f) {
            _queryProgress.setVisibility(View.GONE);
            if (_searchBar != null) {
                _searchEdit.setEnabled(true);
            }
        } else {
            // The bar appears only for directories with more than 100 items; smaller ones load
            // without it.
            if (_directory.count() > 100) {
                _queryProgress.setVisibility(View.VISIBLE);
                _queryProgress.setValue((int)(_queryProgress.getMax() * progress));
            }
            if (_searchBar != null) {
                _searchEdit.setEnabled(false);
            }
        }
    }

    @Override
    public void netUsbDirectoryCursorPositionChanged(NetUsbDirectory directory) {
    }

    private void checkUsbDeviceStatus() {
        // Only the top level of the front or rear USB services is checked; every other case counts
        // as having contents.
        _hasContents = true;
        if (_directory.level() == 0 &&
            (_netUsbList.currentServiceId() == NetworkServiceId.USB_FRONT || _netUsbList.currentServiceId() == NetworkServiceId.USB_REAR)) {

            UsbDeviceType dev = _netUsbList.usbDeviceStatus();
            // A completed top level whose single row reads No Storage is treated as having no
            // device.
            if (dev == UsbDeviceType.MEMORY && _directory.queryCompleted() && _directory.count() == 1 && _directory.contentAt(0).title().equals("No Storage")) {
                dev = UsbDeviceType.NONE;
            }

            if (dev == UsbDeviceType.MEMORY || dev == UsbDeviceType.IPOD_STANDARD || dev == UsbDeviceType.IPOD_EXTENDED) {
                _hasContents = true;
            } else {
                _hasContents = false;
            }
        }
        // When there are no contents, any pending request is ended so the page does not stay
        // locked.
        if (!_hasContents) {
            hideContentRequestIndicator();
        }
    }
}
