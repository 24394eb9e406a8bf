/*
 * Wires the three picture buttons of ChangeImageDialogView to its onClick method and removes that
 * wiring on unbind. Each button is optional: a missing view is skipped and its field stays null.
 * The binding holds the dialog in target until unbind clears it, and unbind may run only once.
 */
package com.solvodor.duview.uirevamp.tabfragments.mystuff;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.solvodor.duview.R;

public class ChangeImageDialogView_ViewBinding implements Unbinder {
  private ChangeImageDialogView target;

  private View takePictureView;

  private View choosePictureView;

  private View deleteView;

  public ChangeImageDialogView_ViewBinding(final ChangeImageDialogView target, View source) {
    this.target = target;

    View view;
    view = source.findViewById(R.id.take_picture_button);
    // Only views that were found are kept, so unbind() removes listeners only from views that got one.
    if (view != null) {
      takePictureView = view;
      // DebouncingOnClickListener is ButterKnife's click wrapper that drops rapid repeat clicks
      // before calling doClick.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.onClick(clicked);
        }
      });
    }
    view = source.findViewById(R.id.choose_picture_button);
    if (view != null) {
      choosePictureView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.onClick(clicked);
        }
      });
    }
    view = source.findViewById(R.id.delete_button);
    if (view != null) {
      deleteView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.onClick(clicked);
        }
      });
    }
  }

  @Override
  public void unbind() {
    // A second unbind fails here, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // These null checks mirror the optional lookups in the constructor.
    if (takePictureView != null) {
      takePictureView.setOnClickListener(null);
      takePictureView = null;
    }
    if (choosePictureView != null) {
      choosePictureView.setOnClickListener(null);
      choosePictureView = null;
    }
    if (deleteView != null) {
      deleteView.setOnClickListener(null);
      deleteView = null;
    }
  }
}
