package com.solvodor.duview.uirevamp.tabfragments.settings;

import android.view.View;

import butterknife.Unbinder;
import butterknife.a.b_2;

import com.solvodor.duview.R;

/**
 * Wires taps on R.id.image to close(). a() releases the target and removes the listener.
 */
public class EasterEggImageDialog_ViewBinding implements Unbinder {
  private EasterEggImageDialog target;

  private View imageView;

  public EasterEggImageDialog_ViewBinding(EasterEggImageDialog target, View source) {
    this.target = target;

    View view;
    view = b_2.a(source, R.id.image, "method 'close'");
    imageView = view;
    view.setOnClickListener(new butterknife.a.a_2() {
      @Override
      public void a(View clickedView) {
        target.close();
      }
    });
  }

  @Override
  public void a() {
    // A second call to a() throws IllegalStateException, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    imageView.setOnClickListener(null);
    imageView = null;
  }
}
