/*
 * Shows the active net/USB directory as a fixed page of ten rows, with page-up, page-down, up,
 * down and select buttons that forward commands to the NetUsbList taken from the Iscp. While the
 * view is attached, the page is the directory's delegate, so content or cursor changes make the
 * list redraw. The adapter is built only after the list's first layout, because the row height
 * depends on the measured list height. Change callbacks that arrive before that find no adapter
 * and do nothing. Each row shows the title stored at its position and is highlighted when that
 * position equals the directory's cursor position.
 */
package com.obmelio.jp.onkyoremote.view.controlpage.netusb;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbContent;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbDirectory;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbList;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbMenuDirectory;
import com.obmelio.jp.onkyoremote.view.Utils;

// ListViews in NetUsbListPage2010 have 10 cells.
public class NetUsbListPage2010 extends NetUsbPage implements NetUsbDirectory.Delegate {
    /**
     * The adapter always reports this many rows, whatever the directory holds; rows without
     * content are drawn blank.
     */
    private static final int NUM_PAGE_CONTENTS = 10;
    /**
     * Lower clamp for row height in dp, converted to pixels with the display metrics at first
     * layout.
     */
    private static final int MIN_CELL_HEIGHT = 25;
    /**
     * Upper clamp for row height in dp.
     */
    private static final int MAX_CELL_HEIGHT = 50;

    private Iscp _iscp;
    private NetUsbList _netUsbList;
    private NetUsbMenuDirectory _directory;
    private ContentAdapter _contentAdapter;

    private ListView _listView;

    public NetUsbListPage2010(Context context, Iscp iscp) {
        super(context);

        _iscp = iscp;
        _netUsbList = iscp.netUsbList();
        // The cast throws ClassCastException unless the active directory is a NetUsbMenuDirectory.
        // The instance is captured once here and used for delegation and contents from then on.
        _directory = (NetUsbMenuDirectory)_netUsbList.activeDirectory();
    }

    @Override
    public View createView() {
        View view = inflateResourceLayout(R.layout.layout_netusb_list_2010);

        // The buttons only send commands; the list redraws when the directory reports the result
        // through the delegate callbacks.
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

        v = view.findViewById(R.id.up_button);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _netUsbList.cursorUp();
            }
        });

        v = view.findViewById(R.id.down_button);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _netUsbList.cursorDown();
            }
        });

        v = view.findViewById(R.id.select_button);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _netUsbList.selectItem();
            }
        });

        _listView = (ListView)view.findViewById(R.id.content_list);

        // Before layout the list height is zero, so the adapter and its row height are created on
        // the first layout pass.
        Utils.registerFirstLayoutObserver(_listView, new Utils.FirstLayoutObserver() {
            @Override
            public void onLayout() {
                DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                // Divides the measured height among ten rows less one pixel each. For example, a
                // 480 px list gives 47 px; at density 1.5 the clamp range is 37 to 75 px, so 47
                // stays.
                int cellHeight = _listView.getHeight() / NUM_PAGE_CONTENTS - 1;
                cellHeight = Math.max(cellHeight, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MIN_CELL_HEIGHT, dm));
                cellHeight = Math.min(cellHeight, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_CELL_HEIGHT, dm));
                _contentAdapter = new ContentAdapter(cellHeight);
                _listView.setAdapter(_contentAdapter);
            }
        });

        // Stores the root so NetUsbPage's getView and keyboard helpers can reach it.
        return setView(view);
    }

    @Override
    protected void onViewAttached(View v) {
        super.onViewAttached(v);

        // Receives directory callbacks only while the view is attached.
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
        // Null until first layout has built the adapter.
        if (_contentAdapter != null) {
            _contentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void netUsbDirectoryCursorPositionChanged(NetUsbDirectory sender) {
        // A cursor move changes which row is highlighted, so every row is redrawn.
        if (_contentAdapter != null) {
            _contentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Index 0 of each array holds the normal style and index 1 the style of the cursor row.
     */
    private class ContentAdapter extends BaseAdapter {
        private Drawable[] _cellBkgndDrawable = new Drawable[2];
        private int[] _cellTextColor = new int[2];

        private LayoutInflater _inflater;
        private int _cellHeight;

        public ContentAdapter(int cellHeight) {
            _inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _cellHeight = cellHeight;

            Resources res = getContext().getResources();
            _cellBkgndDrawable[0] = new ColorDrawable(res.getColor(R.color.net_cell_bkgnd));
            _cellBkgndDrawable[1] = new ColorDrawable(res.getColor(R.color.net_cell_select));
            _cellTextColor[0] = res.getColor(R.color.net_cell_title_normal);
            _cellTextColor[1] = res.getColor(R.color.net_cell_title_select);
        }

        @Override
        public int getCount() {
            return NUM_PAGE_CONTENTS;
        }

        @Override
        public Object getItem(int position) {
            // Rows are identified by position only; the content is read from the directory in
            // getView.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused, so every call inflates a new cell.
            View view = _inflater.inflate(R.layout.layout_netusb_content_cell_2010, null);

            // A null content or a null title both leave the row with empty text.
            NetUsbContent content = _directory.contentAt(position);

            TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
            if (content != null && content.title() != null) {
                titleLabel.setText(content.title());
            } else {
                titleLabel.setText("");
            }

            // The cursor position is compared with the same row index used for contentAt, so it is
            // read as a row within the visible ten.
            if (position == _directory.cursorPosition()) {
                view.setBackgroundDrawable(_cellBkgndDrawable[1]);
                titleLabel.setTextColor(_cellTextColor[1]);
            } else {
                view.setBackgroundDrawable(_cellBkgndDrawable[0]);
                titleLabel.setTextColor(_cellTextColor[0]);
            }

            // This is only a minimum, so a cell can grow taller if its content needs more room.
            view.setMinimumHeight(_cellHeight);

            return view;
        }
    }
}
