/*
 * Builds a popup whose contents depend on the current zone's capabilities. With listening mode
 * support it inflates a layout holding both an audio settings parent and a listening mode parent;
 * otherwise it inflates one holding only the audio settings parent. createView fills these parents
 * with an AudioSettingsView and, when supported, a ListeningModeView. Attach and detach then start
 * and stop the listening mode view's updates.
 */
package com.obmelio.jp.onkyoremote.view.popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.ZoneDevice;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.view.audiosettings.ListeningModeView;

public class AudioSettingsPopup extends ToolbarPopup {
    private Iscp _iscp;
    private AudioSettingsView _audioSettingsView;
    private ListeningModeView _lmView;

    public AudioSettingsPopup(Context context, Iscp iscp) {
        super(context);
        _iscp = iscp;
    }

    @Override
    public View createView() {
        ZoneDevice zone = _iscp.currentZone();
        View contents;
        ViewGroup parent;

        // The same caps test decides the layout here and the ListeningModeView below, so
        // listening_mode_parent is looked up only in the layout that has it.
        if (zone.caps().hasListeningMode()) {
            contents = inflateResourceLayout(R.layout.layout_popup_audio_settings_lm);
        } else {
            contents = inflateResourceLayout(R.layout.layout_popup_audio_settings);
        }

        _audioSettingsView = new AudioSettingsView(getContext(), _iscp);
        parent = (ViewGroup)contents.findViewById(R.id.audio_settings_parent);
        parent.addView(_audioSettingsView.createView());

        if (zone.caps().hasListeningMode()) {
            _lmView = new ListeningModeView(getContext(), _iscp);
            parent = (ViewGroup)contents.findViewById(R.id.listening_mode_parent);
            parent.addView(_lmView.createView());
        }

        return contents;
    }

    @Override
    protected void onViewAttached(View v) {
        // _lmView stays null when the zone lacks listening mode, so nothing is started or stopped
        // then.
        if (_lmView != null) {
            _lmView.startUpdate();
        }
    }

    @Override
    protected void onViewDetached(View v) {
        if (_lmView != null) {
            _lmView.stopUpdate();
        }
    }

}
