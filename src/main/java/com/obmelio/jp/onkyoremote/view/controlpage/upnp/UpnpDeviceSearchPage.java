/*
 * Page that only inflates the device-search layout; it passes a null delegate, so every inherited
 * selection hook does nothing.
 */
package com.obmelio.jp.onkyoremote.view.controlpage.upnp;

import android.content.Context;
import android.view.View;

import com.obmelio.jp.onkyoremote.R;

public class UpnpDeviceSearchPage extends UpnpContentPage {
    
    protected UpnpDeviceSearchPage(Context context) {
        super(context, null);
    }
    
    @Override
    public View createView() {
        View view = inflateResourceLayout(R.layout.layout_upnp_device_search);
        return setView(view);
    }
}
