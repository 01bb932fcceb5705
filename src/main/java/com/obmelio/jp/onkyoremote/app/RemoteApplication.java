package com.obmelio.jp.onkyoremote.app;

import android.app.Application;

import com.obmelio.jp.onkyoremote.Resources;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.medialib.MediaLibrary;
import com.obmelio.jp.onkyoremote.setting.AppSettings;

/**
 * The app: readies the resources and stores, and holds the one session with a receiver, which the
 * startup screen creates.
 */
public class RemoteApplication extends Application {
    private Iscp _iscp;

    @Override
    public void onCreate() {
        super.onCreate();
        Resources.initialize(this);
        AppSettings.initialize(this);
        KnownDeviceList.initialize(this);
        MediaLibrary.initialize(this);
    }

    /** Null until createIscp(). */
    public Iscp iscp() {
        return _iscp;
    }

    public Iscp createIscp() {
        if (_iscp == null) {
            _iscp = new Iscp(this);
        }
        return _iscp;
    }
}
