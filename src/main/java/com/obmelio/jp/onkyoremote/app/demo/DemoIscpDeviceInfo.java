/*
 * Device info for the simulated demo receiver, with "DEMO" as both model name and identifier, and
 * a test that tells it apart by its type; a null argument gives false from instanceof.
 */
package com.obmelio.jp.onkyoremote.app.demo;

import com.obmelio.jp.onkyoremote.app.iscp.IscpDeviceInfo;

/**
 * The demo receiver, which the app simulates itself (IscpIoDemo) instead of reaching it over the
 * network; its NRI document comes from the app's assets.
 */
public class DemoIscpDeviceInfo extends IscpDeviceInfo {
    private static final String DEMO = "DEMO";

    public DemoIscpDeviceInfo() {
        _modelName = DEMO;
        _identifier = DEMO;
    }

    public static boolean isDemoDevice(IscpDeviceInfo iscpInfo) {
        return iscpInfo instanceof DemoIscpDeviceInfo;
    }
}
