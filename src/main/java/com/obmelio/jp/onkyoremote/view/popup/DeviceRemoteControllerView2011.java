/*
 * Builds the device navigation remote pane from the 2011 layout, with the same swipe-to-cursor
 * mapping as DeviceRemoteControllerView. It has no quick button, and its setup button depends only
 * on caps.enableMenu(). Neither the setup button's text nor the display button's text is switched
 * by caps or model year. Enablement is read once from the current zone's caps when the view is
 * created.
 */
package com.obmelio.jp.onkyoremote.view.popup;

import android.content.Context;
import android.view.View;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.ZoneDevice;
import com.obmelio.jp.onkyoremote.app.controller.DeviceRemoteController;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.view.widget.SwipeCursorView;

class DeviceRemoteControllerView2011 extends RemoteControllerView {
    private DeviceRemoteController _rc;
    private Iscp _iscp;

    public DeviceRemoteControllerView2011(Context context, Iscp iscp) {
        super(context);
        _iscp = iscp;
        // Set before createView, in case it leads to onViewCreated, which uses both _iscp and _rc.
        _rc = DeviceRemoteController.create(iscp);
        createView(R.layout.layout_remote_device_2011);
    }

    @Override
    public void onViewCreated(View view) {
        SwipeCursorView cursorView = (SwipeCursorView)view.findViewById(R.id.cursor_input);
        cursorView.setDelegate(new SwipeCursorView.Delegate() {
            @Override
            public void onCursorKey(int key) {
                // Codes 1 to 5 are enter, up, down, left and right; others do nothing.
                switch (key) {
                    case 2: // up
                        _rc.cursorUp();
                        break;
                    case 3: // down
                        _rc.cursorDown();
                        break;
                    case 4: // left
                        _rc.cursorLeft();
                        break;
                    case 5: // right
                        _rc.cursorRight();
                        break;
                    case 1: // enter
                        _rc.enterKey();
                        break;
                }
            }
        });

        ZoneDevice.Caps caps = _iscp.currentZone().caps();

        setupButton(R.id.home_button, caps.enableHome(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.homeKey();
            }
        });

        // The setup_button sends menuKey and is enabled by menu support alone; enableSetup is not
        // consulted here.
        setupButton(R.id.setup_button, caps.enableMenu(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.menuKey();
            }
        });

        setupButton(R.id.display_button, caps.enableDisplay(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.display();
            }
        });

        // Dimmer and return are always enabled, whatever the caps say.
        setupButton(R.id.dimmer_button, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.dimmer();
            }
        });

        setupButton(R.id.return_button, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.returnKey();
            }
        });

    }
}
