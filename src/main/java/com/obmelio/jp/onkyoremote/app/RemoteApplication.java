/*
 * Application object that readies the shared stores before any screen runs and owns the one Iscp
 * session. onCreate initializes the resources, settings, known-device list and media library,
 * which later getSharedInstance calls rely on. The startup screen calls createIscp and other code
 * reads it through iscp(). The static helpers restart the app's flow from the startup or
 * connection screen in a fresh task.
 */
package com.obmelio.jp.onkyoremote.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.obmelio.jp.onkyoremote.Resources;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.medialib.MediaLibrary;
import com.obmelio.jp.onkyoremote.setting.AppSettings;
import com.obmelio.jp.onkyoremote.view.StartupActivity;
import com.obmelio.jp.onkyoremote.view.discovery.ConnectionActivity;

/**
 * The app: readies the resources and stores, and holds the one session with a receiver, which the
 * startup screen creates.
 */
public class RemoteApplication extends Application {
    /**
     * Lives as long as the process; every screen that reaches it gets this same session.
     */
    private Iscp _iscp;

    @Override
    public void onCreate() {
        // These run before any activity is created, so screens may use the shared instances
        // without checking for null.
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
        // Later calls return the object made by the first call, so only one session exists at a
        // time.
        if (_iscp == null) {
            _iscp = new Iscp(this);
        }
        return _iscp;
    }

    /** Back to the launcher, which creates the Iscp again; the task is cleared. */
    public static void startStartupActivity(Activity activity) {
        // NEW_TASK together with CLEAR_TASK ends every activity of the current task, so Back
        // cannot return to the old screens.
        activity.startActivity(new Intent(activity, StartupActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * Opens the connection screen in a cleared task. autoConnect false (after a lost connection or
     * "change device") keeps it from connecting to the remembered device by itself.
     */
    public static void startConnectionActivity(Activity activity, boolean autoConnect) {
        activity.startActivity(new Intent(activity, ConnectionActivity.class)
                .putExtra(ConnectionActivity.EXTRA_AUTO_CONNECT, autoConnect)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
