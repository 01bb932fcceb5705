/*
 * Shows the active directory as a tappable list with one row per directory item, plus page-up and
 * page-down buttons. Tapping a row asks the NetUsbList to select that position. As in the ten-row
 * page, this page is the directory's delegate only while attached. The adapter is built on first
 * layout, with the row height taken from the item count at that time. Rows without a title are
 * disabled, and cursor callbacks are ignored because nothing is highlighted.
 */
package com.obmelio.jp.onkyoremote.view.controlpage.netusb;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbContent;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbDirectory;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbList;
import com.obmelio.jp.onkyoremote.view.Utils;

// ListViews in NetUsbListPage2011 have number of cells of the model.
public class NetUsbListPage2011 extends NetUsbPage implements NetUsbDirectory.Delegate {
    /**
     * Lower clamp for row height in dp.
     */
    private static final int MIN_CELL_HEIGHT = 25;
    /**
     * Upper clamp in dp, also used as-is when the directory is empty.
     */
    private static final int MAX_CELL_HEIGHT = 50;

    private Iscp _iscp;
    private NetUsbList _netUsbList;
    /**
     * There is no cast here, so any NetUsbDirectory type is accepted.
     */
    private NetUsbDirectory _directory;
    private ContentAdapter _contentAdapter;

    private ListView _listView;

    public NetUsbListPage2011(Context context, Iscp iscp) {
        super(context);

        _iscp = iscp;
        _netUsbList = iscp.netUsbList();
        _directory = _netUsbList.activeDirectory();
    }

    @Override
    public View createView() {
        View view = inflateResourceLayout(R.layout.layout_netusb_list_2011);

        View v = view.findViewById(R.id.page_up_button);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _netUsbList.cursorPageUp();
            }
        });

        v = view.findViewById(R.id.page_down_button);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _netUsbList.cursorPageDown();
            }
        });

        _listView = (ListView)view.findViewById(R.id.content_list);
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions map one-to-one to directory indices, because the adapter count is
                // the directory count.
                _netUsbList.selectItemAt(position);
            }
        });

        Utils.registerFirstLayoutObserver(_listView, new Utils.FirstLayoutObserver() {
            @Override
            public void onLayout() {
                DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

                int cellHeight;
                // An empty directory would divide by zero below, so the maximum height is used
                // instead.
                if (_directory.count() == 0) {
                    cellHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_CELL_HEIGHT, dm);
                } else {
                    // For example, a 400 px list with 8 items gives 49 px; at density 2 the range
                    // is 50 to 100 px, so it is raised to 50. The count is read only here, so
                    // later count changes keep this height.
                    cellHeight = _listView.getHeight() / _directory.count() - 1;
                    cellHeight = Math.max(cellHeight, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MIN_CELL_HEIGHT, dm));
                    cellHeight = Math.min(cellHeight, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_CELL_HEIGHT, dm));
                }
                _contentAdapter = new ContentAdapter(cellHeight);
                _listView.setAdapter(_contentAdapter);
            }
        });

        return setView(view);
    }

    @Override
    protected void onViewAttached(View v) {
        super.onViewAttached(v);

        _directory.setDelegate(this);
    }

    @Override
    protected void onViewDetached(View v) {
        super.onViewDetached(v);

        // remove this from directory delegate, if this is a current delegate.
        if (_directory.delegate() == this) {
            _directory.setDelegate(null);
        }
    }

    @Override
    public void netUsbDirectoryChanged(NetUsbDirectory sender, int from, int count, float progress) {
        if (_contentAdapter != null) {
            // This also refreshes the row count, since getCount reads the directory on each call.
            _contentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void netUsbDirectoryCursorPositionChanged(NetUsbDirectory sender) {
        // no effect since this GUI doesn't have cursor position.
    }

    private class ContentAdapter extends BaseAdapter {
        LayoutInflater _inflater;
        int _cellHeight;

        public ContentAdapter(int cellHeight) {
            _inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _cellHeight = cellHeight;
        }

        @Override
        public int getCount() {
            return _directory.count();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returns false at the first row without a title; otherwise it defers to BaseAdapter,
            // which reports true.
            for (int i = 0; i < _directory.count(); i++) {
                if (!isEnabled(i)) {
                    return false;
                }
            }
            return super.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            // Untitled rows are reported disabled, so the list does not deliver clicks on them to
            // onItemClick.
            NetUsbContent content = _directory.contentAt(position);
            return content != null && content.title() != null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused, so every call inflates a new cell.
            View view = _inflater.inflate(R.layout.layout_netusb_content_cell_2011, null);

            NetUsbContent content = _directory.contentAt(position);

            TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
            View tableIndicator = view.findViewById(R.id.table_indicator);
            if (content != null && content.title() != null) {
                titleLabel.setText(content.title());
                tableIndicator.setVisibility(View.VISIBLE);
                view.setEnabled(true);
            } else {
                titleLabel.setText("");
                // INVISIBLE keeps the indicator's space, so the title position matches enabled
                // rows.
                tableIndicator.setVisibility(View.INVISIBLE);
                view.setEnabled(false);
            }

            view.setMinimumHeight(_cellHeight);

            return view;
        }
    }
}
