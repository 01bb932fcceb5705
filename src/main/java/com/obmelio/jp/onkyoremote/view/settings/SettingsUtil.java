/*
 * Shared pieces for settings lists: a row contract, a header row, and an adapter that asks each
 * row for its layout, its binding and whether it can be tapped.
 */
package com.obmelio.jp.onkyoremote.view.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;

import java.util.ArrayList;

public class SettingsUtil {
    /**
     * Holds only nested types, so it is never instantiated.
     */
    private SettingsUtil() {
    }

    /**
     * A row in a settings list: whether it reacts to taps, which layout it inflates, and how it
     * fills that view.
     */
    public interface SettingsCell {
        boolean isSelectable();
        int cellLayoutId();
        void bindView(int position, View view);
    }

    public static class Header implements SettingsCell {
        private String _title;

        public Header() {
            this(null);
        }

        public Header(String title) {
            _title = title;
        }

        @Override
        public boolean isSelectable() {
            return false;
        }

        @Override
        public int cellLayoutId() {
            return R.layout.layout_settings_list_header;
        }

        @Override
        public void bindView(int position, View view) {
            TextView titleLabel = (TextView)view.findViewById(R.id.title_label);

            // A null or empty title hides the label, leaving only the header's layout.
            if (_title != null && _title.length() > 0) {
                titleLabel.setVisibility(View.VISIBLE);
                titleLabel.setText(_title);
            } else {
                titleLabel.setVisibility(View.GONE);
            }
        }
    }

    public static class SettingsAdapter extends BaseAdapter {
        private LayoutInflater _inflater;
        /**
         * The caller's list, held by reference, so changes to it show after notifyDataSetChanged.
         */
        private ArrayList<SettingsCell> _cells;

        public SettingsAdapter(Context context, ArrayList<SettingsCell> cells) {
            _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _cells = cells;
        }

        @Override
        public int getCount() {
            return _cells.size();
        }

        @Override
        public Object getItem(int position) {
            return _cells.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the ListView ask isEnabled for each row, so headers and other
            // non-selectable rows get no taps.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return _cells.get(position).isSelectable();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh view is inflated on every call and convertView is ignored, so a row never
            // receives a recycled view built from another row's layout.
            View view = _inflater.inflate(_cells.get(position).cellLayoutId(), null);
            _cells.get(position).bindView(position, view);
            return view;
        }
    }
}
