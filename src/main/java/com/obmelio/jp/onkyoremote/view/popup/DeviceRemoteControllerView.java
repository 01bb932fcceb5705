/*
 * Builds the device navigation remote pane. Swipe gestures on the cursor view become cursor and
 * enter commands, and the buttons are wired to DeviceRemoteController calls. When the view is
 * created, the current zone's caps decide which buttons are enabled, and the caps and the device's
 * model year decide the text of the menu and display buttons.
 */
package com.obmelio.jp.onkyoremote.view.popup;

import android.content.Context;
import android.view.View;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.ZoneDevice;
import com.obmelio.jp.onkyoremote.app.controller.DeviceRemoteController;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.view.widget.SwipeCursorView;

class DeviceRemoteControllerView extends RemoteControllerView {
    private DeviceRemoteController _rc;
    private Iscp _iscp;

    public DeviceRemoteControllerView(Context context, Iscp iscp) {
        super(context);
        _iscp = iscp;
        // _iscp and _rc are set before createView, in case it leads to onViewCreated, which reads
        // both.
        _rc = DeviceRemoteController.create(iscp);
        createView(R.layout.layout_remote_device);
    }

    @Override
    public void onViewCreated(View view) {
        SwipeCursorView cursorView = (SwipeCursorView)view.findViewById(R.id.cursor_input);
        cursorView.setDelegate(new SwipeCursorView.Delegate() {
            @Override
            public void onCursorKey(int key) {
                // Key codes 1 to 5 map to enter, up, down, left and right; any other code is
                // ignored.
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

        // Caps are read only here, from whichever zone is current when the view is created.
        ZoneDevice.Caps caps = _iscp.currentZone().caps();

        setupButton(R.id.home_button, caps.enableHome(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.homeKey();
            }
        });

        // Enabled when either setup or menu is supported. The text reads SETUP whenever setup is
        // supported and MENU otherwise, but both send menuKey.
        setupButton(R.id.menu_button, caps.enableSetup() || caps.enableMenu(),
                (caps.enableSetup() ? "SETUP" : "MENU"),
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.menuKey();
            }
        });

        setupButton(R.id.quick_button, caps.enableQuick(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.quickKey();
            }
        });

        // Devices whose model year is 2016 or later get the text INFO, earlier ones DISPLAY; for
        // example, year 2015 gives DISPLAY. The command is display() either way.
        setupButton(R.id.display_button, caps.enableDisplay(),
                _iscp.deviceInfo().year() >= 2016 ? "INFO" : "DISPLAY",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _rc.display();
                    }
                });

        // Dimmer and return are enabled regardless of caps.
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
