/*
 * Creates the app's Iscp, which MainActivity redirects here for when it is missing, then hands
 * over to the connection screen and finishes so Back does not return here.
 */
package com.obmelio.jp.onkyoremote.view;

import android.app.Activity;
import android.os.Bundle;

import com.obmelio.jp.onkyoremote.app.RemoteApplication;

/**
 * The launcher: creates the app's Iscp and opens the connection screen, which may connect to the
 * remembered device by itself.
 */
public class StartupActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((RemoteApplication) getApplication()).createIscp();
        RemoteApplication.startConnectionActivity(this, true);
        finish();
    }
}
