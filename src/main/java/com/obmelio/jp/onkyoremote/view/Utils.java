/*
 * Static helpers for the view layer. They turn a zone's mute and volume into label text, run a
 * callback once after the first global layout pass, hide the soft keyboard, list license assets
 * under one fixed asset directory, pick the screen orientation from the display's size in dp, and
 * read a boolean resource with a fallback. The helpers share no state except the directory
 * constant. The private constructor keeps the class from being instantiated.
 */
package com.obmelio.jp.onkyoremote.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.Resources;
import com.obmelio.jp.onkyoremote.app.ZoneDevice;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneInfo;

import java.util.ArrayList;

public class Utils {

    /**
     * Asset-relative directory. Both license helpers list it, and licenseFiles prefixes each entry
     * with it so that the returned paths can be passed back to the AssetManager.
     */
    private static final String LICENSE_DIR = "licenses";

    // コンストラクタ
    private Utils() {
    }

    /**
     * ゾーンの音量およびミュート情報からView表示用の文字列に変換する
     * 
     * @param zone
     *            ゾーンデバイス情報のポインタ
     */
    public static String zoneVolumeToString(final ZoneDevice zone) {
        // A null zone yields an empty string, so callers can assign the result to a label without
        // a null check.
        String ret = "";
        if (zone != null) {
            ret = zoneVolumeToString(zone.info(), zone.mute(), zone.volume());
        }
        return ret;
    }


    /**
     * ゾーンの音量およびミュート情報からView表示用の文字列に変換する
     * 
     * @param info
     *            ゾーン情報
     * @param mute
     *            ミュート状態を示す値
     * @param volume
     *            音量値
     */
    public static String zoneVolumeToString(
            final ZoneInfo info,
            final boolean mute,
            final int volume) {

        String ret = "";

        if (info != null) {

            // Mute takes priority over any volume value. If the zone is not muted and volume
            // control is disabled, the result stays the empty string.
            if (mute) {
                ret = Resources.string(R.string.muting);
            } else if (info.enableVolumeControl()) {

                // 最小値時の文字列
                if (volume == info.minVolume()) {
                    ret = Resources.string(R.string.volumeMin);
                }
                // 最大値時の文字列
                else if (volume == info.maxVolume()) {
                    ret = Resources.string(R.string.volumeMax);
                }
                // 最小/最大値以外の文字列
                else {
                    // 1db単位の時
                    if (info.step() == ZoneInfo.VolumeStep.ONE_DB) {
                        // In one-dB steps the raw value is printed as an integer; for example,
                        // volume 23 gives "23".
                        ret = String.format("%d", volume);
                    }
                    // 0.5dbステップの場合は小数点1桁の固定表示
                    else {
                        // In half-dB steps the raw value counts half steps; for example, volume 23
                        // gives 23 / 2.0 = 11.5, shown as "11.5". String.format uses the default
                        // locale, so the decimal separator follows it.
                        ret = String.format("%.1f", volume / 2.0);
                    }
                }
            }
        }

        return ret;
    }

    // レイアウトサイズが確定した最初の時点でのみ呼び出されるコールバック
    public static interface FirstLayoutObserver {
        void onLayout();
    }

    /**
     * 最初のレイアウト確定時に一度だけ observer を呼び出す
     * 
     * @param view 対象のView
     * @param observer 呼び出すコールバック
     */
    public static void registerFirstLayoutObserver(final View view, final FirstLayoutObserver observer) {
        if (view != null && observer != null) {
            // A global layout listener fires on every layout pass until it is removed. Removing it
            // inside its own callback is what limits the observer to a single call.
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            observer.onLayout();
                            // removeOnGlobalLayoutListener exists only from API 16. Older
                            // platforms need the deprecated removeGlobalOnLayoutListener.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                    });
        }
    }

    /**
     * キーボードを格納して指定の要素にフォーカスを移す
     * 
     * @param v フォーカスを移す視覚要素
     */
    public static void closeKeyboard(Context context, View v) {

        // 決定後に不用意にキーボードを出さないようにする
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from v, so v must be attached to a window. HIDE_NOT_ALWAYS hides
        // the keyboard unless it was shown with SHOW_FORCED.
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // 決定後フォーカスを移して不用意にキーボードを出さないようにする
        v.requestFocus();
    }


    /**
     * ライセンスファイルが存在するかチェック
     * 
     * @param am
     */
    public static boolean hasLicenseFiles(AssetManager am) {
        boolean ret = false;
        try {
            // Any exception from listing, such as an IOException, is caught and the method reports
            // false.
            ret = am.list(Utils.LICENSE_DIR).length > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * ライセンスファイルのアセットファイル名一覧を取得
     * 
     * @param am
     */
    public static ArrayList<String> licenseFiles(AssetManager am) {
        ArrayList<String> arr = new ArrayList<String>();
        try {
            // 固定ディレクトリのライセンスファイルの一覧を取得
            String[] files = am.list(Utils.LICENSE_DIR);
            for (String fn : files) {
                // A file "a.txt" in the directory becomes "licenses/a.txt". If listing throws, the
                // list is returned empty.
                arr.add(Utils.LICENSE_DIR + "/" + fn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arr;
    }


    /**
     * 画面サイズが大きい場合はすべての方向を許可、小さい場合は縦固定
     */
    public static void setPreferredOrientation(Activity activity) {

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();

        // Pixels are converted to dp. For example, 1080x1920 px at density 3.0 gives 360x640 dp,
        // and since 360 < 520 the activity is locked to portrait. 1600x2560 px at density 2.0
        // gives 800x1280 dp, so every orientation is allowed.
        int cx = (int) (dm.widthPixels / dm.density);
        int cy = (int) (dm.heightPixels / dm.density);

        // 短い方が520dp以上なら大画面とみなす
        if (Math.min(cx, cy) >= 520) {
            // すべての表示が許可される
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            // 縦固定
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }


    // boolリソースの値を取得。取得できない場合は既定値を返す

    public static boolean boolResourceValue(
            android.content.res.Resources res, int rid, boolean defValue) {
        boolean ret = defValue;
        try {
            TypedValue value = new TypedValue();
            // resolveRefs=true follows resource references down to the final value before the type
            // check.
            res.getValue(rid, value, true);
            // A value of any other type keeps the default. A missing resource throws, is caught,
            // and the default is returned as well.
            if (value.type == TypedValue.TYPE_INT_BOOLEAN) {
                ret = (value.data != 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }
}
