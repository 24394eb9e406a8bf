/*
 * Switch that can change its checked state without notifying its checked-change listener.
 */
package com.solvodor.duview.ui.common;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

public class SilentSwitchCompat extends SwitchCompat {

    private OnCheckedChangeListener checkedListener;

    public SilentSwitchCompat(final Context context) {
        super(context);
    }

    public SilentSwitchCompat(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SilentSwitchCompat(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener(listener);
        // The listener is remembered so setCheckedSilently can put it back.
        checkedListener = listener;
    }

    public void setCheckedSilently(final boolean checked) {
        // Copied first because passing null through the override also clears checkedListener; the
        // listener is detached only around setChecked.
        final OnCheckedChangeListener listener = checkedListener;
        setOnCheckedChangeListener(null);
        setChecked(checked);
        setOnCheckedChangeListener(listener);
    }

}
