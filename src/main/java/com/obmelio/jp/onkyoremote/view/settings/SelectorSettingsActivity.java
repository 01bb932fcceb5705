/*
 * Fills the reorder settings page with the current zone's inputs and turns on renaming. Every hook
 * reads the zone's SelectorList again through selectors(), so it follows whichever zone is current
 * at the time of the call. The title names the zone and is set again on each rebuild of the cells.
 */
package com.obmelio.jp.onkyoremote.view.settings;

import android.graphics.drawable.Drawable;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.SelectorList;
import com.obmelio.jp.onkyoremote.app.deviceinfo.SelectorInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The current zone's inputs as the input list shows them; tap one to rename it. Reset brings back
 * the receiver's names too.
 */
public class SelectorSettingsActivity extends ReorderSettingsActivity<SelectorInfo> {
    @Override
    protected void addCells(ArrayList<SettingsUtil.SettingsCell> cells) {
        // Set here rather than once, so each rebuild of the cells also refreshes the zone name in
        // the title.
        setTitle(getString(R.string.settingsInputsOf, _iscp.currentZone().info().name()));
        super.addCells(cells);
    }

    private SelectorList selectors() {
        // Not kept in a field, so the lists of a zone that is no longer current are never used.
        return _iscp.currentZone().selectors();
    }

    @Override
    protected String hint() {
        return getString(R.string.settingsInputsHint);
    }

    @Override
    protected List<SelectorInfo> items() {
        return selectors().allSelectors();
    }

    @Override
    protected void moveItem(int from, int to) {
        selectors().moveSelectorAt(from, to);
    }

    @Override
    protected void resetItems() {
        selectors().resetSelectors();
    }

    @Override
    protected Drawable icon(SelectorInfo selector) {
        return selector.icon().drawable();
    }

    @Override
    protected String name(SelectorInfo selector) {
        return selector.name();
    }

    @Override
    protected boolean isEnable(SelectorInfo selector) {
        // Enable state is kept by selectorId, so it follows an input when it is moved.
        return selectors().isEnable(selector.selectorId());
    }

    @Override
    protected void setEnable(SelectorInfo selector, boolean enable) {
        selectors().setEnable(selector.selectorId(), enable);
    }

    @Override
    protected boolean renames() {
        // True makes rows selectable, so a tap reaches rename.
        return true;
    }

    // An empty name brings back the receiver's.
    @Override
    protected void rename(final SelectorInfo selector) {
        // The dialog gets both the input's current name and its originalName.
        showTextEditDialog(getString(R.string.settingsRenameInput), selector.name(), selector.originalName(), new EditCompleteListener() {
            @Override
            public void onEditCompleted(String text) {
                // The new name is saved and the cells rebuilt, so the row shows it at once.
                selector.setName(text);
                saveSettings();
                reloadCells();
            }
        });
    }
}
