/*
 * Gives settings pages a shared list of rows that can be reordered and checked; subclasses supply
 * the items and the actions on them through the abstract hooks. addCells builds a hint header, one
 * ItemCell per item, then a reset row under a second header. CellReorderManager reports drags in
 * list positions, which are turned into item indexes before moveItem. Every change is saved and
 * the cells rebuilt.
 */
package com.obmelio.jp.onkyoremote.view.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Items as the input list shows them, after a hint header: drag a row by its handle to reorder,
 * uncheck it to hide it. Reset brings back the receiver's order.
 */
abstract class ReorderSettingsActivity<T> extends SettingsListActivity {
    // List positions of the items start after the hint header.
    private static final int HEADERS = 1;

    private CellReorderManager<T> _reorder;

    @Override
    protected void onCreateSafe(Bundle savedInstanceState) {
        super.onCreateSafe(savedInstanceState);

        // Set up after the base class's onCreateSafe has run, since it works on _listView.
        _reorder = new CellReorderManager<>(this, _listView, new CellReorderManager.Delegate() {
            @Override
            public void onMoveObject(int srcIndex, int dstIndex) {
                // A drop on the header or past the last item ends at the first or last item.
                int last = items().size() - 1;
                // For example, with 5 items, moving list row 3 to row 9 moves item 2 to item 4 (9
                // - 1 = 8, capped at 4). A drop on row 0 becomes -1, raised to 0.
                moveItem(srcIndex - HEADERS, Math.max(0, Math.min(dstIndex - HEADERS, last)));
                // Saved first, then rebuilt, so every row is bound again with its new position.
                saveSettings();
                reloadCells();
            }
        });
    }

    @Override
    protected void addCells(ArrayList<SettingsUtil.SettingsCell> cells) {
        // The hint header must stay first, since HEADERS counts it.
        cells.add(new SettingsUtil.Header(hint()));
        for (T item : items()) {
            cells.add(new ItemCell(item));
        }
        // This header comes after the items, so it doesn't shift their positions.
        cells.add(new SettingsUtil.Header());
        cells.add(new TextCell(getString(R.string.settingsReset)) {
            @Override
            public void run() {
                // Reset is saved and redrawn the same way a move is.
                resetItems();
                saveSettings();
                reloadCells();
            }
        });
    }

    protected abstract String hint();
    protected abstract List<T> items();
    protected abstract void moveItem(int from, int to);
    protected abstract void resetItems();
    protected abstract Drawable icon(T item);
    protected abstract String name(T item);
    protected abstract boolean isEnable(T item);
    protected abstract void setEnable(T item, boolean enable);

    /** Rows take a tap only where a subclass renames its items. */
    protected boolean renames() {
        // False leaves rows not selectable, so rename is never reached.
        return false;
    }

    /**
     * Does nothing here; only a subclass whose renames() returns true needs it.
     */
    protected void rename(T item) {
    }

    private class ItemCell implements SettingsUtil.SettingsCell, Runnable {
        private T _item;

        ItemCell(T item) {
            _item = item;
        }

        @Override
        public boolean isSelectable() {
            return renames();
        }

        @Override
        public int cellLayoutId() {
            return R.layout.layout_settings_reorder_cell;
        }

        @Override
        public void bindView(int position, View view) {
            ((ImageView)view.findViewById(R.id.icon)).setImageDrawable(icon(_item));
            ((TextView)view.findViewById(R.id.title_label)).setText(name(_item));
            CheckBox check = (CheckBox)view.findViewById(R.id.enable_check);
            check.setChecked(isEnable(_item));
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle is saved at once, with no separate confirm step.
                    setEnable(_item, isChecked);
                    saveSettings();
                }
            });
            // Rows are bound on every getView, so the listener holds this row's position.
            view.findViewById(R.id.reorder_handle).setOnTouchListener(_reorder.makeReorderTouchListener(view, position));
        }

        @Override
        public void run() {
            // Hands the row's item to the subclass's rename hook.
            rename(_item);
        }
    }
}
