/*
 * Fills the six view fields of ChangeUserNameDialog from its inflated layout and routes the OK,
 * Cancel and Reset buttons to the dialog's onClick. Every lookup is required, so a layout missing
 * one of these ids, or holding a view of another type, fails at bind time with the field named in
 * the message. unbind clears the fields and the listeners and may run only once.
 */
package com.solvodor.duview.uirevamp.tabfragments.mystuff;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.solvodor.duview.R;

public class ChangeUserNameDialog_ViewBinding implements Unbinder {
  private ChangeUserNameDialog target;

  private View okView;

  private View cancelView;

  private View resetView;

  public ChangeUserNameDialog_ViewBinding(final ChangeUserNameDialog target, View source) {
    this.target = target;

    View view;
    target.dialogTitle = Utils.findRequiredViewAsType(source, R.id.dialog_message, "field 'dialogTitle'", TextView.class);
    target.input = Utils.findRequiredViewAsType(source, R.id.edit_username, "field 'input'", EditText.class);
    target.inputLayout = Utils.findRequiredViewAsType(source, R.id.user_name_layout, "field 'inputLayout'", TextInputLayout.class);
    // The button is looked up as a plain View first, so the same reference can be cast into the
    // field and also kept in okView for unbind.
    view = Utils.findRequiredView(source, R.id.ok_btn, "field 'okBtn'");
    target.okBtn = Utils.castView(view, R.id.ok_btn, "field 'okBtn'", Button.class);
    okView = view;
    // The debouncing wrapper drops rapid repeat taps before they reach onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel_btn, "field 'cancelBtn'");
    target.cancelBtn = Utils.castView(view, R.id.cancel_btn, "field 'cancelBtn'", Button.class);
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.reset_btn, "field 'resetBtn'");
    target.resetBtn = Utils.castView(view, R.id.reset_btn, "field 'resetBtn'", Button.class);
    resetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    // target is copied to a local so the field can be nulled first, which makes a second unbind
    // throw.
    ChangeUserNameDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dialogTitle = null;
    target.input = null;
    target.inputLayout = null;
    target.okBtn = null;
    target.cancelBtn = null;
    target.resetBtn = null;

    // No null checks are needed here, because the constructor either set all three views or threw.
    okView.setOnClickListener(null);
    okView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
    resetView.setOnClickListener(null);
    resetView = null;
  }
}
