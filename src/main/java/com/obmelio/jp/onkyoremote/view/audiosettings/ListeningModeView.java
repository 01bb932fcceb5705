/*
 * Shows listening-mode buttons and the current mode name, but only when the current zone is the
 * main zone and supports listening modes. Otherwise the view is hidden and _zone stays null, which
 * turns the display refresh into a no-op. Supported modes fill up to four button slots in a fixed
 * order. The name is refreshed on startUpdate and whenever Iscp reports a display-name change; the
 * observer is registered only while the view is attached. While no name is available, a timer asks
 * the zone for audio info one second later. The label stays blank for the first three misses, then
 * shows a no-audio text until a name arrives.
 */
package com.obmelio.jp.onkyoremote.view.audiosettings;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.MainZone;
import com.obmelio.jp.onkyoremote.app.ZoneDevice;
import com.obmelio.jp.onkyoremote.app.deviceinfo.ZoneId;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.view.UiTimer;
import com.obmelio.jp.onkyoremote.view.widget.ControlBase;

/**
 * Listening modeButton 画面パーツ
 */
public class ListeningModeView extends ControlBase implements Iscp.StateChangeObserver {

    /**
     * Non-null only after createView found a main zone with listening modes. updateListeningMode
     * and the notification handler check it before touching the label.
     */
    private MainZone _zone;
    private TextView _lmNameLabel;

    // Listening mode の現在データを取得する用のタイマー

    private UiTimer _timer;
    /**
     * The timer has one slot, addressed by TIMER_LM_UPDATE.
     */
    private static final int NUM_TIMER = 1;
    private static final int TIMER_LM_UPDATE = 0;

    // オーディオ信号が来ていない時のカウンタ

    private int _lmNoAudioCount;

    /**
     * Codes passed to setButtonAction and switched on in the click handler. initListeningButtons
     * assigns the slots in this order.
     */
    private static final int LM_MOVIE = 0;
    private static final int LM_MUSIC = 1;
    private static final int LM_GAME = 2;
    private static final int LM_THX = 3;
    private static final int LM_STEREO = 4;
    private static final int LM_DIRECT = 5;
    private static final int LM_PURE = 6;

    private Iscp _iscp;

    public ListeningModeView(final Context context, final Iscp iscp) {
        super(context);
        _iscp = iscp;
        // The no-argument Handler binds to the constructing thread's Looper, so the view must be
        // built on a thread that has one, such as the UI thread.
        _timer = new UiTimer(new Handler(), NUM_TIMER);
    }

    // 親クラスのメソッドを .implement
    @Override
    public View createView() {

        View view = inflateResourceLayout(R.layout.layout_control_listening_mode);

        // The zone is read once per createView call. A later change of the current zone is
        // reflected only when createView runs again.
        ZoneDevice zone = _iscp.currentZone();

        // メインゾーンの時のみButtonを表示。
        // また、リスニングモードを持たないzoneではButtonを表示しない

        if (zone.identifer() == ZoneId.MAIN && zone.caps().hasListeningMode()) {

            view.setVisibility(View.VISIBLE);
            // The cast assumes that the MAIN zone object is a MainZone.
            _zone = (MainZone) zone;

            _lmNameLabel = (TextView) view.findViewById(R.id.lm_label);

            // ボタンの初期化
            initListeningButtons(view);
        } else {
            view.setVisibility(View.GONE);
            _zone = null;
        }

        return view;
    }

    /**
     * Button設定情報を生成
     * 
     * @param view View instance
     */
    private void initListeningButtons(final View view) {
        // idx counts the slots filled so far. Each supported mode takes the next slot.
        int idx = 0;

        if (_zone.caps().hasMovieTvListeningMode()) {
            setButtonAction(view, idx++, "MOVIE", LM_MOVIE);
        }
        if (_zone.caps().hasMusicListeningMode()) {
            setButtonAction(view, idx++, "MUSIC", LM_MUSIC);
        }
        if (_zone.caps().hasGameListeningMode()) {
            setButtonAction(view, idx++, "GAME", LM_GAME);
        }
        if (_zone.caps().hasThxListeningMode()) {
            setButtonAction(view, idx++, "THX", LM_THX);
        }
        if (_zone.caps().hasStereoListeningMode()) {
            setButtonAction(view, idx++, "STEREO", LM_STEREO);
        }
        if (_zone.caps().hasDirectListeningMode()) {
            setButtonAction(view, idx++, "DIRECT", LM_DIRECT);
        }
        if (_zone.caps().hasPureAudioListeningMode()) {
            setButtonAction(view, idx++, "PURE", LM_PURE);
        }

        // 使われていないbuttonは表示しない
        for (int i = idx; i < 4; ++i) {
            setButtonAction(view, i, null, 0);
        }
    }

    /**
     * 指定の表示要素の情報設定
     * 
     * @param view
     * @param n Buttonのインデックス
     * @param name 表示文字列
     * @param lm listening mode
     */
    private void setButtonAction(final View view, final int n, final String name, final int lm) {

        Button button = null;

        switch (n) {
            case 0:
                button = (Button) view.findViewById(R.id.lm1_button);
                break;
            case 1:
                button = (Button) view.findViewById(R.id.lm2_button);
                break;
            case 2:
                button = (Button) view.findViewById(R.id.lm3_button);
                break;
            case 3:
                button = (Button) view.findViewById(R.id.lm4_button);
                break;
            default:
                break;
        }

        // Buttonの情報設定

        if (button != null) {
            if (name == null) {
                // INVISIBLE keeps the button's space, so the remaining buttons do not shift
                // position.
                button.setVisibility(View.INVISIBLE);
            } else {
                button.setVisibility(View.VISIBLE);
                button.setText(name);

                // クリック時の処理

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // lm is captured from the enclosing call, so each button always sends the
                        // one MainZone command chosen when it was set up.
                        switch (lm) {
                            case LM_MOVIE:
                                _zone.lmMovieNext();
                                break;
                            case LM_MUSIC:
                                _zone.lmMusicNext();
                                break;
                            case LM_GAME:
                                _zone.lmGameNext();
                                break;
                            case LM_THX:
                                _zone.lmThx();
                                break;
                            case LM_STEREO:
                                _zone.lmStereo();
                                break;
                            case LM_DIRECT:
                                _zone.lmDirect();
                                break;
                            case LM_PURE:
                                _zone.lmPureAudio();
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * 自動更新の開始処理
     */
    public void startUpdate() {
        // Performs one immediate refresh. The timer is scheduled only if that refresh finds no
        // name.
        updateListeningMode();
    }

    /**
     * 自動更新の停止
     */
    public void stopUpdate() {
        // Cancels only a pending audio-info request. The state observer stays registered until the
        // view is detached.
        _timer.cancel(TIMER_LM_UPDATE);
    }

    @Override
    protected void onViewAttached(View view) {
        // Registration follows attachment, so a detached view receives no state notifications.
        _iscp.addStateChangeObserver(this);
    }

    @Override
    protected void onViewDetached(View view) {
        _iscp.removeStateChangeObserver(this);
    }

    @Override
    public void notifyStateChanged(final Iscp.ChangedState state,
            boolean current,
            ZoneId zone) {
        // Every other state change is ignored, and the current and zone arguments are not used.
        if (state == Iscp.ChangedState.LISTENING_MODE_DISPLAY_NAME) {
            if (_zone != null) {
                updateListeningMode();
            }
        }
    }

    // リスニングモードの表示名更新

    private void updateListeningMode() {

        if (_zone != null) {

            String lm = _zone.listeningModeDisplayName();

            // 波形入力が無い場合はnull

            if (lm == null) {

                // listening mode ＋波形系の情報を取得要求

                _timer.schedule(TIMER_LM_UPDATE, 1000, new Runnable() {
                    @Override
                    public void run() {
                        _zone.updateAudioInfo(false);
                    }
                });

                // オーディオ信号無し情報表示

                if (++_lmNoAudioCount <= 3) {

                    // 3回までは「NO AUDIO」表示を行わず空表示

                    _lmNameLabel.setText("");
                } else {

                    Resources res = getContext().getResources();
                    _lmNameLabel.setText(res.getString(R.string.lmNoAudio));

                    // フォントカラー変更

                    _lmNameLabel.setTextColor(res.getColor(R.color.audio_lstn_mode_no_audio));
                }
            } else {

                // listening modeの更新を停止

                _timer.cancel(TIMER_LM_UPDATE);
                _lmNoAudioCount = 0;

                // 表示名とフォントカラー変更

                _lmNameLabel.setText(lm);
                // The normal color is restored here because the no-audio branch changed it.
                _lmNameLabel.setTextColor(getContext().getResources().getColor(
                        R.color.audio_lstn_mode));
            }
        }
    }
}
