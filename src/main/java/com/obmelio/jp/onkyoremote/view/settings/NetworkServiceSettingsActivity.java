package com.obmelio.jp.onkyoremote.view.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.NetworkServiceList;
import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceInfo;

import java.util.ArrayList;

/**
 * The receiver's network services as the input list shows them: drag a row by its handle to
 * reorder, uncheck it to hide it. Reset brings back the receiver's order.
 */
public class NetworkServiceSettingsActivity extends SettingsListActivity {
    // List positions of the services start after the hint header.
    private static final int HEADERS = 1;

    private NetworkServiceList _services;
    private CellReorderManager<NetworkServiceInfo> _reorder;

    @Override
    protected void onCreateSafe(Bundle savedInstanceState) {
        super.onCreateSafe(savedInstanceState);

        _reorder = new CellReorderManager<>(this, _listView, new CellReorderManager.Delegate() {
            @Override
            public void onMoveObject(int srcIndex, int dstIndex) {
                // As in SelectorSettingsActivity: -1 is no drop, the rest ends on a service.
                if (dstIndex < 0) {
                    return;
                }
                int last = _services.allServices().size() - 1;
                _services.moveServiceAtIndex(srcIndex - HEADERS, Math.max(0, Math.min(dstIndex - HEADERS, last)));
                saveSettings();
                reloadCells();
            }
        });
    }

    @Override
    protected void addCells(ArrayList<SettingsUtil.SettingsCell> cells) {
        _services = _iscp.networkServices();

        cells.add(new SettingsUtil.Header(getString(R.string.settingsServicesHint)));
        for (NetworkServiceInfo service : _services.allServices()) {
            cells.add(new ServiceCell(service));
        }
        cells.add(new SettingsUtil.Header());
        cells.add(new TextCell(getString(R.string.settingsReset)) {
            @Override
            public void run() {
                _services.resetServices();
                saveSettings();
                reloadCells();
            }
        });
    }

    private class ServiceCell implements SettingsUtil.SettingsCell {
        private NetworkServiceInfo _service;

        ServiceCell(NetworkServiceInfo service) {
            _service = service;
        }

        @Override
        public boolean isSelectable() {
            return false;
        }

        @Override
        public int cellLayoutId() {
            return R.layout.layout_settings_reorder_cell;
        }

        @Override
        public void bindView(int position, View view) {
            ((ImageView)view.findViewById(R.id.icon)).setImageDrawable(_service.iconLightBack());
            ((TextView)view.findViewById(R.id.title_label)).setText(_service.name());
            CheckBox check = (CheckBox)view.findViewById(R.id.enable_check);
            check.setChecked(_services.isEnable(_service.serviceId()));
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    _services.setEnable(_service.serviceId(), isChecked);
                    saveSettings();
                }
            });
            // Rows are bound on every getView, so the listener holds this row's position.
            view.findViewById(R.id.reorder_handle).setOnTouchListener(_reorder.makeReorderTouchListener(view, position));
        }
    }
}
