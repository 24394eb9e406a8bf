/*
 * Callback for a program item click, with a play flag and page.
 */
package com.solvodor.duview.ui.watchnow;

import android.view.View;

import com.solvodor.duview.model.ProgramInfo;

public interface OnItemClickListener {
    void onItemClick(View view, ProgramInfo prog, boolean play, int page);
}
