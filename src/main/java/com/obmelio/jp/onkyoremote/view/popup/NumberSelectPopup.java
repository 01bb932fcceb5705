/*
 * Builds a grid of numbers from the range set before the view is made, and turns a pick or a close
 * into one report. createView clears _reported each time it builds a view; the first pick or close
 * sets it, and both paths check it.
 */
package com.obmelio.jp.onkyoremote.view.popup;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.obmelio.jp.onkyoremote.R;

import java.util.ArrayList;

/**
 * Centred popup offering the numbers min..max; reports exactly once to the delegate, either the
 * number picked or a cancel (a close without a pick).
 */
public class NumberSelectPopup extends PopupView {
    public interface NumberSelectDelegate {
        void onSelected(int value);
        void onCancelled();
    }

    private NumberSelectDelegate _delegate;
    private int _min;
    private int _max;
    private boolean _reported;

    public NumberSelectPopup(Context context) {
        super(context);
    }

    /**
     * Must be called before createView; a grid already built keeps its old numbers. A min above
     * max gives an empty grid.
     */
    public void setRange(int min, int max) {
        _min = min;
        _max = max;
    }

    public void setNumberSelectDelegate(NumberSelectDelegate delegate) {
        _delegate = delegate;
    }

    @Override
    public View createView() {
        View view = inflateResourceLayout(R.layout.layout_popup_number_select);

        ArrayList<Integer> numbers = new ArrayList<Integer>();
        // Inclusive at both ends: 1 to 5 gives five cells.
        for (int i = _min; i <= _max; i++) {
            numbers.add(i);
        }
        GridView grid = (GridView) view.findViewById(R.id.number_grid);
        grid.setAdapter(new ArrayAdapter<Integer>(getContext(), R.layout.layout_popup_number_cell, numbers));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (!_reported) {
                    // Set before closing so closeRequest does not also report a cancel.
                    _reported = true;
                    if (_delegate != null) {
                        // The position maps back to the number; with min 1, position 2 is 3.
                        _delegate.onSelected(_min + position);
                    }
                    closeRequest();
                }
            }
        });
        // Cleared for each new view, so a reopened popup can report again.
        _reported = false;
        return view;
    }

    @Override
    public void closeRequest() {
        if (!_reported) {
            // Reported once: a second close request finds _reported set.
            _reported = true;
            if (_delegate != null) {
                _delegate.onCancelled();
            }
        }
        // The popup closes even when a report was already made.
        super.closeRequest();
    }
}
