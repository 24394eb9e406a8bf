/*
 * Callback for a hosting fragment: receives the chosen category, null when cleared, and filter and
 * sort toggles.
 */
package com.solvodor.duview.ui.vodcategories;

import com.solvodor.duview.model.ProgramCategory;

public interface CategorySelectionListener {

    void onCategorySelected(ProgramCategory category);

    void onFilterStateChanged(boolean categoryChanged, boolean filterByNDT, boolean sortByNewest, boolean sortByAZ, boolean sortByZA);
}
