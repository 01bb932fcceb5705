/*
 * Lets the user type a whole number on a ten-key pad within a range set by setRange, and reports
 * it through DirectInputDelegate. Each digit is appended to the value, and digits that would push
 * it past the maximum are disabled. Once no further digit could fit, the value is submitted at
 * once, without pressing OK. Closing goes through closeRequest, which reports a cancel unless a
 * value was already completed.
 */
package com.obmelio.jp.onkyoremote.view.popup;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;

public class DirectInputPopup extends PopupView {
    public interface DirectInputDelegate {
        void onInputCompleted(int value);
        void onInputCancelled();
    }


    private DirectInputDelegate _delegate;
    private Button[] _numButtons;
    private ImageButton _backButton;
    private Button _okButton;
    private TextView _valueLabel;

    private int _min;
    private int _max;
    private int _inputValue;
    /**
     * _units counts the digits typed, leading zeros included, and gates the back and OK buttons.
     * _completed keeps closeRequest from reporting a cancel after a value was delivered.
     */
    private int _units;
    private boolean _completed;


    public DirectInputPopup(Context context) {
        super(context);
    }

    public void setDirectInputDelegate(DirectInputDelegate delegate) {
        _delegate = delegate;
    }

    public void setRange(int min, int max) {
        _min = min;
        _max = max;
        // Only an out-of-range value is clamped; for example, 150 with range 0 to 120 becomes 120.
        // The display is refreshed only if the view exists, since the labels and buttons are made
        // in createView, and that refresh can itself complete the input.
        if (_inputValue < _min || _max < _inputValue) {
            _inputValue = Math.max(_min, Math.min(_inputValue, _max));
            if (getView() != null) {
                inputValueChanged();
            }
        }
    }

    @Override
    public View createView() {
        View view = inflateResourceLayout(R.layout.layout_popup_direct_input);

        _valueLabel = (TextView) view.findViewById(R.id.value_label);

        int[] numResIds = {
                R.id.num_0_button, R.id.num_1_button, R.id.num_2_button, R.id.num_3_button, R.id.num_4_button,
                R.id.num_5_button, R.id.num_6_button, R.id.num_7_button, R.id.num_8_button, R.id.num_9_button
        };
        _numButtons = new Button[10];
        for (int i = 0; i < 10; i++) {
            _numButtons[i] = (Button) view.findViewById(numResIds[i]);
            _numButtons[i].setTag(i);
            _numButtons[i].setOnClickListener(_numberClickListener);
        }

        _backButton = (ImageButton) view.findViewById(R.id.back_button);
        _backButton.setOnClickListener(_backClickListener);

        _okButton = (Button) view.findViewById(R.id.set_button);
        _okButton.setOnClickListener(_okClickListener);

        // Each new view starts from an empty entry. The first inputValueChanged also sets every
        // button's enabled state for the current range.
        _inputValue = 0;
        _units = 0;
        _completed = false;
        inputValueChanged();

        return view;
    }

    private View.OnClickListener _numberClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag set in createView is the digit, so pressing 3 after 12 gives 123.
            _inputValue = (_inputValue * 10) + ((int)v.getTag());
            _units++;
            inputValueChanged();
        }
    };

    private View.OnClickListener _backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The check is on the value, not on _units, so if only zeros were typed, back closes
            // the popup as a cancel instead of removing a digit.
            if (_inputValue > 0) {
                _inputValue /= 10;
                _units--;
                inputValueChanged();
            } else {
                closeRequest();
            }
        }
    };

    private View.OnClickListener _okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Requires at least one digit, so the untouched initial 0 is never submitted.
            if (_units > 0) {
                inputCompleted(_inputValue);
            }
        }
    };


    /**
     * Worked example with max 120: after 1, 10 ≤ 120, so every digit stays enabled. After 12, 120
     * ≤ 120, so only 0 stays enabled. After 120, 1200 > 120, so 120 is submitted at once. Typing 1
     * then 5 gives 15, and since 150 > 120, 15 is submitted without OK.
     */
    private void inputValueChanged() {
        _valueLabel.setText("" + _inputValue);
        // No further digit can fit under the maximum, so the input is finished
        if ((_inputValue * 10) > _max) {
            inputCompleted(_inputValue);
        } else {
            updateButtonEnable();
        }
    }

    private void updateButtonEnable() {
        for (int i = 0; i < 10; i++) {
            // A digit stays enabled only if appending it keeps the value at or below _max.
            _numButtons[i].setEnabled((_inputValue * 10 + i) <= _max);
        }
        _backButton.setEnabled(_units > 0);
        // The OK button needs at least one digit and a value of at least _min.
        _okButton.setEnabled(_units > 0 && _inputValue >= _min);
    }

    private void inputCompleted(int value) {
        _inputValue = value;
        // Set before closeRequest, so the override below sees the input as done and skips
        // onInputCancelled.
        _completed = true;
        if (_delegate != null) {
            _delegate.onInputCompleted(_inputValue);
        }
        closeRequest();
    }

    @Override
    public void closeRequest() {
        // Any close that did not go through inputCompleted, including back on an empty entry, is
        // reported as a cancel before the popup closes.
        if (!_completed) {
            if (_delegate != null) {
                _delegate.onInputCancelled();
            }
        }
        super.closeRequest();
    }
}
