/*
 * Lists one cell per zone in the Iscp session's zone map, each titled with the zone's current
 * name. Tapping a cell opens a text dialog prefilled with that name. Completing the edit stores
 * the new name on the zone's info, saves the settings and rebuilds the cells, so the row shows the
 * new title.
 */
package com.obmelio.jp.onkyoremote.view.settings;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.ZoneDevice;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneInfo;

import java.util.ArrayList;

/**
 * The receiver's zones; tap one to rename it. An empty name brings back the receiver's.
 */
public class ZoneNameSettingsActivity extends SettingsListActivity {
    @Override
    protected void addCells(ArrayList<SettingsUtil.SettingsCell> cells) {
        for (ZoneDevice zone : _iscp.zones().values()) {
            // Final so that both the anonymous cell and the dialog listener can capture it; each
            // cell keeps its own zone's info.
            final ZoneInfo info = zone.info();
            cells.add(new TextCell(info.name()) {
                @Override
                public void run() {
                    showTextEditDialog(getString(R.string.settingsRenameZone), info.name(), info.originalName(), new EditCompleteListener() {
                        @Override
                        public void onEditCompleted(String text) {
                            info.setName(text);
                            saveSettings();
                            reloadCells();
                        }
                    });
                }
            });
        }
    }
}
