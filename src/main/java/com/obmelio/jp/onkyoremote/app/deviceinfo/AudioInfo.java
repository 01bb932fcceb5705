/*
 * Holds the audio status strings of a device and refreshes them from an ordered list of fields,
 * reporting whether anything changed so callers can skip redundant updates. Instances come from
 * create() with every field null. assign() fills the fields, and hasData() tells whether input,
 * input format, output format or listening mode is non-empty. String equality and joining come
 * from AvInfo.
 */
package com.obmelio.jp.onkyoremote.app.deviceinfo;

import java.util.ArrayList;

public class AudioInfo extends AvInfo {
    private String _input;
    private String _inputFormat;
    private String _inputFormat2;
    private String _listeningMode;
    private String _outputFormat;

    public String input() {
        return _input;
    }

    public String inputFormat() {
        return _inputFormat;
    }

    public String inputFormat2() {
        return _inputFormat2;
    }

    public String listeningMode() {
        return _listeningMode;
    }

    public String outputFormat() {
        return _outputFormat;
    }

    public static AudioInfo create() {
        return new AudioInfo();
    }
    /**
     * Needs at least six entries; with fewer, nothing is touched and false comes back. Entries 2
     * and 3 are joined into one format string, e.g. "PCM" and "48kHz" give "PCM 48kHz". Each field
     * is replaced only when it differs, so assigning the same list twice returns false the second
     * time.
     */
    public boolean assign(ArrayList<String> arr) {
        boolean change = false;
        if(arr.size() >= 6) {
            String input = arr.get(0);
            String inputFormat = arr.get(1);
            String inputFormat2 =  concatString(arr.get(2), arr.get(3));
            String listeningMode = arr.get(4);
            String outputFormat = arr.get(5);
            if (isEqualString(_input, input) == false) {
                _input = input;
                change = true;
            }
            if (isEqualString(_inputFormat, inputFormat) == false) {
                _inputFormat = inputFormat;
                change = true;
            }
            if (isEqualString(_inputFormat2, inputFormat2) == false) {
                _inputFormat2 = inputFormat2;
                change = true;
            }
            if (isEqualString(_listeningMode, listeningMode) == false) {
                _listeningMode = listeningMode;
                change = true;
            }
            if (isEqualString(_outputFormat, outputFormat) == false) {
                _outputFormat = outputFormat;
                change = true;
            }
        }
        return change;
    }

    public boolean hasData() {
        return ((_input != null && _input.length() > 0) ||
                (_inputFormat != null && _inputFormat.length() > 0) ||
                (_outputFormat != null && _outputFormat.length() > 0) ||
                (_listeningMode != null && _listeningMode.length() > 0));
    }
}
