/*
 * Settings screen listing Facebook and Twitter rows, three title rows (night mode, clear cache and
 * terms) and a link to AboutFragment. The title rows take this fragment as their callback. The
 * show methods open a night-mode picker, a confirmation dialog for clearing the cache, and a
 * beacons reset notice. Picking a night mode writes the choice to the current AuthData and
 * recreates MainActivity. Whether the picker is open is tracked in nightModeDialogShown; the flag
 * is saved with the instance state and used in onCreateView to reopen the picker after recreation.
 */
package com.solvodor.duview.uirevamp.tabfragments.settings.callbacks;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvodor.duview.R;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.ui.common.CellListener;
import com.solvodor.duview.ui.common.ResultCallback2;
import com.solvodor.duview.ui.config.FacebookConfigItem;
import com.solvodor.duview.ui.config.GotoConfigItem;
import com.solvodor.duview.ui.config.TitleConfigItem;
import com.solvodor.duview.ui.config.TwitterConfigItem;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.tabfragments.mystuff.NightModeSelectionDialogView;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ErrorDialogFragment;

public class ShareAndInfoFragment extends BaseSettingsFragment implements View.OnClickListener {
    private NightModeSelectionDialogView nightModeDialog;
    /**
     * True while the picker is open. Each of the three choices, a back-key release and a cancel
     * set it back to false.
     */
    private boolean nightModeDialogShown = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(loggingEnabled) {
            DebugLog.logDebugValue("ShareAndInfoFragment", this, "onCreateView");
        }
        // The picker is reopened only when saved state exists and the activity's lifecycle helper
        // is not restoring.
        if(savedInstanceState != null && !((MainActivity)getActivity()).getLifecycleHelper().isRestoring()) {
            nightModeDialogShown = savedInstanceState.getBoolean("RESTORE_DIALOG", false);
            if(nightModeDialogShown) showNightModeDialog();
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void setupItems() {
        // Each add is followed by setSizes with that row's layout id, which keeps the adapter's
        // sizing in the same order as items.
        FacebookConfigItem facebookConfigItem = new FacebookConfigItem((MainActivity) getActivity());
        items.add(facebookConfigItem);
        adapter.setSizes(R.id.facebook_config_body);

        TwitterConfigItem twitterConfigItem = new TwitterConfigItem((MainActivity) getActivity());
        items.add(twitterConfigItem);
        adapter.setSizes(R.id.twitter_config_body);

        Resources resources = getResources();
        AuthData authData = AuthData.loadCurrent();
        // The title shows the current mode. With auto off and night mode on, it reads the
        // night_mode string plus " (On)". With auto on, it gets " (Auto)" whatever the manual flag
        // holds.
        StringBuilder titleBuilder = new StringBuilder(resources.getString(R.string.night_mode));
        if(authData.getAutoNightMode()) {
            titleBuilder.append(" (Auto)");
        } else {
            titleBuilder.append(" (").append(authData.getNightMode() ? "On" : "Off").append(")");
        }
        TitleConfigItem titleConfigItem = new TitleConfigItem(titleBuilder.toString(), this);
        items.add(titleConfigItem);
        adapter.setSizes(R.id.config_item_title);
        titleConfigItem.setCallback(this);

        TitleConfigItem titleCacheConfigItem = new TitleConfigItem(resources.getString(R.string.clear_cache), this);
        items.add(titleCacheConfigItem);
        adapter.setSizes(R.id.config_item_title);
        titleCacheConfigItem.setCallback(this);

        TitleConfigItem titleTermsConfigItem = new TitleConfigItem(resources.getString(R.string.other_terms_cond_title), this);
        items.add(titleTermsConfigItem);
        adapter.setSizes(R.id.config_item_title);
        titleTermsConfigItem.setCallback(this);

        // The About row navigates to AboutFragment through this fragment's navigator.
        GotoConfigItem gotoConfigItem = new GotoConfigItem(resources.getString(R.string.other_about_title),
                resources.getString(R.string.other_about_description), getNavigator(), AboutFragment.class, "AboutFragment");
        items.add(gotoConfigItem);
        adapter.setSizes(R.id.config_goto_item_layout);

    }

    public void showClearCacheDialog() {
        ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance();
        errorDialogFragment.setTexts("Clear cache",
                "Are you sure that you want to clear cache?\nThis action will restart the application.",
                "Ok", "Cancel");
        Bundle args = new Bundle();
        errorDialogFragment.setArgs(getTag(), args);
        // The DIALOG_CACHE scope lets onResult tell the cache confirmation apart from other
        // dialogs.
        args.putString("DIALOG_SCOPE", "DIALOG_CACHE");
        errorDialogFragment.setResultCallback((ResultCallback2) this);
        errorDialogFragment.show(getActivity().getSupportFragmentManager(), "DialogView");
    }

    public void showBeaconsResetDialog() {
        ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance();
        // An informational notice with 250 by 200 size hints, an empty negative text and no result
        // callback.
        errorDialogFragment.setTexts("Beacons reset", "Success", "Ok", "");
        Bundle args = new Bundle();
        args.putInt("SIZE_W", 250);
        args.putInt("SIZE_H", 200);
        args.putString("DIALOG_SCOPE", "DIALOG_BEACONS");
        errorDialogFragment.setArgs(getTag(), args);
        errorDialogFragment.show(getActivity().getSupportFragmentManager(), "DialogView");
    }

    public void showNightModeDialog() {
        // AuthData is loaded once and shared by all three listener methods.
        final AuthData authData = AuthData.loadCurrent();
        nightModeDialog = new NightModeSelectionDialogView(getContext(), new NightModeSelectionDialogView.NightModeListener() {
            @Override
            public void onSelectOn() {
                applyNightMode(getContext(), authData, true);
                nightModeDialogShown = false;
            }

            @Override
            public void onSelectOff() {
                applyNightMode(getContext(), authData, false);
                nightModeDialogShown = false;
            }

            @Override
            public void onSelectAuto() {
                nightModeDialogShown = false;
                if(getContext() != null) {
                    // Auto toggles rather than sets. Choosing it while auto is on turns auto off
                    // and keeps the stored manual mode unchanged.
                    authData.setAutoNightMode(!authData.getAutoNightMode());
                    authData.setNightMode(authData.getNightMode());
                    ((MainActivity)getContext()).getWindow().setWindowAnimations(R.style.WindowAnimationTransition);
                    ((MainActivity)getContext()).recreate();
                }
            }
        });
        nightModeDialogShown = true;
        nightModeDialog.show();
        // The key listener is attached after show. A back-key release clears the flag but returns
        // false, so the dialog still handles back itself.
        nightModeDialog.setOnKeyListener((dialog, keyCode, event) -> {
            if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                nightModeDialogShown = false;
            return false;
        });
        nightModeDialog.setOnCancelListener(dialog -> nightModeDialogShown = false);
    }

    /**
     * A manual choice turns auto mode off, stores the mode, sets the transition animation and
     * recreates MainActivity. Nothing happens without a context.
     */
    public void applyNightMode(Context context, AuthData authData, boolean nightMode) {
        if(context != null) {
            authData.setAutoNightMode(false);
            authData.setNightMode(nightMode);
            ((MainActivity)context).getWindow().setWindowAnimations(R.style.WindowAnimationTransition);
            ((MainActivity)context).recreate();
        }
    }

    @Override
    public void onResult(String tag, Bundle state) {
        // Replaces the base handling without calling super, so PIN dialog responses are not
        // processed on this screen. Only a positive answer from the cache dialog acts, clearing
        // the app cache through MainActivity.
        int id = state.getInt("RETURN_STATE");
        String dialogScope = state.getString("DIALOG_SCOPE", "");
        switch (id) {
            case R.id.item_button_pozitive: {
                if (dialogScope.equals("DIALOG_CACHE")) {
                    MainActivity act = (MainActivity) getContext();
                    if (act != null)
                        act.clearAppCache();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreateView can reopen the picker after recreation.
        outState.putBoolean("RESTORE_DIALOG", nightModeDialogShown);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(adapter != null) {
            // Detaches this fragment from the adapter and drops the adapter. The picker is then
            // dismissed while an activity is still attached, so it does not outlive the view.
            adapter.setListener((CellListener) null);
            adapter = null;
        }
        if(nightModeDialog != null && getActivity() != null) {
            nightModeDialog.dismiss();
            nightModeDialog = null;
        }
    }

}
