/*
 * Dialog fragment for viewing and editing a recommendations profile. It shows a list of category
 * sliders, a movies/TV/both tab row and an Arabic switch, with lock, undo and reset buttons.
 * Profile and recommendation state are read from shared object storage on creation. Slider, tab
 * and switch changes mark the profile edited, and updateLockUi re-syncs every control from
 * inEditMode, profileEdited and the three category flags. Locking with edits runs a ProfileTask
 * tagged 0, whose result starts a LockTask, whose result re-reads the lock state; reset uses a
 * separately held ProfileTask that reloads the data on success.
 */
package com.solvodor.duview.ui.recommendations.details;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.CellEventDispatcher;
import com.solvodor.duview.ui.common.CellListener;
import com.solvodor.duview.ui.common.MvpCustomImgButton;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.SilentSwitchCompat;
import com.solvodor.duview.ui.common.adapter.MvpRecyclerAdapter;
import com.solvodor.duview.ui.recommendations.state.ProfileData;
import com.solvodor.duview.ui.recommendations.state.RecommendationsState;
import com.solvodor.duview.ui.recommendations.tasks.LockTask;
import com.solvodor.duview.ui.recommendations.tasks.ProfileTask;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ErrorDialogFragment;

public class RecommendationSelectionFragment extends MvpFragment implements TabLayout.OnTabSelectedListener, View.OnClickListener, CellListener, CategorySlider.ProgressListener {

    /**
     * Taken from the RecyclerView as the layout configured it, not created here; it is set before
     * setLayoutManager runs in initRecyclerView.
     */
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private MvpRecyclerAdapter adapter;
    private ProfileData profile;
    private RecommendationsState recommendations;
    /**
     * True while the recommendations are unlocked; set from !isLocked() on load and after a lock
     * task, it enables the sliders and picks the lock button's look.
     */
    private boolean inEditMode = false;
    /**
     * Set by any slider, tab or Arabic switch change; it shows the undo button and decides whether
     * flags are written back and an update task started on close, cancel or lock.
     */
    private boolean profileEdited = false;
    private SilentSwitchCompat arabicSwitch;
    private TabLayout tabLayout;
    /**
     * Category flags shown by the tabs and the switch; they reach the profile settings only
     * through saveProfileFlags.
     */
    private boolean moviesSelected;
    private boolean tvShowsSelected;
    private boolean arabicSelected;
    /**
     * Held so onResult can tell the reset task apart from other ProfileTasks by identity; cleared
     * after a successful reset.
     */
    private ProfileTask resetTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateContent(R.layout.fragment_recommendation_selection, container, inflater);
        MainActivity activity = ((MainActivity) getActivity());
        if (activity != null) {
            // Portrait is forced only when attached to an activity; onDismiss resets orientation
            // only on phones with maximized details.
            setPortraitOrientation();
        }

        arabicSwitch = (SilentSwitchCompat) getContentHolder().findView(R.id.araboc_chk);
        tabLayout = (TabLayout) getContentHolder().findView(R.id.mevies_series_check);
        // Registered before loadRecommendations, so the tab selections made by updateLockUi reach
        // onTabSelected, whose guards keep those syncs from counting as edits.
        tabLayout.addOnTabSelectedListener(this);

        getContentHolder().setOnClickListeners(this, R.id.close_dialog, R.id.rec_undo_btn, R.id.rec_lock_btn, R.id.rec_reset_btn);
        initRecyclerView();
        initAdapter();
        attachAdapter();
        loadRecommendations();

        // Restored after loadRecommendations so the saved modes and flags override the values just
        // read from the profile.
        if (savedInstanceState != null) {
            inEditMode = savedInstanceState.getBoolean("IS_PROFILE_IN_EDIT_MODE", false);
            profileEdited = savedInstanceState.getBoolean("PROFILE_EDITED", false);
            arabicSelected = savedInstanceState.getBoolean("PARAM_ARABIC");
            moviesSelected = savedInstanceState.getBoolean("PARAM_MOVIES");
            tvShowsSelected = savedInstanceState.getBoolean("PARAM_TV_SHOWS");
            updateLockUi();
        }

        // Attached last, so the switch updates made by the updateLockUi calls above cannot fire it
        // and a restore never counts as an edit.
        arabicSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            arabicSelected = arabicSwitch.isChecked();
            profileEdited = true;
            updateLockUi();
        });

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        MainActivity activity = getNavigator();
        if (activity != null) {
            if (!MainApp.isTablet() && activity.getLifecycleHelper().hasMaximizedDetails()) {
                resetOrientation();
            }

            // Any failure in restoreUi is swallowed; the stack trace is printed only with debug
            // logging on.
            try {
                activity.restoreUi();
            } catch (Exception e) {
                if (DebugLog.debugLogging) {
                    e.printStackTrace();
                }
            }

            if (isInteractive()) {
                // Selects controller tab 3 when loadIs360Active() is true, otherwise tab 2.
                activity.getController().selectTab(AuthData.loadCurrent().loadIs360Active() ? 3 : 2, true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_dialog:
                // Flags are written to the profile settings only when edited, and only then is the
                // update task started.
                saveProfileFlags(moviesSelected, tvShowsSelected, arabicSelected);
                if (profileEdited) {
                    discardProfileChanges();
                }
                dismiss();
                break;
            case R.id.rec_undo_btn:
                undoChanges();
                break;
            case R.id.rec_lock_btn:
                showLockDialog();
                break;
            case R.id.rec_reset_btn:
                showResetDialog();
                break;
        }
    }

    private void initAdapter() {
        // Rows are ProfileData.Category items, and this fragment receives the cell callbacks such
        // as onItemChanged and itemViewType.
        adapter = new MvpRecyclerAdapter(ProfileData.Category.class, this);
        bindAdapter();
    }

    private void bindAdapter() {
        // Starts at position 0; loadRecommendations later replaces it with the profile's count.
        adapter.setPosition(0);
        adapter.setUserData(getContentHolder());
        adapter.attachRecyclerView(recyclerView);

    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView) contentHolder.findView(R.id.items_list);
        recyclerView.setNestedScrollingEnabled(false);
        configureLayoutManager();
        recyclerView.setLayoutManager(layoutManager);
    }

    private void attachAdapter() {
        recyclerView.setAdapter(adapter);
    }

    private void configureLayoutManager() {
        // Span count 2 applies only when the layout declares a GridLayoutManager; a plain
        // LinearLayoutManager is kept as is.
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanCount(2);
        }

    }

    private void refreshAdapter() {
        // Skips the notify when the adapter is null or has no items.
        if (adapter != null && adapter.getItemCount() > 0) {
            adapter.notifyDataSetChanged();
        }

    }

    private void loadRecommendations() {
        // The list is filled only when the profile has a nonzero count and at least one entry and
        // a cached recommendations object exists; otherwise the fields and UI stay as they were.
        MvpObject2 profileDataWrapper = MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateTemporary("REC_PROFILE_OBJECT_ID");
        if (profileDataWrapper != null) {
            profile = (ProfileData) profileDataWrapper.getValue();
            if (profile != null) {
                if (profile.getCount() != 0 && profile.getEntries() != null && profile.getEntries().size() != 0) {
                    MvpObject2 recommendationsWrapper = MvpObject2.getCached("RECOMMENDATIONS_OBJ_ID");
                    if (recommendationsWrapper != null) {
                        recommendations = (RecommendationsState) recommendationsWrapper.getValue();
                        adapter.setPosition(Integer.valueOf(profile.getCount()));
                        // Unlocked recommendations mean edit mode: sliders enabled and the lock
                        // button offering to lock.
                        inEditMode = !recommendations.isLocked();
                        loadFlagsFromProfile();
                        updateLockUi();
                        refreshAdapter();
                    }

                }
            }

        }

    }

    /**
     * Resets the ui flag values, depending on the profile data content
     */
    public void loadFlagsFromProfile() {
        // Overwrites the three flag fields, dropping any unsaved tab and switch choices.
        arabicSelected = profile.getSettings().isArabic();
        moviesSelected = profile.getSettings().isMovies();
        tvShowsSelected = profile.getSettings().isEpisodes();
    }

    @Override
    public void onResult(Task task, boolean finish) {
        if (getActivity() != null) {
            // handleError runs for every task result, before the network check and the branching
            // below.
            handleError(task.getError());

            // A failed task with no network only shows the offline message and no branch below
            // runs, so a pending lock chain stops here.
            if (task.hasError() && !AppUtils.isNetworkAvailable()) {
                getNavigator().showMessage(getString(R.string.internet_no_connection));
            } else {
                // Tag 0 marks the save step of a lock, set in refreshRecommendations; a
                // ProfileTask with no tag, as started on close or cancel, ends here without
                // locking.
                if (task instanceof ProfileTask && task != resetTask) {
                    Integer reason = (Integer) task.getTag();
                    if (reason != null && reason.intValue() == 0) {
                        new LockTask().lock(this);
                    }
                } else if (task instanceof LockTask) {
                    // Both lock and unlock results land here and re-read the lock state without
                    // saving data.
                    refreshRecommendations(true);
                } else if (task == resetTask) {
                    if (task.hasError()) {
                        // A reset failure is only reported through trackScreen, and resetTask
                        // stays set.
                        getNavigator().trackScreen(task.getError().toString());
                    } else {
                        DebugLog.logDebug("RecommendationSelectionFragment", "::onReturnFromTask returned from the reset task. Recommendations profile has been reset");
                        resetTask = null;
                        // Reloads the profile and recommendations, which refreshes the flags, edit
                        // mode and list.
                        loadRecommendations();
                    }
                }

            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match the ones read back in onCreateView.
        outState.putBoolean("IS_PROFILE_IN_EDIT_MODE", inEditMode);
        outState.putBoolean("PROFILE_EDITED", profileEdited);
        outState.putBoolean("PARAM_ARABIC", arabicSelected);
        outState.putBoolean("PARAM_MOVIES", moviesSelected);
        outState.putBoolean("PARAM_TV_SHOWS", tvShowsSelected);

    }

    @Override
    public void onItemClick(CellAdapter adapter, View view, MvpViewHolder holder) {
    }

    @Override
    public boolean onItemTouch(CellAdapter adapter, View view, MvpViewHolder holder, MotionEvent event) {
        return false;
    }

    @Override
    public void onItemChanged(CellAdapter adapter, MvpViewHolder holder, int p_position) {
        // Binds the category at this position to its row slider; sliders are enabled only in edit
        // mode and report changes to onSliderChanged.
        ProfileData.Category category = profile.getEntries().getItem(p_position);
        CategorySlider slider = (CategorySlider) holder.findView(R.id.recommendation_category_slider);
        slider.setPositionInList(p_position);
        slider.setCategoryData(category);
        slider.setEnabled(inEditMode);
        slider.setSeekBarProgressListener(this);

    }

    @Override
    public int itemViewType(CellAdapter adapter, int adapterPosition) {
        // Every row uses the same layout, whose id doubles as the view type.
        return R.layout.recommendation_category_row;
    }

    @Override
    public void onItemSelected(CellAdapter adapter, int position) {
    }

    private void updateLockUi() {
        int imgUpId;
        String title;
        int imgDownId;
        int textColorId;
        // Edit mode shows the lock text, primary colour and unlocked images; locked mode shows the
        // unlock text, magenta and the locked image for both states.
        title = inEditMode ? getActivity().getResources().getString(R.string.lock_msg) : getActivity().getResources().getString(R.string.unlock_msg);
        textColorId = inEditMode ? R.color.colorPrimary : R.color.magenta;
        imgUpId = inEditMode ? R.drawable.b_unlocked_profile : R.drawable.m_locked_profile;
        imgDownId = inEditMode ? R.drawable.m_unlocked_profile : R.drawable.m_locked_profile;

        MvpCustomImgButton btn = (MvpCustomImgButton) getContentHolder().findView(R.id.rec_lock_btn);
        btn.setText(title);
        btn.setMainImageSrc(imgUpId);
        btn.setmSelectedImgSrc(imgDownId);
        btn.resetMainImage();
        btn.setTextColor(textColorId);
        btn.setSelected(inEditMode);

        // Undo is visible only while there are unsaved edits.
        int undoBtnVisibility = profileEdited ? View.VISIBLE : View.GONE;
        getContentHolder().setVisibility(R.id.rec_undo_btn, undoBtnVisibility);

        arabicSwitch.setCheckedSilently(arabicSelected);

        // Both flags select tab 2, movies only tab 0, TV only tab 1; with neither set, the tab row
        // keeps its selection. Selecting an already selected tab goes to onTabReselected, which
        // does nothing.
        if (tvShowsSelected && moviesSelected) {
            tabLayout.getTabAt(2).select();

        } else if (moviesSelected) {
            tabLayout.getTabAt(0).select();

        } else if (tvShowsSelected) {
            tabLayout.getTabAt(1).select();

        }

    }

    private void undoChanges() {
        if (profile != null) {
            // The profile is changed first, so loadFlagsFromProfile and the rebound sliders read
            // its state after applyLockState(true).
            profile.applyLockState(true);
            profileEdited = false;
            loadFlagsFromProfile();
            refreshAdapter();
            updateLockUi();

        }

    }

    /**
     * With skipSaveData false and edits pending, the flags are saved and a ProfileTask tagged 0 is
     * started. Its result in onResult starts the LockTask. Without edits this falls through to
     * starting the LockTask directly.
     */
    private void refreshRecommendations(boolean skipSaveData) {
        if (recommendations != null) {
            if (skipSaveData) {
                // Path for a LockTask result: the lock state is re-read, edits are cleared, and
                // the sliders are rebound enabled or disabled to match.
                recommendations.updateLockState();
                inEditMode = !recommendations.isLocked();
                profileEdited = false;
                refreshAdapter();
                updateLockUi();
            } else {
                if (profileEdited) {
                    // Flags are written into the profile before the update task starts, and tag 0
                    // makes onResult start the lock when the task returns.
                    saveProfileFlags(moviesSelected, tvShowsSelected, arabicSelected);
                    ProfileTask task = new ProfileTask();
                    task.setTag(0);
                    task.updateProfile(this);
                } else {
                    new LockTask().lock(this);
                }

            }
        }
    }

    private void discardProfileChanges() {
        // Started with no tag, so onResult does not follow it with a lock.
        ProfileTask task = new ProfileTask();
        task.updateProfile(this);
    }

    /**
     * The local profile and recommendations are reset before the reset task runs, so the list and
     * flags show defaults at once. A successful reset result reloads them in onResult.
     */
    private void resetProfile() {
        // Requires profile and recommendations to be loaded, since both are used without null
        // checks.
        profile.unlockAll();
        loadFlagsFromProfile();
        recommendations.clearRecommendations();
        // Kept in resetTask before starting so onResult can recognise its result by identity.
        resetTask = new ProfileTask();
        resetTask.resetProfile(this);
        profileEdited = false;
        refreshAdapter();
        updateLockUi();
    }

    private void showLockDialog() {
        // In edit mode, locking needs confirmation with scope DIALOG_LOCK_PROFILE, handled in the
        // Bundle onResult; when locked, unlocking starts at once, and its LockTask result
        // refreshes the lock state.
        if (inEditMode) {
            ErrorDialogFragment dialog = ErrorDialogFragment.newInstance();
            Bundle args = new Bundle();
            args.putInt("SIZE_W", 280);
            args.putInt("SIZE_H", 280);
            args.putString("DIALOG_SCOPE", "DIALOG_LOCK_PROFILE");
            dialog.setArgs(getTag(), args);
            dialog.setTexts(getActivity().getString(R.string.lock_profile_msg),
                    getActivity().getString(R.string.lock_profile_description_msg),
                    getActivity().getString(R.string.lock_profile_pozitive_button_msg),
                    getActivity().getString(R.string.button_text_cancel));
            dialog.show(getActivity().getSupportFragmentManager(), "DialogView");
        } else {
            LockTask lockTask = new LockTask();
            lockTask.unlock(this);
        }
    }

    private void showResetDialog() {
        ErrorDialogFragment dialog = ErrorDialogFragment.newInstance();
        Bundle args = new Bundle();
        args.putInt("SIZE_W", 280);
        args.putInt("SIZE_H", 230);

        // A locked profile gets a dialog with an empty negative text and a scope the Bundle
        // onResult does not act on; only the unlocked scope leads to resetProfile.
        if (!inEditMode) {
            args.putString("DIALOG_SCOPE", "DIALOG_RESET_LOCKED_PROFILE");
            dialog.setTexts(getActivity().getString(R.string.reset_data),
                    getActivity().getString(R.string.reset_profile_description_msg),
                    getActivity().getString(R.string.pozitive_button_text_second), "");
        } else {
            args.putString("DIALOG_SCOPE", "DIALOG_RESET_UNLOCKED_PROFILE");
            dialog.setTexts(MainApp.getAppResources().getString(R.string.reset_data),
                    MainApp.getAppResources().getString(R.string.reset_info),
                    getActivity().getString(R.string.pozitive_button_text),
                    getActivity().getString(R.string.negative_button_textn));
        }

        dialog.setArgs(getTag(), args);
        dialog.show(getActivity().getSupportFragmentManager(), "DialogView");
    }

    @Override
    public void onResult(String requestTag, Bundle result) {
        // A missing scope defaults to an empty string, which matches no branch, and only the
        // positive button acts.
        String scope = result.getString("DIALOG_SCOPE", "");
        int returnState = result.getInt("RETURN_STATE");

        if (returnState == R.id.item_button_pozitive) {
            if (scope.equals("DIALOG_LOCK_PROFILE")) {
                refreshRecommendations(false);
            } else if (scope.equals("DIALOG_RESET_UNLOCKED_PROFILE")) {
                resetProfile();
            }

        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Same save-and-update step as the close button, taken only when edits exist;
        // super.onCancel runs either way.
        if (dialog != null && profileEdited) {
            saveProfileFlags(moviesSelected, tvShowsSelected, arabicSelected);
            discardProfileChanges();
        }
        super.onCancel(dialog);
    }

    @Override
    public void onSliderChanged(CategorySlider slider, int progress, boolean userActionChanged) {
        // Any slider change, whether from the user or not, marks the profile edited and shows
        // undo.
        profileEdited = true;
        updateLockUi();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Each branch acts only when the chosen tab differs from the flags: the tab 0 test reduces
        // to tvShowsSelected and the tab 1 test to moviesSelected, so re-syncs from updateLockUi
        // change nothing. Example: movies only, then tab 1, sets movies false and TV true.
        if (tab.getPosition() == 0) {
            if ((!moviesSelected && tvShowsSelected) || (moviesSelected && tvShowsSelected)) {
                setSelectedCategories(true, false);
            }
        } else if (tab.getPosition() == 1) {
            if ((!tvShowsSelected && moviesSelected) || (tvShowsSelected && moviesSelected)) {
                setSelectedCategories(false, true);
            }
        } else if (tab.getPosition() == 2) {
            if (!tvShowsSelected || !moviesSelected) {
                setSelectedCategories(true, true);
            }
        }
    }

    private void setSelectedCategories(boolean movies, boolean episodes) {
        // updateLockUi then selects the matching tab, which is already selected, so this does not
        // recurse.
        moviesSelected = movies;
        tvShowsSelected = episodes;
        profileEdited = true;
        updateLockUi();
    }

    private void saveProfileFlags(boolean movies, boolean episodes, boolean arabic) {
        // Writes nothing unless the profile was edited, so untouched settings keep their stored
        // values.
        if (profileEdited && profile != null) {
            ProfileData.Settings2 settings = profile.getSettings();
            settings.setMovies(movies);
            settings.setEpisodes(episodes);
            settings.setArabic(arabic);
        }

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }


    @Override
    public void onItemClickId(CellAdapter cellAdapter, View view, MvpViewHolder holder, int id) {
        // Row click and touch events carrying a view id are routed through CellEventDispatcher
        // with this fragment as the listener.
        CellEventDispatcher.dispatchClickId(this, cellAdapter, view, holder, id);
    }

    @Override
    public boolean onItemTouchId(CellAdapter cellAdapter, View view, MvpViewHolder holder, MotionEvent motionEvent, int id) {
        return CellEventDispatcher.dispatchTouchId(this, cellAdapter, view, holder, motionEvent, id);
    }
}
