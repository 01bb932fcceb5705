/*
 * Builds the top settings list: a header with the receiver's display name, then rows that each
 * open another settings activity when tapped. The network services row appears only when the
 * receiver reports at least one service, so a receiver with none gets three cells instead of four.
 */
package com.obmelio.jp.onkyoremote.view.settings;

import android.content.Intent;

import com.obmelio.jp.onkyoremote.R;

import java.util.ArrayList;

/**
 * The settings opened from the main screen's menu: one row for each settings screen of the
 * connected receiver.
 */
public class SettingsTopActivity extends SettingsListActivity {
    @Override
    protected void addCells(ArrayList<SettingsUtil.SettingsCell> cells) {
        cells.add(new SettingsUtil.Header(_iscp.displayName()));
        cells.add(link(R.string.settingsInputs, SelectorSettingsActivity.class));
        if (!_iscp.networkServices().allServices().isEmpty()) {
            cells.add(link(R.string.networkServices, NetworkServiceSettingsActivity.class));
        }
        cells.add(link(R.string.settingsZoneNames, ZoneNameSettingsActivity.class));
    }

    /**
     * Pairs a title with a target activity class in a cell whose run starts that activity from
     * this one.
     */
    private TextCell link(int titleId, final Class<?> activity) {
        return new TextCell(getString(titleId)) {
            @Override
            public void run() {
                startActivity(new Intent(SettingsTopActivity.this, activity));
            }
        };
    }
}
