/*
 * Mutable inclusive frequency bounds for one band; both are 0 until set, and callers accept min ≤
 * f ≤ max.
 */
package com.obmelio.jp.onkyoremote.app.tuner;

public class TunerRange {

    private int _min;
    private int _max;

    public int min() {
        return _min;
    }

    public int max() {
        return _max;
    }

    public void setMin(int min) {
        _min = min;
    }

    public void setMax(int max) {
        _max = max;
    }

};
