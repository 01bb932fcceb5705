/*
 * Builds one slider that adjusts the level of a single speaker channel on a zone. createView
 * inflates the layout, sets the title, and takes the range and step from the SpLevelInfo. It sends
 * user changes to the zone as speaker-level requests for that channel type, formats the needle
 * text with the inherited valueToString, and then loads the current level. updateValue needs the
 * slider created by createView.
 */
package com.obmelio.jp.onkyoremote.view.audiosettings;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.ZoneDevice;
import com.obmelio.jp.onkyoremote.app.deviceinfo.SpLevelInfo;
import com.obmelio.jp.onkyoremote.view.widget.StepSlideBar;

/**
 * スピーカーレベル調整画面パーツ
 */
public class SpLevelControlView extends AudioSettingControl {

    private StepSlideBar _spLevelSeekBar;
    private ZoneDevice _zone;
    private SpLevelInfo _spLevelInfo;

    /**
     * コンストラクタ
     * 
     * @param context Context instance
     * @param zone ゾーンデバイスインスタンス
     * @param spLevelInfo スピーカーレベルの情報インスタンス
     */
    public SpLevelControlView(final Context context,
            final ZoneDevice zone,
            final SpLevelInfo spLevelInfo) {
        super(context);
        _zone = zone;
        _spLevelInfo = spLevelInfo;
    }

    // 親クラスのメソッドを .implement
    @Override
    public View createView() {

        View view = inflateResourceLayout(R.layout.layout_control_sp_level);

        // タイトル表示

        TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
        titleLabel.setText(_spLevelInfo.name());

        // スピーカーレベル用シークバー

        _spLevelSeekBar = (StepSlideBar) view.findViewById(R.id.sp_level_seekbar);

        // レンジ設定
        _spLevelSeekBar.setRange(_spLevelInfo.minVolume(), _spLevelInfo.maxVolume(), _spLevelInfo
                .step());

        // 設定変更時のイベント設定用デリゲート設定

        _spLevelSeekBar.setDelegate(new StepSlideBar.Delegate() {
            @Override
            public void onBeginTouch() {

            }

            @Override
            public void onEndTouch() {

            }

            @Override
            public void onUserValueRequest(int newValue) {
                // Only sends the new level for this channel type. The slider is set from the
                // zone's stored level when updateValue is called.
                _zone.setSpeakerLevel(_spLevelInfo.type(), newValue);
            }
        });

        // ニードルに表示される値表示

        _spLevelSeekBar.setValueIndicator(new StepSlideBar.ValueFormatter() {
            @Override
            public String formatValue(final int value) {
                // Uses the same step as the range, so the needle text matches the slider's steps.
                return valueToString(value, _spLevelInfo.step());
            }
        });

        // 値の更新

        updateValue();

        return view;
    }

    @Override
    public void updateValue() {
        // Reads the zone's current level for this channel type. _spLevelSeekBar is null until
        // createView has run.
        _spLevelSeekBar.setValue(_zone.speakerLevelOf(_spLevelInfo.type()));
    }
}
