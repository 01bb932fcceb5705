/*
 * Gives a CD player a row of transport buttons, each sending one command through a
 * CdRemoteController built on the application's shared ISCP connection. No state comes back from
 * the player, so the page observes nothing and never updates its views after creation.
 */
package com.obmelio.jp.onkyoremote.view.controlpage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.RemoteApplication;
import com.obmelio.jp.onkyoremote.app.controller.CdRemoteController;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;

public class RiCdPlayerControlPage extends ControlPage {
    private Iscp _iscp;
    private CdRemoteController _rc;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cp_ri_cd_player, container, false);
    }

    @Override
    protected void onViewCreatedSafe(View view, Bundle savedInstanceState) {
        super.onViewCreatedSafe(view, savedInstanceState);

        // Model
        _iscp = ((RemoteApplication)view.getContext().getApplicationContext()).iscp();
        // A new controller is built each time the view is created; the listeners below read this
        // field at click time, so they always use the latest one.
        _rc = CdRemoteController.create(_iscp);

        // UI
        setupButton(view, R.id.stop_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.stop();
            }
        });
        setupButton(view, R.id.pause_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.pause();
            }
        });
        setupButton(view, R.id.play_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.play();
            }
        });
        setupButton(view, R.id.prev_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.trackPrevious();
            }
        });
        setupButton(view, R.id.fr_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.rew();
            }
        });
        setupButton(view, R.id.ff_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.ff();
            }
        });
        setupButton(view, R.id.next_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.trackNext();
            }
        });
    }

    /**
     * findViewById returns null when the id is absent from the inflated layout, so every id passed
     * here must exist in fragment_cp_ri_cd_player or the listener call throws a
     * NullPointerException.
     */
    protected void setupButton(View view, int resId, View.OnClickListener listener) {
        View btn = view.findViewById(resId);
        btn.setOnClickListener(listener);
    }
}
