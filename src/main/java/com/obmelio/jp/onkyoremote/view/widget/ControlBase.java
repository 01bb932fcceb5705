/*
 * Base for controls that inflate their own layout and need attach and detach callbacks.
 * inflateResourceLayout hooks one shared listener onto the inflated root, which forwards window
 * attach and detach to the overridable onViewAttached and onViewDetached. Only views inflated
 * through it get these callbacks.
 */
package com.obmelio.jp.onkyoremote.view.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public abstract class ControlBase {
    private Context _context;

    private View.OnAttachStateChangeListener _attachStateChangeListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            onViewAttached(v);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            onViewDetached(v);
        }
    };


    public ControlBase(Context context) {
        _context = context;
    }

    public abstract View createView();

    protected void onViewAttached(View v) {
    }

    protected void onViewDetached(View v) {
    }

    public Context getContext() {
        return _context;
    }
    protected View inflateResourceLayout(int resourceId) {
        LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(resourceId, null);
        view.addOnAttachStateChangeListener(_attachStateChangeListener);
        return view;
    }
}
