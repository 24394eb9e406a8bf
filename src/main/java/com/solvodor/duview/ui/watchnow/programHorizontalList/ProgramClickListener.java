package com.solvodor.duview.ui.watchnow.programHorizontalList;

import android.view.View;

import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.MvpViewHolder;

/**
 * Callback receiver for a click on a program within the list
 */
public interface ProgramClickListener {
    void onProgramClick(CellAdapter adapter, View v, MvpViewHolder holder, long start);
}
