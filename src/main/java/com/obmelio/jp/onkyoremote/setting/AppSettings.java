/*
 * Stores the app's settings in a private SharedPreferences file: per-device display names and NET
 * STANDBY warnings, closed tips, and the one-time artwork hint. Keys ending in a dot are prefixes
 * to which a device id or tip name is appended. Writes use apply, which updates the in-memory
 * values at once and saves to disk in the background.
 */
package com.obmelio.jp.onkyoremote.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.obmelio.jp.onkyoremote.R;

/**
 * The app's own settings, kept in SharedPreferences. initialize must run before
 * getSharedInstance is used.
 */
public final class AppSettings {
  private static final String PREFERENCES_NAME = "app_settings";
  /**
   * Prefix keys: for example the display name lives under "displayName." followed by the device
   * id.
   */
  private static final String KEY_DISPLAY_NAME = "displayName.";
  private static final String KEY_NET_STANDBY_NOTIFY = "netStandbyNotify.";
  private static final String KEY_TIPS = "tips.";
  private static final String KEY_TIPS_ARTWORK_TAP = "tipsArtworkTap";

  private static AppSettings _sharedInstance;

  private final SharedPreferences _preferences;

  /**
   * Tips shown over the main screen, in display priority order.
   */
  public enum AppTips {
    /**
     * The constant's name is part of its preferences key, so renaming it brings back a tip the
     * user closed.
     */
    tipsKey_SpotifyConnect(R.string.tips_SpotifyConnect_title, R.string.tips_SpotifyConnect_message);

    private final int _titleId;
    private final int _messageId;

    AppTips(int titleId, int messageId) {
      _titleId = titleId;
      _messageId = messageId;
    }

    public static AppTips[] all() {
      // values() gives a new array each call, in declaration order, so callers may change it
      // without touching the enum.
      return values();
    }

    public int titleId() {
      return _titleId;
    }

    public int messageId() {
      return _messageId;
    }
  }

  private AppSettings(Context context) {
    // MODE_PRIVATE limits the file to this app.
    _preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  public static void initialize(Context context) {
    _sharedInstance = new AppSettings(context);
  }

  public static AppSettings getSharedInstance() {
    return _sharedInstance;
  }

  /**
   * The name the user gave the device, or null when it has none.
   */
  public String displayNameForDevice(String deviceId) {
    return _preferences.getString(KEY_DISPLAY_NAME + deviceId, null);
  }

  /**
   * Whether the NET STANDBY warning is still shown before the device is powered off; true until
   * the user asks not to see it again.
   */
  public boolean netStandbyNotifyForDevice(String deviceId) {
    // Defaults to true when nothing was stored for the device.
    return _preferences.getBoolean(KEY_NET_STANDBY_NOTIFY + deviceId, true);
  }

  public void setNetStandbyNotify(boolean notify, String deviceId) {
    _preferences.edit().putBoolean(KEY_NET_STANDBY_NOTIFY + deviceId, notify).apply();
  }

  /**
   * A tip stays enabled until the user closes it.
   */
  public boolean isTipsEnabled(AppTips tips) {
    return _preferences.getBoolean(KEY_TIPS + tips.name(), true);
  }

  public void disableTips(AppTips tips) {
    // Only false is ever stored under a tip's key, so a tip once closed stays closed.
    _preferences.edit().putBoolean(KEY_TIPS + tips.name(), false).apply();
  }

  /**
   * Whether the artwork tap hint is still to be shown once.
   */
  public boolean tipsArtworkTap() {
    return _preferences.getBoolean(KEY_TIPS_ARTWORK_TAP, true);
  }

  public void setTipsArtworkTap(boolean show) {
    _preferences.edit().putBoolean(KEY_TIPS_ARTWORK_TAP, show).apply();
  }
}
