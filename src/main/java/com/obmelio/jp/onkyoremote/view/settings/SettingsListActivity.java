package com.obmelio.jp.onkyoremote.view.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.obmelio.jp.onkyoremote.R;

import java.util.ArrayList;

/**
 * List-based settings screen. _listView and _inflater are set only in onCreateSafe, so they are
 * null when no Iscp exists.
 */
public class SettingsListActivity extends SettingsBaseActivity {
    protected ListView _listView;
    protected LayoutInflater _inflater;

    @Override
    protected void onCreateSafe(Bundle savedInstanceState) {
        super.onCreateSafe(savedInstanceState);

        setContentView(R.layout.activity_settings_list);

        _inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _listView = (ListView)findViewById(R.id.listView);
    }

    /**
     * Subclasses must override layoutResourceId and bindView; the base versions throw.
     */
    class SettingsListAdapter<T> extends BaseAdapter {
        private ArrayList<T> _arr;

        /**
         * Keeps the caller's list rather than a copy. Later edits to it need notifyDataSetChanged.
         */
        public void setArray(ArrayList<T> arr) {
            _arr = arr;
            notifyDataSetChanged();
        }

        /**
         * Unlike getCount and getItem, this does not handle a null array.
         */
        public T objectAt(int at) {
            return _arr.get(at);
        }

        @Override
        public int getCount() {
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
            // Views are recycled, so bindView must set every field it uses or an old row's content
            // stays visible.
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
