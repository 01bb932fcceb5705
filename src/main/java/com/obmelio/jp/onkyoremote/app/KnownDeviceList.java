/*
 * Keeps the last connected receiver in private shared preferences and reads the demo receiver's
 * NRI document from the app's assets. A single instance is built by initialize and handed out by
 * getSharedInstance. setAutoConnectDevice writes the identifier and name together, and the two
 * getters read them back, each giving null before the first write.
 */
package com.obmelio.jp.onkyoremote.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.obmelio.jp.onkyoremote.app.iscp.IscpDeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The device the app connected to last, which the connection screen connects to again, and the
 * demo device's information. initialize must run before getSharedInstance is used.
 */
public final class KnownDeviceList {
  private static final String PREFERENCES_NAME = "known_devices";
  private static final String KEY_IDENTIFIER = "autoConnect.identifier";
  private static final String KEY_NAME = "autoConnect.name";
  private static final String DEMO_DEVICE_INFORMATION = "demo_nri.xml";

  /**
   * Null until initialize runs; each further call replaces it with a new instance.
   */
  private static KnownDeviceList _sharedInstance;

  private final Context _context;
  private final SharedPreferences _preferences;

  private KnownDeviceList(Context context) {
    _context = context;
    _preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  public static void initialize(Context context) {
    _sharedInstance = new KnownDeviceList(context);
  }

  public static KnownDeviceList getSharedInstance() {
    return _sharedInstance;
  }

  /**
   * Remembers the device for the next start. Its display name, or the model name when it has
   * none, is what the connection screen shows while connecting again.
   */
  public void setAutoConnectDevice(IscpDeviceInfo device) {
    String name = device.displayName() != null ? device.displayName() : device.modelName();
    // Both keys go into one edit, so the identifier and name are never stored apart; apply writes
    // in the background, and reads from the same preferences object see the new values at once.
    _preferences.edit().putString(KEY_IDENTIFIER, device.identifier()).putString(KEY_NAME, name).apply();
  }

  /**
   * The identifier of the remembered device, or null when there is none.
   */
  public String autoConnectDeviceIdentifier() {
    return _preferences.getString(KEY_IDENTIFIER, null);
  }

  public String autoConnectDeviceName() {
    // The name stored with the identifier, or null when no device has been remembered.
    return _preferences.getString(KEY_NAME, null);
  }

  /**
   * The demo receiver's NRI document from the app's assets, or null when it cannot be read.
   */
  public String loadDemoDeviceInformation() {
    // try-with-resources closes the asset stream on every path; a missing asset makes open throw
    // IOException, which gives null.
    try (InputStream input = _context.getAssets().open(DEMO_DEVICE_INFORMATION)) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int length;
      // read returns -1 at the end of the stream, and with a non-empty buffer it never returns 0
      // before the end, so the loop stops only when the asset is used up.
      while ((length = input.read(buffer)) > 0) {
        output.write(buffer, 0, length);
      }
      // All bytes are gathered before decoding, so a UTF-8 character split across two 4096-byte
      // reads still decodes whole.
      return output.toString(StandardCharsets.UTF_8.name());
    } catch (IOException e) {
      return null;
    }
  }
}
