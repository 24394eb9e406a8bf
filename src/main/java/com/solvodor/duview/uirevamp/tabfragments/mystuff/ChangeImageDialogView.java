/*
 * A title-less dialog with a transparent window offers take, choose and delete picture buttons and
 * forwards the tapped one to an ImageActionListener. onCreate inflates the layout and binds the
 * click handler through ButterKnife, and onDetachedFromWindow releases that binding.
 */
package com.solvodor.duview.uirevamp.tabfragments.mystuff;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;
import butterknife.Unbinder;

import com.solvodor.duview.R;

class ChangeImageDialogView extends Dialog {

    static abstract class ImageActionListener {
        abstract void onTakePicture();

        abstract void onChoosePicture();

        abstract void onDeletePicture();
    }

    private ImageActionListener listener;

    @OnClick
    @Optional
    void onClick(View view){
        // With no listener the tap is ignored and the dialog stays open. Otherwise the matching
        // callback runs and the dialog is dismissed, even for an id that matches no case.
        if(listener != null) {

            switch (view.getId()){
                case R.id.take_picture_button:
                    listener.onTakePicture();
                    break;

                case R.id.choose_picture_button:
                    listener.onChoosePicture();
                    break;

                case R.id.delete_button:
                    listener.onDeletePicture();
                    break;
            }

            dismiss();
        }
    }
    private Unbinder unbinder;

    ChangeImageDialogView(Context context,  ImageActionListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = View.inflate(this.getContext(), R.layout.change_user_image_dialog, null);
        // This sets unbinder, which onDetachedFromWindow dereferences, so the dialog must have
        // been created before it detaches.
        unbinder = ButterKnife.bind(this, view);

        // Requested before setContentView, since Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.setContentView(view);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unbinder.unbind();
    }

}
