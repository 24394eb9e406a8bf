/*
 * Builds the hour header row of the listings grid with a fixed 48 EpgHour cells, each bound to its
 * position index. Highlighting is a static EpgHour flag, so setHighlighted changes it for every
 * hour cell and redraws the cells currently attached.
 */
package com.solvodor.duview.ui.watchnow;

import android.content.Context;
import android.util.AttributeSet;

import com.solvodor.duview.R;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.ListAdapter2;
import com.solvodor.duview.ui.common.MvpViewHolder;

//****************************************************************************
//	EpgTimeHours (view)
//
// The time header of the listings grid.

public class EpgTimeHours extends NowNextGridView {
  public EpgTimeHours(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  //----------------------------------------------------------------------------
  //	EpgTimeHours::updateScrollRange
  //

  public void updateScrollRange() {
    // Fill the header with 48 cells.
    ListAdapter2 adapter = new ListAdapter2(Video.class, this);
    this.setAdapter(adapter);
    // setPosition sets the cell count, and each call replaces the adapter with a new one.
    adapter.setPosition(48);
  }

  //****************************************************************************
  //	Internals.
  //

  //----------------------------------------------------------------------------
  //	EpgTimeHours::setHighlighted
  //

  public void setHighlighted(boolean highlighted) {
    // The flag is static, so it also applies to cells bound later.
    EpgHour.highlightCurrent = highlighted;
    for (int i = 0; i < this.getChildCount(); ++i) {
      // Each attached child is cast to EpgHour before it is redrawn.
      EpgHour hour = (EpgHour)this.getChildAt(i);
      hour.invalidate();
    }
  }

  @Override
  public void onItemChanged(CellAdapter cellAdapter, MvpViewHolder holder, int position) {
    EpgHour cell = (EpgHour)holder.getRootView();
    // The cell receives its index, 0 to 47.
    cell.setData(position);
  }

  @Override
  public int itemViewType(CellAdapter cellAdapter, int viewType) {
    return R.layout.epg_hour;
  }
}
