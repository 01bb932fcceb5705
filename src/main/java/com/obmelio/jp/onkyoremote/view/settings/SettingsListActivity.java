/*
 * Settings screen shown as a list of SettingsCell rows: a subclass fills the rows in addCells, and
 * reloadCells calls it on every resume once the screen has been built and the connection is up.
 * The first reload builds the adapter over this activity's own row list and wires taps so that
 * they run the tapped row. Later reloads refill that same list in place and only notify the
 * adapter. A generic inner adapter is also offered for screens that list plain objects with one
 * layout.
 */
package com.obmelio.jp.onkyoremote.view.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;

import java.util.ArrayList;

public class SettingsListActivity extends SettingsBaseActivity {
    protected ListView _listView;
    protected LayoutInflater _inflater;
    /**
     * Shared by reference with the adapter, so it is refilled in place and never replaced.
     */
    private final ArrayList<SettingsUtil.SettingsCell> _cells = new ArrayList<>();
    private SettingsUtil.SettingsAdapter _cellAdapter;

    @Override
    protected void onCreateSafe(Bundle savedInstanceState) {
        super.onCreateSafe(savedInstanceState);

        setContentView(R.layout.activity_settings_list);

        _inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _listView = (ListView)findViewById(R.id.listView);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without an Iscp onCreateSafe did not run, and without a connection the base has
        // redirected: only a connected screen reads its rows again.
        if (_listView != null && _iscp.isConnected()) {
            reloadCells();
        }
    }

    /**
     * The rows of a screen built from SettingsCells, read again by reloadCells after each change.
     */
    protected void addCells(ArrayList<SettingsUtil.SettingsCell> cells) {
    }

    /**
     * A tap on a selectable row runs it, so such rows are Runnables.
     */
    protected void reloadCells() {
        // Cleared before addCells so the rows are not added twice.
        _cells.clear();
        addCells(_cells);
        // Made on the first reload only, since the list view keeps this adapter and listener
        // across later reloads.
        if (_cellAdapter == null) {
            _cellAdapter = new SettingsUtil.SettingsAdapter(this, _cells);
            _listView.setAdapter(_cellAdapter);
            _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ((Runnable)_cells.get(position)).run();
                }
            });
        } else {
            _cellAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A row showing a title; run is what a tap does.
     */
    abstract static class TextCell implements SettingsUtil.SettingsCell, Runnable {
        private String _title;

        TextCell(String title) {
            _title = title;
        }

        @Override
        public boolean isSelectable() {
            return true;
        }

        @Override
        public int cellLayoutId() {
            return R.layout.layout_settings_text_cell;
        }

        @Override
        public void bindView(int position, View view) {
            ((TextView)view.findViewById(R.id.title_label)).setText(_title);
        }
    }

    /**
     * Adapter over an optional list of objects of one kind; subclasses supply the layout and the
     * binding, and both throw unless overridden.
     */
    class SettingsListAdapter<T> extends BaseAdapter {
        private ArrayList<T> _arr;

        public void setArray(ArrayList<T> arr) {
            // Keeps the caller's list itself, so later changes to that list need a
            // notifyDataSetChanged call.
            _arr = arr;
            notifyDataSetChanged();
        }

        public T objectAt(int at) {
            return _arr.get(at);
        }

        @Override
        public int getCount() {
            // Counts zero until an array is set.
            return _arr == null ? 0 : _arr.size();
        }

        @Override
        public Object getItem(int position) {
            return _arr == null ? null : _arr.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when the list has no recycled row to reuse, so bindView must set every
            // part of the row.
            if (convertView == null) {
                convertView = _inflater.inflate(layoutResourceId(), null);
            }
            bindView(position, _arr.get(position), convertView);
            return convertView;
        }

        protected int layoutResourceId() {
            throw new UnsupportedOperationException();
        }

        protected void bindView(int position, T obj, View view) {
            throw new UnsupportedOperationException();
        }
    }
}
