/*
 * Fills the three view fields of NightModeSelectionDialogView from its inflated layout. Every
 * lookup is required and type-checked, so a missing id or a wrong view type fails during bind. No
 * click listeners are set here, since the list reports clicks to the dialog through its adapter.
 * unbind nulls the fields and throws if called a second time.
 */
package com.solvodor.duview.uirevamp.tabfragments.mystuff;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solvodor.duview.R;

public class NightModeSelectionDialogView_ViewBinding implements Unbinder {
  private NightModeSelectionDialogView target;

  public NightModeSelectionDialogView_ViewBinding(NightModeSelectionDialogView target,
      View source) {
    this.target = target;

    target.itemTitle = Utils.findRequiredViewAsType(source, R.id.item_title, "field 'itemTitle'", TextView.class);
    target.itemMessage = Utils.findRequiredViewAsType(source, R.id.item_message, "field 'itemMessage'", TextView.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.items_pagedlist, "field 'listView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    NightModeSelectionDialogView target = this.target;
    // Nulling target first is what makes a repeated unbind throw here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemTitle = null;
    target.itemMessage = null;
    target.listView = null;
  }
}
