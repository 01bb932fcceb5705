/*
 * Drives a BD/DVD player remote screen for the current zone. The constructor captures the zone,
 * creates a BdDvdRemoteController for that zone's id and inflates the layout. onViewCreated then
 * wires the buttons, the swipe cursor and the color keys to controller calls. A CEC cover view is
 * added over the layout. Whenever the cover reports a state change, and on each attach,
 * updateCecCoverVisibility shows either the controls or the cover. Color key slots go through
 * colorKeyOrder for the device's destination, both for the drawables they show and for the key
 * they send.
 */
package com.obmelio.jp.onkyoremote.view.popup;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.ZoneDevice;
import com.obmelio.jp.onkyoremote.app.controller.BdDvdRemoteController;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.view.widget.CecUncontrollableCoverView;
import com.obmelio.jp.onkyoremote.view.widget.GlowButton;
import com.obmelio.jp.onkyoremote.view.widget.SwipeCursorView;

public class BdDvdPlayerRemoteControllerView extends RemoteControllerView {
    private Iscp _iscp;
    private ZoneDevice _zone;
    private BdDvdRemoteController _rc;
    private View _rcView;
    private CecUncontrollableCoverView _cecCoverView;

    public BdDvdPlayerRemoteControllerView(Context context, Iscp iscp) {
        super(context);
        _iscp = iscp;
        // The zone is read only here, so the controller stays bound to the zone that was current
        // at construction.
        _zone = _iscp.currentZone();
        _rc = BdDvdRemoteController.create(iscp, _zone.identifer());
        createView(R.layout.layout_remote_bd_dvd_player);
    }

    @Override
    public void onViewCreated(View view) {
        // setupView shows every button, so the color keys are set up after it.
        setupView(view);
        setupColorKey(view);
    }

    private void setupView(View view) {
        _rcView = view.findViewById(R.id.rc_scroll_view);

        // The third argument is true only when this zone is MAIN. The layout root must be a
        // FrameLayout: the cover is added as its last child, so it is drawn over the other
        // children.
        _cecCoverView = new CecUncontrollableCoverView(getContext(), _iscp, (_zone.identifer() == ZoneId.MAIN), false);
        ((FrameLayout)view).addView(_cecCoverView.createView());
        _cecCoverView.setDelegate(new CecUncontrollableCoverView.Delegate() {
            @Override
            public void onCecStateChanged(boolean canControl) {
                // Every CEC change reruns the shared visibility check, the same one onViewAttached
                // uses.
                updateCecCoverVisibility();
            }
        });

        SwipeCursorView cursor = (SwipeCursorView)view.findViewById(R.id.cursor_input);
        cursor.setDelegate(new SwipeCursorView.Delegate() {
            @Override
            public void onCursorKey(int type) {
                // Type 2 maps to up, 3 to down, 4 to left, 5 to right and 1 to enter; any other
                // type sends nothing.
                switch (type) {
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

        // Each button below forwards one click to the matching controller call and sends nothing
        // else.
        setupButton(R.id.power_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _rc.power();
            }
        });
        setupButton(R.id.top_menu_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _rc.topMenu();
            }
        });
        setupButton(R.id.setup_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _rc.setup();
            }
        });
        setupButton(R.id.display_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _rc.display();
            }
        });
        setupButton(R.id.menu_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _rc.menu();
            }
        });
        setupButton(R.id.return_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _rc.returnKey();
            }
        });

        setupButton(R.id.stop_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _rc.stop();
            }
        });
        setupButton(R.id.pause_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _rc.pause();
            }
        });
        setupButton(R.id.play_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _rc.play();
            }
        });
        setupButton(R.id.prev_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _rc.trackPrevious();
            }
        });
        setupButton(R.id.fr_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _rc.rew();
            }
        });
        setupButton(R.id.ff_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _rc.ff();
            }
        });
        setupButton(R.id.next_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _rc.trackNext();
            }
        });
        // Each color button sends the key of the color its slot shows (setupColorKey).
        setupButton(R.id.color_a_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendColorKey(0);
            }
        });
        setupButton(R.id.color_b_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendColorKey(1);
            }
        });
        setupButton(R.id.color_c_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendColorKey(2);
            }
        });
        setupButton(R.id.color_d_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendColorKey(3);
            }
        });
        // Digit buttons pass their own digit to number(), from 0 to 9.
        setupButton(R.id.num_0_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _rc.number(0);
            }
        });
        setupButton(R.id.num_1_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _rc.number(1);
            }
        });
        setupButton(R.id.num_2_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _rc.number(2);
            }
        });
        setupButton(R.id.num_3_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _rc.number(3);
            }
        });
        setupButton(R.id.num_4_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _rc.number(4);
            }
        });
        setupButton(R.id.num_5_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _rc.number(5);
            }
        });
        setupButton(R.id.num_6_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _rc.number(6);
            }
        });
        setupButton(R.id.num_7_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _rc.number(7);
            }
        });
        setupButton(R.id.num_8_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _rc.number(8);
            }
        });
        setupButton(R.id.num_9_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _rc.number(9);
            }
        });
        setupButton(R.id.num_0_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _rc.number(0);
            }
        });
        setupButton(R.id.clear_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _rc.clear();
            }
        });
    }

    /** Slot i shows the color colorKeyOrder()[i], so that color's key is sent. */
    private void sendColorKey(int slot) {
        // The order is looked up again on each press, for the device's current destination. slot
        // must be 0 to 3, and the returned array must hold at least four entries.
        _rc.colorKey(_rc.colorKeyOrder(_iscp.deviceInfo().destination())[slot]);
    }

    private void setupColorKey(View view) {
        GlowButton[] buttons = {
            (GlowButton)view.findViewById(R.id.color_a_button),
            (GlowButton)view.findViewById(R.id.color_b_button),
            (GlowButton)view.findViewById(R.id.color_c_button),
            (GlowButton)view.findViewById(R.id.color_d_button)
        };

        // Without color key support, all four buttons are made INVISIBLE, which keeps their space
        // in the layout.
        if (!_rc.canColorKeyControl()) {
            buttons[0].setVisibility(View.INVISIBLE);
            buttons[1].setVisibility(View.INVISIBLE);
            buttons[2].setVisibility(View.INVISIBLE);
            buttons[3].setVisibility(View.INVISIBLE);
        } else {
            // Both tables are indexed by the color number taken from colorKeyOrder, so entry k in
            // one must stay the same color as entry k in the other.
            int[] drawableIds = {
                R.drawable.rc_color_b,
                R.drawable.rc_color_r,
                R.drawable.rc_color_g,
                R.drawable.rc_color_y,
            };
            int[] drawableGlowIds = {
                R.drawable.rc_color_b_glow,
                R.drawable.rc_color_r_glow,
                R.drawable.rc_color_g_glow,
                R.drawable.rc_color_y_glow,
            };
            // map[i] is the color number shown in slot i. For example, {1,0,2,3} puts rc_color_r
            // on button a and rc_color_b on button b, and sendColorKey reads the same map.
            int map[] = _rc.colorKeyOrder(_iscp.deviceInfo().destination());

            for (int i = 0; i < 4; i++) {
                buttons[i].setBackgroundDrawable(getContext().getResources().getDrawable(drawableIds[map[i]]));
                // The glow drawable uses the same color index as the background, so a slot's
                // normal and glow images match.
                buttons[i].setGlowDrawable(getContext().getResources().getDrawable(drawableGlowIds[map[i]]));
             }
            _rc.colorKeyOrder(_iscp.deviceInfo().destination());
        }
    }

    @Override
    protected void onViewAttached(View v) {
        // Rechecked on every attach, because the delegate reports only changes that happen after
        // it is set.
        updateCecCoverVisibility();
    }

    private void updateCecCoverVisibility() {
        // INVISIBLE keeps the controls' layout space under the cover; the cover itself is GONE
        // whenever control is possible.
        if (_cecCoverView.canControl()) {
            _rcView.setVisibility(View.VISIBLE);
            _cecCoverView.getView().setVisibility(View.GONE);
        } else {
            _rcView.setVisibility(View.INVISIBLE);
            _cecCoverView.getView().setVisibility(View.VISIBLE);
        }
    }
}
