/*
 * Holds the video input and output status strings of a device and refreshes them from an ordered
 * list of fields, reporting whether any value changed. Input and output fields are updated
 * independently, so a short list can refresh the input side while leaving the output side as it
 * was. hasData() is true when any of the six strings is non-empty.
 */
package com.obmelio.jp.onkyoremote.app.deviceinfo;

import java.util.ArrayList;

public class VideoInfo extends AvInfo {
    private String _input;
    private String _inputFormat;
    private String _inputColor;
    private String _output;
    private String _outputFormat;
    private String _outputColor;

    public String input() {
        return _input;
    }

    public String inputFormat() {
        return _inputFormat;
    }

    public String inputColor() {
        return _inputColor;
    }

    public String output() {
        return _output;
    }

    public String outputFormat() {
        return _outputFormat;
    }

    public String outputColor() {
        return _outputColor;
    }

    public static VideoInfo create() {
        return new VideoInfo();
    }

    /**
     * Four or more entries update the input, its format and a color string joined from entries 2
     * and 3; eight or more also update the output side. Fewer than four leaves everything
     * unchanged and returns false.
     */
    public boolean assign(ArrayList<String> arr) {
        boolean change = false;
        if(arr.size() >= 4) {
            String input = arr.get(0);
            String inputFormat = arr.get(1);
            String inputColor = concatString(arr.get(2), arr.get(3));
            if (isEqualString(_input, input) == false) {
                _input = input;
                change = true;
            }
            if (isEqualString(_inputFormat, inputFormat) == false) {
                _inputFormat = inputFormat;
                change = true;
            }
            if (isEqualString(_inputColor, inputColor) == false) {
                _inputColor = inputColor;
                change = true;
            }
        }
        if(arr.size() >= 8) {
            String output = arr.get(4);
            String outputFormat = arr.get(5);
            String outputColor = arr.get(6);
            String bits = arr.get(7);
            if (isEqualString(_output, output) == false) {
                _output = output;
                change = true;
            }
            if (isEqualString(_outputFormat, outputFormat) == false) {
                _outputFormat = outputFormat;
                change = true;
            }
            // A "none" color or bit depth, in any letter case, is dropped before joining, e.g.
            // "RGB" and "None" give "RGB", and two "none" values give an empty string.
            if (outputColor != null && outputColor.toLowerCase().equals("none")) {
                outputColor = null;
            }
            if (bits != null && bits.toLowerCase().equals("none")) {
                bits = null;
            }
            outputColor = concatString(outputColor, bits);
            if (isEqualString(_outputColor, outputColor) == false) {
                _outputColor = outputColor;
                change = true;
            }
        }
        return change;
    }

    public boolean hasData() {
        return ((_input != null && _input.length() > 0) ||
                (_inputFormat != null && _inputFormat.length() > 0) ||
                (_inputColor != null && _inputColor.length() > 0) ||
                (_output != null && _output.length() > 0) ||
                (_outputFormat != null && _outputFormat.length() > 0) ||
                (_outputColor != null && _outputColor.length() > 0));
    }
}
