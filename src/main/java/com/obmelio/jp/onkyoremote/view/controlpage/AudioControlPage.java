/*
 * Builds an audio settings page by adding panels to the control-parent layout of its inflated
 * view: a treble/bass panel only when the current zone reports front tone info, and a
 * listening-mode panel only when the zone's caps report one. The base class calls the setup,
 * resume and pause hooks only once it has a view and an Iscp, so _iscp and _zone are set before
 * resume runs. Resume starts listening-mode updates and registers this page as a state observer,
 * pause undoes both, and any change for the captured zone refreshes the tone panel.
 */
package com.obmelio.jp.onkyoremote.view.controlpage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.RemoteApplication;
import com.obmelio.jp.onkyoremote.app.ZoneDevice;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ToneInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.view.audiosettings.ListeningModeView;
import com.obmelio.jp.onkyoremote.view.audiosettings.TrebleBassToneControlView;

public class AudioControlPage extends ControlPage
        implements Iscp.StateChangeObserver
{

    /**
     * Captured once at view creation; notifications are matched against its identifier.
     */
    private ZoneDevice _zone;
    private Iscp _iscp;

    private TrebleBassToneControlView _frontToneView;

    private ListeningModeView _lmView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_cp_audio, container, false);
    }

    @Override
    protected void onViewCreatedSafe(View view, Bundle savedInstanceState) {
        super.onViewCreatedSafe(view, savedInstanceState);

        LinearLayout baseLayout = (LinearLayout)view.findViewById(R.id.control_parent_frame);
        _iscp = ((RemoteApplication)view.getContext().getApplicationContext()).iscp();
        _zone = _iscp.currentZone();

        // Front tone
        ToneInfo ti = _zone.toneInfoOf(ToneInfo.TypeEnum.FRONT);
        if (ti != null) {
            _frontToneView = new TrebleBassToneControlView(getActivity(), _zone, ti);
            baseLayout.addView(_frontToneView.createView());
        }


        // Listening mode
        if (_zone.caps().hasListeningMode()) {
            _lmView = new ListeningModeView(getActivity(), _iscp);
            baseLayout.addView(_lmView.createView());
        }
    }

    @Override
    protected void onResumeSafe() {
        super.onResumeSafe();
        if (_lmView != null) {
            _lmView.startUpdate();
        }

        // Registration on each resume, paired with removal on pause, limits notifications to the
        // time the page is active.
        _iscp.addStateChangeObserver(this);
    }


    @Override
    protected void onPauseSafe() {
        super.onPauseSafe();
        if (_lmView != null) {
            _lmView.stopUpdate();
        }

        _iscp.removeStateChangeObserver(this);
    }

    // Iscp.StateChangeObserver
    @Override
    public void notifyStateChanged(Iscp.ChangedState state, boolean current,
            ZoneId zone)
    {
        // Changes for other zones are ignored, and the change kind and current flag are not
        // consulted.
        if (_zone == null || _zone.identifer() != zone) {
            return;
        }

        // Front tone
        if (_frontToneView != null) {
            // Re-reads the value from the zone instead of using the notification arguments.
            _frontToneView.updateValue();
        }
    }
}
