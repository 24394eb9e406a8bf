/*
 * Declares the operations a screen exposes for navigation and app-wide UI control. These cover
 * starting activities with or without a ResultCallback2 for the outcome, showing messages and
 * dialogs, switching display and state flags, logging and tracking, and reaching the current
 * MvpFragment and MainTabsMenu. The interface holds no state, so all behavior comes from whoever
 * implements it.
 */
package com.solvodor.duview.app;

import android.os.Bundle;

import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.common.ResultCallback2;
import com.solvodor.duview.uirevamp.MainTabsMenu;

public interface AppNavigator {
    public void startActivityAnimated(Class className, String browseType, Bundle args, boolean isAnim);
    public void startActivityWithCallback(Class className, String browseType, Bundle args, ResultCallback2 callback);
    public void showMessage(String message);
    public void setPreference(String key, Boolean value);
    public void setVisible(Boolean value);
    public void setEnabled(Boolean value);
    public void setLocked(Boolean value);
    public void setLoading(Boolean value);
    public void reload();
    public void restart();
    public MvpFragment getFragment();
    public void clearBackStack();
    public void setLandscape(boolean isLandscape);
    public void setHidden(boolean isHidden);
    public void setFullscreen(boolean isFullscreen);
    public void setOffline(boolean isOffline);
    public void hideKeyboard();
    public void setNightModeValue(int mmodee);
    public void showMessageDialog(String title, String message);
    /**
     * The callback receives the user's choice. BaseActivity has a method with this same signature
     * that passes the callback to an ErrorDialogFragment.
     */
    public void showConfirmDialog(String title, String message, String positive, String negative, ResultCallback2 callback);
    public void setTimerEnabled(boolean isEnabled);
    public void trackScreen(String message);
    public void setAlwaysOn(Boolean value);
    public void logEvent(String message);
    public MainTabsMenu getController();
    public void dismiss();
}
