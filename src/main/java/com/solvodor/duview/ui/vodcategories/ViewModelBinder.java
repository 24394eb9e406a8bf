/*
 * Injects a view model by assigning it straight to the fragment's viewModel field.
 */
package com.solvodor.duview.ui.vodcategories;

public final class ViewModelBinder {

    public static void bindViewModel(VodCategoriesFragment fragment, CategoriesViewModel viewModel) {
        fragment.viewModel = viewModel;
    }
}
