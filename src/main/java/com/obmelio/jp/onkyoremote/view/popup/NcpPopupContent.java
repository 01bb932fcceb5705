/*
 * Builds Android views for an NCP popup's element tree into a LinearLayout and binds each view
 * back to its element. makeContentTo walks the popup's children recursively: group-like elements
 * get an inflated, titled sub-layout, list box groups become radio buttons or check boxes, and
 * buttons, lines and text boxes each become one view; timer and year-range drums produce nothing.
 * The inflater and resources exist only while makeContentTo runs, so the private builders work
 * only inside that call. Edits, checks and taps write back into the elements, and a tap also
 * notifies the delegate.
 */
package com.obmelio.jp.onkyoremote.view.popup;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.ncppop.NcpButtonElement;
import com.obmelio.jp.onkyoremote.app.ncppop.NcpButtonGroupElement;
import com.obmelio.jp.onkyoremote.app.ncppop.NcpDrumGroupElement;
import com.obmelio.jp.onkyoremote.app.ncppop.NcpElement;
import com.obmelio.jp.onkyoremote.app.ncppop.NcpGroupElement;
import com.obmelio.jp.onkyoremote.app.ncppop.NcpLabelElement;
import com.obmelio.jp.onkyoremote.app.ncppop.NcpLineElement;
import com.obmelio.jp.onkyoremote.app.ncppop.NcpListBoxElement;
import com.obmelio.jp.onkyoremote.app.ncppop.NcpListBoxGroupElement;
import com.obmelio.jp.onkyoremote.app.ncppop.NcpPopup;
import com.obmelio.jp.onkyoremote.app.ncppop.NcpTextBoxElement;
import com.obmelio.jp.onkyoremote.app.ncppop.NcpTextBoxGroupElement;
import com.obmelio.jp.onkyoremote.app.ncppop.NcpTimerDrumElement;
import com.obmelio.jp.onkyoremote.app.ncppop.NcpYearRangeDrumElement;
import com.obmelio.jp.onkyoremote.view.Utils;

public class NcpPopupContent {

    //==========================================================================
    // define

    public interface Delegate {
        /**
         * Called after the tapped button's element has been marked selected.
         */
        void onButtonPressed();
    }

    //==========================================================================
    // variable

    /** context */
    private Context _context;
    /** resources */
    private Resources _res;
    /** layout inflater */
    private LayoutInflater _inflater;
    /** delegate */
    private Delegate _delegate;
    /** popup */
    private NcpPopup _popup;
    /** first focus */
    private EditText _firstFocus;

    //==========================================================================
    // constructor

    public NcpPopupContent(Context context, NcpPopup popup) {
        _context = context;
        _popup = popup;
    }

    //==========================================================================
    // public method

    public void setDelegate(Delegate delegate) {
        _delegate = delegate;
    }

    /**
     * make popup content.
     * @param layout content layout view.
     * @return first focus view.
     */
    public EditText makeContentTo(LinearLayout layout) {
        // Fetched for each build and cleared afterwards so the instance holds neither between
        // builds; the helpers that use _inflater or _res, such as newGroup and dp, would throw
        // NullPointerException if called outside this method.
        _inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _res = _context.getResources();
        // Reset so the first text box of this build, in tree order, becomes the focus target; the
        // result is null when the tree has no text box.
        _firstFocus = null;

        makeGroupChildContents(layout, _popup);

        _inflater = null;
        _res = null;
        EditText ret = _firstFocus;
        _firstFocus = null;
        return ret;
    }

    //==========================================================================
    // private method

    /** make children contents */
    private void makeGroupChildContents(LinearLayout layout, NcpGroupElement group) {
        // Children form a sibling chain, walked until nextSiblings returns null.
        NcpElement ch = group.firstChildren();
        while (ch != null) {
            // These four types get a titled sub-layout and are filled by recursion; the cast here
            // requires each of them to be an NcpGroupElement.
            if ((ch instanceof NcpButtonGroupElement)
                || (ch instanceof NcpDrumGroupElement)
                || (ch instanceof NcpLabelElement)
                || (ch instanceof NcpTextBoxGroupElement)) {
                LinearLayout subLayout = newGroup(layout, (NcpGroupElement)ch);
                makeGroupChildContents(subLayout, (NcpGroupElement)ch);
            } else if (ch instanceof NcpListBoxGroupElement) {
                // Same titled frame, but its children go to makeListBoxGroup instead of recursion,
                // so only NcpListBoxElement children are shown.
                LinearLayout subLayout = newGroup(layout, (NcpGroupElement)ch);
                makeListBoxGroup(subLayout, (NcpListBoxGroupElement)ch);
            } else if (ch instanceof NcpButtonElement) {
                makeButtonItem(layout, (NcpButtonElement)ch);
            } else if (ch instanceof NcpLineElement) {
                makeLineItem(layout, (NcpLineElement)ch);
            } else if (ch instanceof NcpTextBoxElement) {
                makeTextBoxItem(layout, (NcpTextBoxElement)ch);
            } else if (ch instanceof NcpTimerDrumElement) {
                // TODO unsupported.
            } else if (ch instanceof NcpYearRangeDrumElement) {
                // TODO unsupported.
            }
            ch = ch.nextSiblings();
        }
    }

    /** get new group layout */
    private LinearLayout newGroup(ViewGroup layout, NcpGroupElement group) {
        // Inflated with the parent so its layout params resolve, but not attached, so the title is
        // set before the group is added.
        LinearLayout groupLayout = (LinearLayout) _inflater.inflate(R.layout.layout_popup_content_group, layout, false);
        setGroupTitle(groupLayout, group);
        layout.addView(groupLayout);
        return groupLayout;
    }

    /** button */
    private void makeButtonItem(LinearLayout layout, final NcpButtonElement el) {
        Button btn = new Button(_context);
        btn.setBackgroundDrawable(_res.getDrawable(R.drawable.ntc_button_frame));
        btn.setTextColor(_res.getColorStateList(R.color.ntc_button_text));
        btn.setTextSize(18);
        btn.setAllCaps(false); // disable capitalize text.
        btn.setGravity(Gravity.CENTER_VERTICAL | alignToGravity(el.align()));
        btn.setText(el.text());
        btn.setMinHeight(dp(48));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The element is marked selected before the delegate runs, so the delegate can
                // find which button was chosen.
                el.setSelected(true);
                if (_delegate != null) {
                    _delegate.onButtonPressed();
                }
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are 12dp left and right and 6dp top and bottom; at density 2.0 that is 24px and
        // 12px.
        params.setMargins(dp(12), dp(6), dp(12), dp(6));
        // The second argument is the child index; MATCH_PARENT equals -1, which addView takes as
        // append at the end, so the width comes from params.
        layout.addView(btn, ViewGroup.LayoutParams.MATCH_PARENT, params);
    }

    /** line */
    private void makeLineItem(LinearLayout layout, NcpLineElement el) {
        TextView text = new TextView(_context);
        text.setTextColor(_res.getColor(R.color.ntc_line_text));
        text.setTextSize(16);
        text.setText(el.text());
        text.setGravity(alignToGravity(el.align()));
        // As with buttons, -1 here is the append index and the size comes from the params.
        layout.addView(text, ViewGroup.LayoutParams.MATCH_PARENT, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** text box */
    private void makeTextBoxItem(LinearLayout layout, final NcpTextBoxElement el) {
        LinearLayout itemRoot = (LinearLayout) _inflater.inflate(R.layout.layout_ncp_textbox, layout, false);
        TextView title = (TextView) itemRoot.findViewById(R.id.text_label);
        final EditText text = (EditText) itemRoot.findViewById(R.id.text_box);
        setTitleToTextView(title, el.title(), el.alignType());
        // Only PASSWORD changes the input type, masking the text; other types keep the type set by
        // the inflated layout.
        if (el.textType() == NcpElement.TextTypeEnum.PASSWORD) {
            text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // Filled before the watcher is attached, so this first fill does not call setValue.
        text.setText(el.value());

        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit is copied into the element, so its value stays current without
                // reading the view.
                el.setValue(s.toString());
            }
        });
        layout.addView(itemRoot);
        // Re-applies the element's value after the first layout; this setText does fire the
        // watcher, which writes the same value back.
        Utils.registerFirstLayoutObserver(text, new Utils.FirstLayoutObserver() {
            @Override
            public void onLayout() {
                text.setText(el.value());
            }
        });
        // Only the first text box is kept; later ones do not replace it.
        if (_firstFocus == null) {
            _firstFocus = text;
        }
    }

    /** list box */
    private void makeListBoxGroup(LinearLayout layout, NcpListBoxGroupElement group) {
        NcpElement ch;
        ch = group.firstChildren();
        while (ch != null) {
            if (ch instanceof NcpListBoxElement) {
                CompoundButton chk;

                // Single-select groups use RadioButton, multi-select groups use CheckBox; the
                // buttons sit in a plain LinearLayout, not a RadioGroup, so the views themselves
                // do not clear siblings.
                if (!group.multiSelect()) {
                    chk = new RadioButton(_context);
                } else {
                    chk = new CheckBox(_context);
                }
                chk.setTextColor(_res.getColor(R.color.ntc_listbox_text));
                chk.setTextSize(16);
                setupListBoxItem(chk, (NcpListBoxElement)ch);
                // Each row has a fixed 48dp height with 12dp side margins, and -1 as the append
                // index.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
                params.setMargins(dp(12), 0, dp(12), 0);
                layout.addView(chk, ViewGroup.LayoutParams.MATCH_PARENT, params);
            }
            ch = ch.nextSiblings();
        }
    }

    /** list box item */
    private void setupListBoxItem(final CompoundButton chk, final NcpListBoxElement el) {
        chk.setText(el.text());
        // Checked state is set before the listener is attached, so the initial state is not
        // written back to the element.
        chk.setChecked(el.selected());
        chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                el.setSelected(isChecked);
            }
        });
        // Keeps the view in step when the element's selection is changed through its delegate.
        el.setDelegate(new NcpListBoxElement.NcpListBoxDelegate() {
            @Override
            public void selectionChanged(NcpListBoxElement sender, boolean selected) {
                chk.setChecked(selected);
            }
        });
    }

    private void setGroupTitle(LinearLayout layout, NcpGroupElement group) {
        TextView title = (TextView) layout.findViewById(R.id.title_label);
        // Uses the title_label inside the inflated group layout, aligned by the group's align
        // value.
        setTitleToTextView(title, group.title(), group.align());
    }

    /**
     * Applies the popup's own title and alignment to a caller's label; it does not use _res or
     * _inflater, so it can be called at any time.
     */
    public void setTitleToTextView(TextView label) {
        setTitleToTextView(label, _popup.title(), _popup.align());
    }

    private void setTitleToTextView(TextView label, String title, NcpElement.AlignTypeEnum alignType) {
        // A null or empty title hides the label with GONE so it takes no space.
        if (title != null && title.length() > 0) {
            label.setVisibility(View.VISIBLE);
            label.setText(title);
            label.setGravity(alignToGravity(alignType));
        } else {
            label.setVisibility(View.GONE);
        }
    }

    private int alignToGravity(NcpElement.AlignTypeEnum align) {
        int ret = Gravity.LEFT;
        // CENTER maps to CENTER_HORIZONTAL, RIGHT to RIGHT, and every other value to LEFT; a null
        // align throws NullPointerException at the switch.
        switch (align) {
            default:
                ret = Gravity.LEFT;
                break;
            case CENTER:
                ret = Gravity.CENTER_HORIZONTAL;
                break;
            case RIGHT:
                ret = Gravity.RIGHT;
                break;
        }
        return ret;
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels and truncates; at density 3.0, dp(48)
        // gives 144.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, _res.getDisplayMetrics());
    }
}
