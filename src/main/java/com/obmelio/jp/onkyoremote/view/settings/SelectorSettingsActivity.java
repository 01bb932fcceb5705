package com.obmelio.jp.onkyoremote.view.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.SelectorList;
import com.obmelio.jp.onkyoremote.app.ZoneDevice;
import com.obmelio.jp.onkyoremote.app.deviceinfo.SelectorInfo;

import java.util.ArrayList;

/**
 * The current zone's inputs as the input list shows them: drag a row by its handle to reorder,
 * uncheck it to hide it, tap it to rename it. Reset brings back the receiver's order and names.
 */
public class SelectorSettingsActivity extends SettingsListActivity {
    // List positions of the inputs start after the hint header.
    private static final int HEADERS = 1;

    private SelectorList _selectors;
    private CellReorderManager<SelectorInfo> _reorder;

    @Override
    protected void onCreateSafe(Bundle savedInstanceState) {
        super.onCreateSafe(savedInstanceState);

        _reorder = new CellReorderManager<>(this, _listView, new CellReorderManager.Delegate() {
            @Override
            public void onMoveObject(int srcIndex, int dstIndex) {
                // -1: dropped under the visible rows while the last row is off-screen. A drop on
                // the header or past the last input ends at the first or last input.
                if (dstIndex < 0) {
                    return;
                }
                int last = _selectors.allSelectors().size() - 1;
                _selectors.moveSelectorAt(srcIndex - HEADERS, Math.max(0, Math.min(dstIndex - HEADERS, last)));
                saveSettings();
                reloadCells();
            }
        });
    }

    @Override
    protected void addCells(ArrayList<SettingsUtil.SettingsCell> cells) {
        ZoneDevice zone = _iscp.currentZone();
        _selectors = zone.selectors();
        setTitle(getString(R.string.settingsInputsOf, zone.info().name()));

        cells.add(new SettingsUtil.Header(getString(R.string.settingsInputsHint)));
        for (SelectorInfo selector : _selectors.allSelectors()) {
            cells.add(new SelectorCell(selector));
        }
        cells.add(new SettingsUtil.Header());
        cells.add(new TextCell(getString(R.string.settingsReset)) {
            @Override
            public void run() {
                _selectors.resetSelectors();
                saveSettings();
                reloadCells();
            }
        });
    }

    private class SelectorCell implements SettingsUtil.SettingsCell, Runnable {
        private SelectorInfo _selector;

        SelectorCell(SelectorInfo selector) {
            _selector = selector;
        }

        @Override
        public boolean isSelectable() {
            return true;
        }

        @Override
        public int cellLayoutId() {
            return R.layout.layout_settings_reorder_cell;
        }

        @Override
        public void bindView(int position, View view) {
            ((ImageView)view.findViewById(R.id.icon)).setImageDrawable(_selector.icon().drawable());
            ((TextView)view.findViewById(R.id.title_label)).setText(_selector.name());
            CheckBox check = (CheckBox)view.findViewById(R.id.enable_check);
            check.setChecked(_selectors.isEnable(_selector.selectorId()));
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    _selectors.setEnable(_selector.selectorId(), isChecked);
                    saveSettings();
                }
            });
            // Rows are bound on every getView, so the listener holds this row's position.
            view.findViewById(R.id.reorder_handle).setOnTouchListener(_reorder.makeReorderTouchListener(view, position));
        }

        @Override
        public void run() {
            // An empty name brings back the receiver's.
            showTextEditDialog(getString(R.string.settingsRenameInput), _selector.name(), _selector.originalName(), new EditCompleteListener() {
                @Override
                public void onEditCompleted(String text) {
                    _selector.setName(text);
                    saveSettings();
                    reloadCells();
                }
            });
        }
    }
}
