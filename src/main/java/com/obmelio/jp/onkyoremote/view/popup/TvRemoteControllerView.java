/*
 * Builds the TV remote-control panel for the receiver zone that is current at construction, and
 * wires every on-screen button and swipe gesture to a TvRemoteController made for that zone's
 * identifier. Once the layout view is created, onViewCreated wires the buttons and then paints the
 * four color-key slots in the order the controller reports for the device destination. A CEC cover
 * view laid over the root replaces the controls whenever it reports that control is not possible.
 * While attached, the view observes Iscp state changes to refresh the CEC route label; observing
 * starts in onViewAttached and stops in onViewDetached.
 */
package com.obmelio.jp.onkyoremote.view.popup;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.ZoneDevice;
import com.obmelio.jp.onkyoremote.app.controller.TvRemoteController;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.view.widget.CecUncontrollableCoverView;
import com.obmelio.jp.onkyoremote.view.widget.GlowButton;
import com.obmelio.jp.onkyoremote.view.widget.SwipeCursorView;

public class TvRemoteControllerView extends RemoteControllerView implements Iscp.StateChangeObserver {
    private Iscp _iscp;
    private TvRemoteController _rc;
    private ZoneDevice _zone;
    /**
     * Overlay that is visible instead of the controls when its canControl() is false; its delegate
     * drives updateCecCoverVisibility.
     */
    private CecUncontrollableCoverView _cecCoverView;
    private TextView _cecRouteLabel;
    /**
     * Scrolling area holding the controls, hidden while the CEC cover is showing.
     */
    private View _rcView;

    public TvRemoteControllerView(Context context, Iscp iscp) {
        super(context);
        _iscp = iscp;
        // The zone is read once here, so the controller, the cover and the route label stay tied
        // to this zone even if the current zone changes later.
        _zone = _iscp.currentZone();
        _rc = TvRemoteController.create(iscp, _zone.identifer());
        this.createView(R.layout.layout_remote_tv);
    }

    @Override
    public void onViewCreated(View view) {
        // setupView shows every button, so the color keys are set up after it.
        setupView(view);
        setupColorKey(view);
    }

    private void setupView(View view) {
        _rcView = view.findViewById(R.id.rc_scroll_view);
        // The third argument is true only for the main zone.
        _cecCoverView = new CecUncontrollableCoverView(getContext(), _iscp, _zone.identifer() == ZoneId.MAIN, true);
        ((FrameLayout)view).addView(_cecCoverView.createView());
        _cecCoverView.setDelegate(new CecUncontrollableCoverView.Delegate() {
            @Override
            public void onCecStateChanged(boolean canControl) {
                // The boolean argument is not used here; updateCecCoverVisibility asks the cover
                // for canControl() itself.
                updateCecCoverVisibility();
            }
        });

        _cecRouteLabel = (TextView)view.findViewById(R.id.cec_route_label);

        // Keys outside 1 to 5 match no case and are ignored.
        SwipeCursorView cursor = (SwipeCursorView)view.findViewById(R.id.cursor_input);
        cursor.setDelegate(new SwipeCursorView.Delegate() {
            @Override
            public void onCursorKey(int key) {
                // 1: enter, 2: up, 3: down, 4: left, 5: right
                switch(key) {
                case 2:
                    _rc.cursorUp();
                    break;
                case 3:
                    _rc.cursorDown();
                    break;
                case 4:
                    _rc.cursorLeft();
                    break;
                case 5:
                    _rc.cursorRight();
                    break;
                case 1:
                    _rc.enterKey();
                    break;
                }
            }
        });

        // Every button forwards one click to one controller command; nothing is read back, so the
        // UI does not wait for the device.
        setupButton(R.id.power_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.power();
            }
        });
        setupButton(R.id.guide_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.guide();
            }
        });
        setupButton(R.id.setup_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.setup();
            }
        });
        setupButton(R.id.display_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.display();
            }
        });
        setupButton(R.id.prev_ch_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.previous();
            }
        });
        setupButton(R.id.return_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.returnKey();
            }
        });
        setupButton(R.id.input_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.input();
            }
        });
        setupButton(R.id.ch_up_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.channelUp();
            }
        });
        setupButton(R.id.ch_down_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.channelDown();
            }
        });
        setupButton(R.id.vol_up_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.volumeUp();
            }
        });
        setupButton(R.id.volume_down_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.volumeDown();
            }
        });
        setupButton(R.id.mute_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.mute();
            }
        });
        // Each color button sends the key of the color its slot shows (setupColorKey).
        setupButton(R.id.color_a_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendColorKey(0);
            }
        });
        setupButton(R.id.color_b_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendColorKey(1);
            }
        });
        setupButton(R.id.color_c_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendColorKey(2);
            }
        });
        setupButton(R.id.color_d_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendColorKey(3);
            }
        });
        setupButton(R.id.num_0_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.number(0);
            }
        });
        setupButton(R.id.num_1_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.number(1);
            }
        });
        setupButton(R.id.num_2_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.number(2);
            }
        });
        setupButton(R.id.num_3_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.number(3);
            }
        });
        setupButton(R.id.num_4_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.number(4);
            }
        });
        setupButton(R.id.num_5_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.number(5);
            }
        });
        setupButton(R.id.num_6_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.number(6);
            }
        });
        setupButton(R.id.num_7_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.number(7);
            }
        });
        setupButton(R.id.num_8_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.number(8);
            }
        });
        setupButton(R.id.num_9_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.number(9);
            }
        });
        setupButton(R.id.num_0_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.number(0);
            }
        });
        setupButton(R.id.clear_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _rc.clear();
            }
        });
    }

    /** Slot i shows the color colorKeyOrder()[i], so that color's key is sent. */
    private void sendColorKey(int slot) {
        // Example: if colorKeyOrder returns {1, 0, 2, 3}, slot 0 sends color 1 and slot 1 sends
        // color 0. The array must have an entry for every slot from 0 to 3, or indexing throws.
        _rc.colorKey(_rc.colorKeyOrder(_iscp.deviceInfo().destination())[slot]);
    }

    private void setupColorKey(View view) {
        GlowButton[] colorKeyButtons = new GlowButton[] {
                (GlowButton)view.findViewById(R.id.color_a_button),
                (GlowButton)view.findViewById(R.id.color_b_button),
                (GlowButton)view.findViewById(R.id.color_c_button),
                (GlowButton)view.findViewById(R.id.color_d_button),
        };
        // INVISIBLE keeps the buttons' space in the layout, so the other buttons do not shift when
        // color keys are unsupported.
        if (!_rc.canColorKeyControl()) {
            colorKeyButtons[0].setVisibility(View.INVISIBLE);
            colorKeyButtons[1].setVisibility(View.INVISIBLE);
            colorKeyButtons[2].setVisibility(View.INVISIBLE);
            colorKeyButtons[3].setVisibility(View.INVISIBLE);
        } else {
            // drawableIds and drawableGlowIds must list colors in the same order, because one map
            // value indexes both.
            final int[] drawableIds = new int[] {
                    R.drawable.rc_color_b,
                    R.drawable.rc_color_r,
                    R.drawable.rc_color_g,
                    R.drawable.rc_color_y,
            };
            final int[] drawableGlowIds = new int[] {
                    R.drawable.rc_color_b_glow,
                    R.drawable.rc_color_r_glow,
                    R.drawable.rc_color_g_glow,
                    R.drawable.rc_color_y_glow,
            };
            // Each map entry picks a color index from 0 to 3. For example, with map {2, 0, 1, 3},
            // slot 0 gets rc_color_g and its glow image, and slot 1 gets rc_color_b. Because
            // sendColorKey reads the same order, a slot's color and the key it sends stay matched.
            int[] map = _rc.colorKeyOrder(_iscp.deviceInfo().destination());
            for (int i = 0; i < 4; i++) {
                colorKeyButtons[i].setBackgroundDrawable(getContext().getResources().getDrawable(drawableIds[map[i]]));
                colorKeyButtons[i].setGlowDrawable(getContext().getResources().getDrawable(drawableGlowIds[map[i]]));
            }
            _rc.colorKeyOrder(_iscp.deviceInfo().destination());
        }
    }

    @Override
    protected void onViewAttached(View view) {
        // Both refreshes run before observing starts, so the panel shows any CEC changes made
        // while it was detached.
        updateCecCoverVisibility();
        updateCecRoute();
        _iscp.addStateChangeObserver(this);
    }

    @Override
    protected void onViewDetached(View view) {
        // Removing the observer stops callbacks from reaching a view that is no longer shown.
        _iscp.removeStateChangeObserver(this);
    }

    /**
     * The controls become INVISIBLE and keep their layout space, while the cover switches between
     * VISIBLE and GONE.
     */
    private void updateCecCoverVisibility() {
        if (_cecCoverView.canControl()) {
            _rcView.setVisibility(View.VISIBLE);
            _cecCoverView.getView().setVisibility(View.GONE);
        } else {
            _rcView.setVisibility(View.INVISIBLE);
            _cecCoverView.getView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void notifyStateChanged(Iscp.ChangedState state, boolean current, ZoneId zone) {
        // The current and zone arguments are ignored, so CEC changes reported for any zone refresh
        // the label. Cover visibility is not handled here; it changes through the cover's
        // delegate.
        if (state == Iscp.ChangedState.CEC_ENABLE || state == Iscp.ChangedState.CEC_ROUTE) {
            updateCecRoute();
        }
    }

    private void updateCecRoute() {
        // The label is shown only when the zone's capabilities report multiple downstream CEC
        // routes; its text is the route's toString followed by " TV".
        if (_zone.caps().cecMultiDownStreamRoute()) {
            _cecRouteLabel.setVisibility(View.VISIBLE);
            _cecRouteLabel.setText(_iscp.cecRoute().toString() + " TV");
        } else {
            _cecRouteLabel.setVisibility(View.GONE);
        }
    }
}
