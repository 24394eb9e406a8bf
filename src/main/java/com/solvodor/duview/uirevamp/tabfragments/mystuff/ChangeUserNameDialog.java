/*
 * A fixed-size, title-less dialog for editing a user name, with OK, Reset and Cancel buttons that
 * report to a UserNameListener and then close the dialog. ButterKnife binds the views and the
 * click handler in onCreate, and then the shared headline font is set on each bound view. show()
 * sizes the window once it is visible. Touches outside the dialog do not cancel it.
 */
package com.solvodor.duview.uirevamp.tabfragments.mystuff;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;
import butterknife.Unbinder;

import com.solvodor.duview.R;
import com.solvodor.duview.app.FontCache;

class ChangeUserNameDialog extends Dialog {



    static abstract class UserNameListener {
        abstract void onCancel();
        abstract void onSubmit(Editable username);
        abstract void onReset();
    }

    private UserNameListener listener;

    @BindView(R.id.dialog_message)
    TextView dialogTitle;
    @BindView(R.id.edit_username)
    EditText input;
    @BindView(R.id.user_name_layout)
    TextInputLayout inputLayout;
    @BindView(R.id.ok_btn)
    Button okBtn;
    @BindView(R.id.cancel_btn)
    Button cancelBtn;
    @BindView(R.id.reset_btn)
    Button resetBtn;


    @OnClick
    @Optional
    void onClick(View view){
        // A null listener makes every tap do nothing and keeps the dialog open. Otherwise the
        // dialog is dismissed after the callback.
        if(listener != null) {
            switch (view.getId()){
                case R.id.ok_btn:
                    // This passes the EditText's own Editable, not a String copy of its text.
                    listener.onSubmit(input.getText());
                    break;

                case R.id.reset_btn:
                    listener.onReset();
                    break;

                case R.id.cancel_btn:
                    listener.onCancel();
                    break;
            }

            dismiss();
        }
    }
    private Unbinder unbinder;

    ChangeUserNameDialog(Context context,  UserNameListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = View.inflate(this.getContext(), R.layout.change_user_dialog, null);
        unbinder = ButterKnife.bind(this, view);

        // Outside touches are ignored, so the dialog is closed through its buttons rather than by
        // tapping beside it.
        setCanceledOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This must follow ButterKnife.bind, which fills the view fields that applyTypeface reads.
        applyTypeface();
        setContentView(view);
    }

    @Override
    public void show() {
        super.show();
        // The fixed size is applied after super.show(), once the dialog's window is showing.
        applyWindowSize();
    }

    private void applyWindowSize() {
        // 350 by 250 dp are converted to pixels and truncated to int. At a density of 2.0 the
        // window becomes 700 by 500 px.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 350, this.getContext().getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, this.getContext().getResources().getDisplayMetrics());
        Window window = getWindow();
        // When getWindow() is null the size is left as it is.
        if(window != null){
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.CENTER;
            window.setAttributes(wlp);
            window.setLayout(width, height);
        }
    }

    private void applyTypeface(){
        // One typeface from FontCache is applied to all six bound views.
        Typeface tf = FontCache.getTypeface("fonts/DuCoHeadlineArabic_Lt.ttf", this.getContext());
        dialogTitle.setTypeface(tf);
        input.setTypeface(tf);
        inputLayout.setTypeface(tf);
        okBtn.setTypeface(tf);
        cancelBtn.setTypeface(tf);
        resetBtn.setTypeface(tf);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // unbinder is set in onCreate, so this relies on the dialog having been created before it
        // detaches.
        unbinder.unbind();
    }

}
