/*
 * Declares what the dependency container offers: five inject overloads that fill in the app, the
 * main activity, the widget provider and two fragment types, plus two getters that return shared
 * objects directly.
 */
package com.solvodor.duview.di.component;

import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.app.widget.WhatsNewWidgetProvider;
import com.solvodor.duview.model.LoginState;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.vodcategories.VodCategoriesFragment;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.ActivityState;

public interface AppComponent {

    void inject(MainApp application);

    void inject(MainActivity activity);

    void inject(WhatsNewWidgetProvider widgetProvider);

    void inject(VodCategoriesFragment fragment);

    void inject(MvpFragment fragment);

    ActivityState getPreferences();

    /** The sign-in state, one instance for the app. */
    LoginState getLoginState();
}
