package com.solvodor.duview.uirevamp.tabfragments.settings;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solvodor.duview.R;

/**
 * Wires taps on R.id.image to close(). unbind() releases the target and removes the listener.
 */
public class EasterEggImageDialog_ViewBinding implements Unbinder {
  private EasterEggImageDialog target;

  private View imageView;

  public EasterEggImageDialog_ViewBinding(EasterEggImageDialog target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.image, "method 'close'");
    imageView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.close();
      }
    });
  }

  @Override
  public void unbind() {
    // A second call to unbind() throws IllegalStateException, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    imageView.setOnClickListener(null);
    imageView = null;
  }
}
