/*
 * Builds two sliders, treble and bass, for one tone type of a zone. Both take their range and step
 * from the same ToneInfo and format the needle text with the inherited valueToString. They differ
 * only in the frequency argument passed to the zone. User changes become setToneOf requests, and
 * updateValue pulls both levels back from the zone. updateValue is called at the end of createView
 * and needs both sliders to exist, so calling it earlier fails.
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
 * 高音・低音コントロールコントロール
 */
public class TrebleBassToneControlView extends AudioSettingControl {

    private StepSlideBar _trebleSeekBar;
    private StepSlideBar _bassSeekBar;

    private ZoneDevice _zone;
    private ToneInfo _toneInfo;

    /**
     * コンストラクタ
     * 
     * @param context Context instance
     * @param zone ゾーンデバイスインスタンス
     * @param toneInfo 高音低音コントロールの情報インスタンス
     */
    public TrebleBassToneControlView(final Context context,
            final ZoneDevice zone,
            final ToneInfo toneInfo) {
        super(context);
        _zone = zone;
        _toneInfo = toneInfo;
    }

    // 親クラスのメソッドを .implement
    @Override
    public View createView() {

        View view = inflateResourceLayout(R.layout.layout_control_tone_treble_bass);

        // タイトル表示

        TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
        titleLabel.setText(_toneInfo.name());

        // 高音用シークバー

        _trebleSeekBar = (StepSlideBar) view.findViewById(R.id.treble_seekbar);

        // The treble range comes from the shared ToneInfo, so it is always identical to the bass
        // range set below.
        _trebleSeekBar.setRange(_toneInfo.minVolume(), _toneInfo.maxVolume(), _toneInfo
                .step());

        // 設定変更時のイベント設定用デリゲート設定

        _trebleSeekBar.setDelegate(new StepSlideBar.Delegate() {
            @Override
            public void onBeginTouch() {
                // ユーザ操作中の処理。未実装
            }

            @Override
            public void onEndTouch() {
                // ユーザ操作終了時の処理。未実装
            }

            @Override
            public void onUserValueRequest(int newValue) {
                // Sends only the treble level. The bass level is not touched by this slider.
                _zone.setToneOf(_toneInfo.type(), ZoneDevice.ToneFreqEnum.TREBLE, newValue);
            }
        });

        // ニードルに表示される値表示

        _trebleSeekBar.setValueIndicator(new StepSlideBar.ValueFormatter() {
            @Override
            public String formatValue(final int value) {
                // Uses the same step as the range, so the needle text lines up with the slider's
                // steps.
                return valueToString(value, _toneInfo.step());
            }
        });

        // 低音用シークバー

        _bassSeekBar = (StepSlideBar) view.findViewById(R.id.bass_seekbar);

        // Same minimum, maximum and step as the treble slider, because both read the one ToneInfo.
        _bassSeekBar.setRange(_toneInfo.minVolume(), _toneInfo.maxVolume(), _toneInfo
                .step());

        // 設定変更時のイベント設定用デリゲート設定

        _bassSeekBar.setDelegate(new StepSlideBar.Delegate() {
            @Override
            public void onBeginTouch() {
                // ユーザ操作中の処理。未実装
            }

            @Override
            public void onEndTouch() {
                // ユーザ操作終了時の処理。未実装
            }

            @Override
            public void onUserValueRequest(int newValue) {
                // Sends only the bass level for this tone type. The slider is set from the zone
                // again on the next updateValue.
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
        // Both levels are read separately from the zone for the same tone type, treble first and
        // then bass, and each is applied to its own slider.
        int value = _zone.toneOf(_toneInfo.type(), ZoneDevice.ToneFreqEnum.TREBLE);
        _trebleSeekBar.setValue(value);

        value = _zone.toneOf(_toneInfo.type(), ZoneDevice.ToneFreqEnum.BASS);
        _bassSeekBar.setValue(value);
    }
}
