/*
 * Builds one slider that controls the bass level of a single tone type on a zone. createView
 * inflates the layout, sets the title, and takes the range and step from the ToneInfo. It sends
 * user changes to the zone as BASS tone requests, formats the needle text with the inherited
 * valueToString, and finally loads the current value. updateValue reads the zone's bass level into
 * the slider, so it needs the slider created by createView.
 */
package com.obmelio.jp.onkyoremote.view.audiosettings;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.ZoneDevice;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ToneInfo;
import com.obmelio.jp.onkyoremote.view.widget.StepSlideBar;

/**
 * 低音コントロール
 */
public class BassToneControlView extends AudioSettingControl {

    private StepSlideBar _bassSeekBar;
    private ZoneDevice _zone;
    private ToneInfo _toneInfo;

    /**
     * コンストラクタ
     * 
     * @param context Context instance
     * @param zone ゾーンデバイスインスタンス
     * @param toneInfo 低音コントロールの情報インスタンス
     */
    public BassToneControlView(final Context context,
            final ZoneDevice zone,
            final ToneInfo toneInfo) {
        super(context);
        _zone = zone;
        _toneInfo = toneInfo;
    }

    // 親クラスのメソッドを .implement
    @Override
    public View createView() {

        View view = inflateResourceLayout(R.layout.layout_control_tone_bass);

        // タイトル表示

        TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
        titleLabel.setText(_toneInfo.name());

        // 低音用シークバー

        _bassSeekBar = (StepSlideBar) view.findViewById(R.id.bass_seekbar);

        // Minimum, maximum and step all come from the same ToneInfo. The needle formatter below
        // uses the same step, so the shown values match the range.
        _bassSeekBar.setRange(_toneInfo.minVolume(), _toneInfo.maxVolume(), _toneInfo
                .step());

        // 設定変更時のイベント設定用デリゲート設定

        _bassSeekBar.setDelegate(new StepSlideBar.Delegate() {
            @Override
            public void onBeginTouch() {
                // ユーザ操作中の処理。特に何もしない
            }

            @Override
            public void onEndTouch() {
                // ユーザ操作終了時の処理。特に何もしない
            }

            @Override
            public void onUserValueRequest(int newValue) {
                // Only sends the request to the zone. The slider is set back from the zone's
                // stored level the next time updateValue runs.
                _zone.setToneOf(_toneInfo.type(), ZoneDevice.ToneFreqEnum.BASS, newValue);
            }
        });

        // ニードルに表示される値表示

        _bassSeekBar.setValueIndicator(new StepSlideBar.ValueFormatter() {
            @Override
            public String formatValue(final int value) {
                return valueToString(value, _toneInfo.step());
            }
        });

        // 値の更新

        updateValue();

        return view;
    }

    @Override
    public void updateValue() {
        // _bassSeekBar is null until createView has run.
        _bassSeekBar.setValue(_zone.toneOf(_toneInfo.type(), ZoneDevice.ToneFreqEnum.BASS));
    }
}
