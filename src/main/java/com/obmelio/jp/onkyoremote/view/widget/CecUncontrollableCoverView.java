/*
 * A cover control that shows whether CEC can control a device and lets the user turn CEC on. It
 * reads the CEC enable flag and route from Iscp and sets canControl when CEC is enabled and the
 * route matches requireMainRoute, telling the delegate only when that value flips. While its view
 * is attached it observes Iscp; detaching cancels the timer and unregisters. Switching on sends
 * setCecEnable(true) and greys the switch until a CEC_ENABLE notification or a 3-second timer
 * restores it. createView must run first, since every update touches the widgets it looks up.
 */
package com.obmelio.jp.onkyoremote.view.widget;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.view.UiTimer;

public class CecUncontrollableCoverView extends ControlBase implements Iscp.StateChangeObserver {
    /**
     * Timer slot index; NUM_TIMER is the slot count passed to UiTimer, here 1.
     */
    private static final int TIMER_CEC_SWITCH_RESET = 0;
    private static final int NUM_TIMER = TIMER_CEC_SWITCH_RESET+1;

    public interface Delegate {
        void onCecStateChanged(boolean canControl);
    }

    private View _view;
    private Iscp _iscp;
    private Delegate _delegate;
    /**
     * Last value reported to the delegate; it starts false, so the first update that finds control
     * possible fires the callback.
     */
    private boolean _canControl;
    /**
     * When true the CEC route must be the main route; when false it must not be.
     */
    private boolean _requireMainRoute;
    private boolean _tvControl;
    private TextView _cecRouteMessageLabel;
    private Switch _cecSwitch;
    private TextView _cecLabel;
    private UiTimer _timer;

    public CecUncontrollableCoverView(Context context, Iscp iscp, boolean requireMainRoute, boolean tvControl) {
        super(context);
        _iscp = iscp;
        _requireMainRoute = requireMainRoute;
        _tvControl = tvControl;
        _timer = new UiTimer(new Handler(), NUM_TIMER);
    }

    @Override
    public View createView() {
        // updateCecStatus dereferences these widgets, so it must not run before this method.
        _view = inflateResourceLayout(R.layout.layout_control_cec_uncontrollable_cover);
        _cecRouteMessageLabel = (TextView)_view.findViewById(R.id.cec_route_message_label);
        _cecSwitch = (Switch)_view.findViewById(R.id.cec_switch);
        _cecLabel = (TextView)_view.findViewById(R.id.cec_label);

        _cecSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Timer で強制的に更新する
                if(isChecked && !_iscp.cecEnable()) {
                    _cecSwitch.setEnabled(false);
                    _iscp.setCecEnable(true);
                    // Fallback if no CEC_ENABLE notification arrives: after 3000 ms the switch is
                    // re-enabled and resynced to the actual state, unchecking it if enabling
                    // failed.
                    _timer.schedule(TIMER_CEC_SWITCH_RESET, 3000, new Runnable() {
                        @Override
                        public void run() {
                            _cecSwitch.setEnabled(true);
                            _cecSwitch.setChecked(_iscp.cecEnable());
                        }
                    });
                }
            }
        });

        updateCecStatus();
        return _view;
    }

    public View getView() {
        return _view;
    }

    public void setDelegate(Delegate delegate) {
        _delegate = delegate;
    }

    public boolean canControl() {
        return _canControl;
    }

    @Override
    protected void onViewAttached(View v) {
        // Registers before requesting a fresh status so the reply is observed; updateCecStatus
        // first shows the cached state meanwhile.
        _iscp.addStateChangeObserver(CecUncontrollableCoverView.this);
        updateCecStatus();
        _iscp.updateCecStatus();
    }

    @Override
    protected void onViewDetached(View v) {
        _timer.cancelAll();
        _iscp.removeStateChangeObserver(CecUncontrollableCoverView.this);
    }

    @Override
    public void notifyStateChanged(Iscp.ChangedState type, boolean current, ZoneId zoneId) {
        if(type == Iscp.ChangedState.CEC_ENABLE) {
            // A real CEC_ENABLE report replaces the fallback timer, so it is cancelled before
            // re-enabling the switch.
            _timer.cancel(TIMER_CEC_SWITCH_RESET);
            _cecSwitch.setEnabled(true);
            updateCecStatus();
        }

        if(type == Iscp.ChangedState.CEC_ROUTE) {
            updateCecStatus();
        }
    }

    public void updateCecStatus() {
        boolean cecEnable = _iscp.cecEnable();
        // Example: with requireMainRoute false and a main route, isMainRoute() is true, so routeOk
        // is false.
        boolean routeOk = _iscp.cecRoute().isMainRoute() == _requireMainRoute;

        boolean canControl = cecEnable && routeOk;
        _cecSwitch.setChecked(cecEnable && routeOk);

        // With a wrong route the switch and its label are hidden and only the route message
        // remains.
        _cecSwitch.setVisibility(routeOk ? View.VISIBLE : View.GONE);
        _cecLabel.setVisibility(routeOk ? View.VISIBLE : View.GONE);

        // The message is set only when a check fails; when control is possible the label keeps its
        // previous text.
        if(!cecEnable) {
            // CECはOFFか
            if(_tvControl) {
                _cecRouteMessageLabel.setText(getContext().getText(R.string.tvRemoteControlCecIsOff));
            } else {
                _cecRouteMessageLabel.setText(getContext().getText(R.string.playerRemoteControlCecIsOff));
            }
        } else if(!routeOk) {
            // ルートがおかしい
            if(_requireMainRoute) {
                _cecRouteMessageLabel.setText(getContext().getText(R.string.cecRouteIsNotMain));
            } else {
                // The route's toString() is inserted into the format string so the message names
                // the current route.
                String fmt = (String)getContext().getText(R.string.cecRouteIsNotZone2);
                _cecRouteMessageLabel.setText(String.format(fmt, _iscp.cecRoute().toString()));
            }
        }

        // The delegate hears only changes, not every refresh.
        if(canControl != _canControl) {
            _canControl = canControl;

            if (_delegate != null) {
                _delegate.onCecStateChanged(_canControl);
            }
        }
    }
}
