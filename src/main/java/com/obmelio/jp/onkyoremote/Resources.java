/*
 * Resolves Android resources through one shared Context, which initialize must store before any
 * other method runs, because every lookup uses it. The icon helpers build drawable names from ids
 * or keys with String.format and look them up by name through image(String), so a missing drawable
 * gives null rather than an exception.
 */
package com.obmelio.jp.onkyoremote;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceId;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbPlayer;

public final class Resources {
  public static final int CONTENT_ICON_ID_MIN = 0x29;
  public static final int CONTENT_ICON_ID_MAX = 0x46;

  /**
   * Set only by initialize; until then every lookup throws NullPointerException.
   */
  private static Context _context;

  public static void initialize(Context context) {
    _context = context;
  }

  public static Drawable colorDrawable(int resId) {
    return new ColorDrawable(color(resId));
  }

  public static int color(int resId) {
    return _context.getResources().getColor(resId);
  }

  public static String string(int resId) {
    return _context.getString(resId);
  }

  public static String string(int resId, Object... formatParams) {
    return _context.getString(resId, formatParams);
  }

  public static Drawable image(int resId) {
    return _context.getResources().getDrawable(resId);
  }

  /**
   * getIdentifier returns 0 when this package has no drawable of that name, and that case returns
   * null so callers can treat the icon as absent.
   */
  public static Drawable image(String name) {
    android.content.res.Resources r = _context.getResources();
    int id = r.getIdentifier(name, "drawable", _context.getPackageName());
    if (id != 0) {
      return image(id);
    } else {
      return null;
    }
  }

  /**
   * Returns null when the service has no icon for the requested mode; DEMO uses the NET_TOP icon.
   */
  public static Drawable netServiceIcon(NetworkServiceId serviceId, boolean light) {
    Drawable result = null;
    if (serviceId == NetworkServiceId.DEMO) {
      serviceId = NetworkServiceId.NET_TOP;
    }
    if (light) {
      switch (serviceId) {
        case DLNA:
        case FAVORITE:
        case VTUNER:
        case SERIUS_XM:
        case PANDORA:
        case RHAPSODY:
        case LAST_FM:
        case NAPSTER:
        case SLACKER:
        case MEDIAFLY:
        case SPOTIFY:
        case AUPEO:
        case RADIKO:
        case E_OBMELIO:
        case TUNEIN:
        case MP3TUNES:
        case SIMFY:
        case HOME_MEDIA:
        case DEEZER:
        case TIDAL:
        case AIRPLAY:
        case USB_FRONT:
        case USB_REAR:
        case INTERNET_RADIO:
        case NET_TOP:
        case BLUETOOTH:
          // The id is formatted as two lowercase hex digits, so an id of 5 looks up
          // "ic_service_0x05"; a name with no matching drawable still gives null.
          result = image(String.format("ic_service_0x%02x", serviceId.id()));
          break;
        case THIS_DEVICE:
          result = image("ic_selector_dap");
          break;
        default:
          // no light mode icon
          break;
      }
    } else {
      // Dark mode has an icon only for TIDAL, under the light name plus "_db"; every other service
      // returns null.
      switch (serviceId) {
        case TIDAL:
          result = image(String.format("ic_service_0x%02x_db", serviceId.id()));
          break;
        default:
          // no dark mode icon
          break;
      }
    }
    return result;
  }

  public static Drawable selectorIcon(String selectorKey) {
    String iconName = "ic_selector_" + selectorKey;
    return image(iconName);
  }

  public static Drawable contentIcon(int iconID) {
    Drawable result;
    // Both bounds are inclusive, so an id from 0x29 through 0x46 is looked up (0x30 becomes
    // "ic_list_0x30"), and any other id returns null without a lookup.
    if (CONTENT_ICON_ID_MIN <= iconID && iconID <= CONTENT_ICON_ID_MAX) {
      String iconName = String.format("ic_list_0x%02x", iconID);
      result = image(iconName);
    } else {
      result = null;
    }
    return result;
  }

  public static Drawable ratingsIcon(NetUsbPlayer.MenuButtonType buttonType) {
    String iconName = String.format("ic_rating_0x%02x", buttonType.id());
    return image(iconName);
  }
}
