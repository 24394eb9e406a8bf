/*
 * Keeps a row's view, its current list position and the layout id it was inflated from, on top of
 * ViewHelper's view lookup. Adapters reuse a recycled row only when the layout id matches. They
 * then call bind to point the holder at the new position.
 */
package com.solvodor.duview.ui.common;

import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.View;

import java.util.List;

public class MvpViewHolder extends ViewHelper {

    public static final String TAG = MvpViewHolder.class.getSimpleName();
    public static Typeface boldTypeface2 = null;
    public static Typeface regularTypeface = null;
    static String boldFontName = null;
    static String regularFontName = null;

    int viewType;
    int position;
    View view;
    SparseArray<View> views = new SparseArray<>();

    public MvpViewHolder(View view, Integer position, List<Integer> viewIds, int viewType) {
        super(view, viewIds);
        this.viewType = viewType;
        this.bind(view, position);
    }

    public void bind(View view, Integer position) {
        this.view = view;
        this.position = position.intValue();
    }

    public int getPosition() {
        return this.position;
    }
    public int getViewType() { return this.viewType;}

}
