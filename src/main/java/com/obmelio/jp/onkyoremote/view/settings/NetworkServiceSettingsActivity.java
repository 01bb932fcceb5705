/*
 * Fills the reorder settings page with the receiver's network services. Each hook forwards to the
 * Iscp's network service list, which finds a service by serviceId for its enable flag and by list
 * index for a move.
 */
package com.obmelio.jp.onkyoremote.view.settings;

import android.graphics.drawable.Drawable;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceInfo;

import java.util.List;

/**
 * The receiver's network services as the input list shows them.
 */
public class NetworkServiceSettingsActivity extends ReorderSettingsActivity<NetworkServiceInfo> {
    @Override
    protected String hint() {
        return getString(R.string.settingsServicesHint);
    }

    @Override
    protected List<NetworkServiceInfo> items() {
        // Called on every rebuild of the cells, so a reload after a move or reset shows the list
        // as it is then.
        return _iscp.networkServices().allServices();
    }

    @Override
    protected void moveItem(int from, int to) {
        // from and to are item indexes; the base class has already taken away the header offset.
        _iscp.networkServices().moveServiceAtIndex(from, to);
    }

    @Override
    protected void resetItems() {
        _iscp.networkServices().resetServices();
    }

    @Override
    protected Drawable icon(NetworkServiceInfo service) {
        return service.iconLightBack();
    }

    @Override
    protected String name(NetworkServiceInfo service) {
        return service.name();
    }

    @Override
    protected boolean isEnable(NetworkServiceInfo service) {
        // Enable state is kept by service id, not by position, so it follows a service when it is
        // moved.
        return _iscp.networkServices().isEnable(service.serviceId());
    }

    @Override
    protected void setEnable(NetworkServiceInfo service, boolean enable) {
        _iscp.networkServices().setEnable(service.serviceId(), enable);
    }
}
