/*
 * Runs one Robolectric test that starts the app as the launcher would, waits for the connection
 * screen to list a receiver, and then renders that screen to a PNG. main lets the test run as a
 * plain program through JUnitCore, printing failure traces and exiting with 0 or 1. launch starts
 * the launcher activity and then the activity it started in turn, which it reads from the shadow
 * application's queue of started intents; onThisMachine, start and next are the static steps it
 * uses.
 */
package com.obmelio.jp.onkyoremote;

import static com.obmelio.jp.onkyoremote.OnStandIn.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.app.iscp.IscpDiscovery;
import com.obmelio.jp.upnp.UpnpDiscovery;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import receiver.Receiver;

/**
 * The start (README): runs the app in Robolectric from the manifest's launcher, with the receiver
 * stand-in on 127.0.0.1, Wi-Fi reported as connected and discovery pointed at this machine, until
 * the connection screen lists the receiver; writes that screen to target/start.png.
 * mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        // Only failures are printed; all other output comes from the test's own println calls.
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status is 0 when every test passed and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Points discovery at the receiver stand-in and reports Wi-Fi as connected. */
    public static void onThisMachine(Receiver receiver) {
        // Both kinds of discovery point at the receiver's ports on the loopback address before the
        // app starts, so the app's searches stay on this machine.
        System.setProperty(IscpDiscovery.ADDRESS_PROPERTY, "127.0.0.1:" + receiver.discoveryPort());
        System.setProperty(UpnpDiscovery.ADDRESS_PROPERTY, "127.0.0.1:" + receiver.ssdpPort());
        // The shadow ConnectivityManager reports a connected Wi-Fi network, so the app sees Wi-Fi
        // whatever the host has.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    /** Starts the activity that the intent names, as Android would. */
    public static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        // The class named by the intent's component is loaded by name. asSubclass throws
        // ClassCastException when that class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The intent is handed to the activity, so getIntent returns it with its extras.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Starts the activity the app asked for last; null when it asked for none. */
    public static ActivityController<? extends Activity> next() throws ClassNotFoundException {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call
        // returns the next intent or null.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /** Starts the manifest's launcher and the screen it opens. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher activity is started only so that it can request its next screen; its own
        // controller is dropped.
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return next();
    }

    @Test
    public void start() throws Exception {
        Receiver receiver = Receiver.start(0);
        System.out.println("Receiver stand-in: ISCP on 127.0.0.1:" + receiver.port() + ", discovery on 127.0.0.1:"
                + receiver.discoveryPort() + ", SSDP on 127.0.0.1:" + receiver.ssdpPort());
        onThisMachine(receiver);
        Activity screen = launch().get();
        System.out.println("Launcher opened " + screen.getClass().getName());
        ListView list = screen.findViewById(R.id.device_list);
        // list is looked up once. If the screen has no such list, the wait runs until it times
        // out.
        waitFor("the receiver in the list", () -> list != null && list.getCount() > 0);

        View decor = screen.getWindow().getDecorView();
        int width = screen.getResources().getDisplayMetrics().widthPixels;
        int height = screen.getResources().getDisplayMetrics().heightPixels;
        // Measures and lays out the window's decor at the display size from the qualifiers: 360 ×
        // 640 dp at xhdpi, which is 720 × 1280 px. This gives every view a size before drawing.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        // Only rows that currently have child views are printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Listed: " + ((TextView) row.findViewById(R.id.device_name_label)).getText() + " at "
                    + ((TextView) row.findViewById(R.id.device_address_label)).getText());
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Native graphics mode makes this draw real pixels into the bitmap.
        decor.draw(new Canvas(bitmap));
        // The target directory must already exist. The quality value of 100 is ignored for PNG,
        // which is lossless.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/start.png (" + width + "x" + height + ")");
        receiver.stop();
    }
}
