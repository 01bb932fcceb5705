/*
 * Collects text that the network or USB source requests through NetUsbKeyboard, such as a user
 * name, password, PIN, URL or search term. The mode sets the mode label and the soft keyboard's
 * input type, and the title comes from the keyboard. The OK button or the IME Send action passes
 * the text to sendInput and starts a delayed busy indicator. While attached the page observes the
 * keyboard: a mode change clears the field and redraws, and an exit closes input. The indicator
 * timer is cancelled on mode change and on detach.
 */
package com.obmelio.jp.onkyoremote.view.controlpage.netusb;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbKeyboard;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbList;
import com.obmelio.jp.onkyoremote.view.UiTimer;

public class NetUsbInputPage extends NetUsbPage implements NetUsbKeyboard.NetUsbKeyboardObserver {
    private Iscp _iscp;
    private NetUsbList _netUsbList;
    private NetUsbKeyboard _keyboard;

    private TextView _titleLabel;
    private TextView _modeLabel;
    private EditText _editText;
    private Button _okButton;
    private View _indicatorView;

    // UI
    private UiTimer _timer;

    /**
     * One UiTimer slot, index 0, used only for the indicator delay.
     */
    private static final int NUM_TIMER = 1;
    private static final int TIMER_INDICATOR_DELAY = 0;

    private static final int INDICATOR_APPEAR_DELAY = 2000;

    public NetUsbInputPage(Context context, Iscp iscp) {
        super(context);
        _iscp = iscp;
        _netUsbList = iscp.netUsbList();
        _keyboard = _netUsbList.keyboard();
        _timer = new UiTimer(new Handler(), NUM_TIMER);
    }

    @Override
    public View createView() {
        View view = inflateResourceLayout(R.layout.layout_netusb_input);
        _titleLabel = (TextView)view.findViewById(R.id.title_label);
        _modeLabel = (TextView)view.findViewById(R.id.mode_label);
        _editText = (EditText)view.findViewById(R.id.edit_text);
        _editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // OK is enabled only while the field has text; setting the text to "" elsewhere
                // also fires this and disables it.
                _okButton.setEnabled(_editText.getText().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        _editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the action unconsumed, so the editor still applies its
                // own handling after the text is sent.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    endInput();
                }
                return false;
            }
        });
        _okButton = (Button)view.findViewById(R.id.ok_button);
        _okButton.setEnabled(false);
        _okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endInput();
            }
        });
        _indicatorView = view.findViewById(R.id.indicator_view);

        // Called after every view above is looked up, because updateUi writes the labels, the
        // indicator and the edit text's input type.
        updateUi();

        return setView(view);
    }

    @Override
    protected void onViewAttached(View v) {
        super.onViewAttached(v);
        _keyboard.addObserver(this);
    }

    @Override
    protected void onViewDetached(View v) {
        super.onViewDetached(v);
        // Cancelling first stops a pending indicator runnable from touching views after the page
        // is gone.
        _timer.cancel(TIMER_INDICATOR_DELAY);
        _keyboard.removeObserver(this);
        closeInput();
    }

    @Override
    public void keyboardInputModeChanged() {
        _timer.cancel(TIMER_INDICATOR_DELAY);
        // Clearing the field before updateUi also disables OK through the text watcher.
        _editText.setText("");
        updateUi();
        beginInput();
    }

    @Override
    public void keyboardInputExit() {
        closeInput();
    }

    private void updateUi() {
        Resources res = getContext().getResources();
        _indicatorView.setVisibility(View.GONE);

        _titleLabel.setText(_keyboard.title());

        // Zero means no label; modes missing from the switch, such as OFF and NONE, hide the mode
        // label.
        int modeRes = 0;
        switch (_keyboard.mode()) {
            case USER_NAME          : modeRes = R.string.input_userName; break;
            case PASSWORD           : modeRes = R.string.input_password; break;
            case ARTIST_NAME        : modeRes = R.string.input_artist; break;
            case ALBUM_NAME         : modeRes = R.string.input_album; break;
            case SONG_NAME          : modeRes = R.string.input_song; break;
            case STATION_NAME       : modeRes = R.string.input_station; break;
            case TAG_NAME           : modeRes = R.string.input_tag; break;
            case ARTIST_OR_SONG     : modeRes = R.string.input_artistOrSong; break;
            case EPISODE_NAME       : modeRes = R.string.input_episode; break;
            case PIN_CODE           : modeRes = R.string.input_pinCode; break;
            // The ISO-8859-1 variants reuse the same labels as the plain user name and password
            // modes.
            case USER_NAME_ISO_8859_1: modeRes = R.string.input_userName; break;
            case PASSWORD_ISO_8859_1: modeRes = R.string.input_password; break;
            case URL                : modeRes = R.string.input_url; break;
        }
        if (modeRes != 0) {
            _modeLabel.setVisibility(View.VISIBLE);
            _modeLabel.setText(res.getString(modeRes));
        }
        else {
            _modeLabel.setVisibility(View.GONE);
        }

        // User names get the email-address variation, passwords the hidden-text variation, PIN
        // codes the numeric class and URLs the URI variation; any other mode uses plain text.
        switch (_keyboard.mode()) {
            case USER_NAME          :
            case USER_NAME_ISO_8859_1:_editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); break;
            case PASSWORD           :
            case PASSWORD_ISO_8859_1:_editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); break;
            case PIN_CODE           :_editText.setInputType(InputType.TYPE_CLASS_NUMBER); break;
            case URL                :_editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI); break;
            default                 :_editText.setInputType(InputType.TYPE_CLASS_TEXT); break;
        }
    }

    /**
     * Clears the field only when the mode is NONE; the other modes keep whatever text is in the
     * field.
     */
    private void beginInput() {
        if (_keyboard.mode() != NetUsbKeyboard.Mode.OFF) {
            if (_keyboard.mode() == NetUsbKeyboard.Mode.NONE) {
                _editText.setText("");
            }
        }
    }
    /**
     * Sends the current text as typed, then schedules the indicator; a later mode change or detach
     * cancels it, and updateUi hides it again.
     */
    private void endInput() {
        _keyboard.sendInput(_editText.getText().toString());
        _timer.schedule(TIMER_INDICATOR_DELAY, INDICATOR_APPEAR_DELAY, new Runnable() {
            @Override
            public void run() {
                _indicatorView.setVisibility(View.VISIBLE);
            }
        });
    }
}
