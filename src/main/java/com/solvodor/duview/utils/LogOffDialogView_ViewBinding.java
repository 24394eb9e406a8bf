/*
 * Binds the dialog's three views by id and wires both buttons to the dialog's click methods, and
 * unbind undoes it. The constructor fails when a required view is missing or has the wrong type,
 * and keeps the two button views so unbind can remove their listeners. unbind nulls the target's
 * view fields and throws if called twice.
 */
package com.solvodor.duview.utils;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;

import com.solvodor.duview.R;

public class LogOffDialogView_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is how a second unbind is detected.
   */
  private LogOffDialogView target;

  private View positiveView;

  private View negativeView;

  public LogOffDialogView_ViewBinding(final LogOffDialogView target, View source) {
    this.target = target;

    View view;
    target.dlgMessageView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.dlg_text, "field 'dlgMessageView'", TextView.class);
    view = butterknife.internal.Utils.findRequiredView(source, R.id.button_pozitive, "field 'positiveButtonView' and method 'onOkClick'");
    target.positiveButtonView = butterknife.internal.Utils.castView(view, R.id.button_pozitive, "field 'positiveButtonView'", Button.class);
    positiveView = view;
    // ButterKnife's debouncing listener drops repeat clicks arriving before the first one has been
    // handled, so onOkClick is not run twice by a double tap.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOkClick();
      }
    });
    view = butterknife.internal.Utils.findRequiredView(source, R.id.button_negative, "field 'cancelButtonView' and method 'onCancelClick'");
    target.cancelButtonView = butterknife.internal.Utils.castView(view, R.id.button_negative, "field 'cancelButtonView'", Button.class);
    negativeView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick();
      }
    });
  }

  @Override
  public void unbind() {
    LogOffDialogView target = this.target;
    // A second call throws IllegalStateException instead of touching views already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dlgMessageView = null;
    target.positiveButtonView = null;
    target.cancelButtonView = null;

    // Removing the listeners stops the button views from calling back into a fragment whose view
    // is gone.
    positiveView.setOnClickListener(null);
    positiveView = null;
    negativeView.setOnClickListener(null);
    negativeView = null;
  }
}
