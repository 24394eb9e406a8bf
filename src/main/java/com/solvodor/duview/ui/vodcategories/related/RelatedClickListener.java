/*
 * Callback that asks the owner to show the page at a pager position.
 */
package com.solvodor.duview.ui.vodcategories.related;

public interface RelatedClickListener {
    void selectPage(int position);
}
