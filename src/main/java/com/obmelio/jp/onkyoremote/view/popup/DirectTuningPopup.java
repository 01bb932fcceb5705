/*
 * Fits the DirectInputPopup keypad to the tuner. The popup's range and typed value are in display
 * units, and _unit converts them to kHz for the tuner call. The constructor puts its own delegate
 * on the base popup and keeps the caller's in _delegate, so the overridden setter only stores the
 * outer listener.
 */
package com.obmelio.jp.onkyoremote.view.popup;

import android.content.Context;

import com.obmelio.jp.onkyoremote.app.deviceinfo.TunerBand;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.tuner.Tuner;
import com.obmelio.jp.onkyoremote.app.tuner.TunerRange;

/**
 * Keypad for the tuner's frequency: the digits are typed as the band shows them (FM "98.10" as
 * 9810, or "98.1" as 981; AM in kHz), and the completed value is tuned on the tuner's band before
 * the page's delegate hears of it.
 */
public class DirectTuningPopup extends DirectInputPopup {
    private Tuner _tuner;
    private TunerBand _band;
    // kHz per typed unit
    private int _unit;
    private DirectInputDelegate _delegate;

    public DirectTuningPopup(Context context, Iscp iscp, Tuner tuner) {
        super(context);
        _tuner = tuner;
        _band = tuner.band();
        _unit = 1;
        // Other bands keep 1, so the typed number is kHz.
        if (_band == TunerBand.FM) {
            // Two decimals or one, as Tuner.frequencyStringWithBand shows FM.
            _unit = tuner.fmShowsTwoDecimals() ? 10 : 100;
        }
        TunerRange range = tuner.tuningRange();
        // For example, an FM range of 87500 to 108000 kHz with one decimal gives a keypad range of
        // 875 to 1080.
        setRange(range.min() / _unit, range.max() / _unit);

        super.setDirectInputDelegate(new DirectInputDelegate() {
            @Override
            public void onInputCompleted(int value) {
                // For example, typing 981 with _unit 100 tunes 98100 kHz. The outer delegate gets
                // 981, unconverted.
                _tuner.directTuningForBand(_band, value * _unit);
                if (_delegate != null) {
                    _delegate.onInputCompleted(value);
                }
            }

            @Override
            public void onInputCancelled() {
                if (_delegate != null) {
                    _delegate.onInputCancelled();
                }
            }
        });
    }

    @Override
    public void setDirectInputDelegate(DirectInputDelegate delegate) {
        _delegate = delegate;
    }
}
