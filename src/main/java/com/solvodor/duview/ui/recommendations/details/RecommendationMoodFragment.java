/*
 * Shows a mood chooser in a dialog, then shows the chosen mood and closes itself about two and a
 * half seconds later. A mood tap swaps the root's content for the selected-mood layout and rebinds
 * the views. It then rewrites the shared ProfileData: categories whose name contains the mood's
 * keyword get override count 100, the others get 0, three settings are switched on, and a
 * ProfileTask sends the update. The dismiss timer runs only once a mood is set and is stopped on
 * pause and when the view is destroyed. Dismissing reloads the main activity and notifies the
 * listener.
 */
package com.solvodor.duview.ui.recommendations.details;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;
import butterknife.Unbinder;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.ui.recommendations.state.ProfileData;
import com.solvodor.duview.ui.recommendations.tasks.ProfileTask;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.DebugLog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.concurrent.TimeUnit;

public class RecommendationMoodFragment extends MvpFragment {

    /**
     * ProfileData read from MvpObjectStorage in onCreateView; if storage returns nothing it stays
     * null and mood picks change no categories.
     */
    private ProfileData categoryList;
    private Unbinder unbinder;
    private static final long DISMISS_DELAY_MS = TimeUnit.SECONDS.toMillis(2);
    private static final long TICK_INTERVAL_MS = TimeUnit.MILLISECONDS.toMillis(500);

    private MoodItem selectedMood;
    /**
     * How long the dismiss countdown has already run; it is saved in onSaveInstanceState, so a
     * recreated fragment continues the countdown instead of restarting it.
     */
    private long elapsedMs = 0;
    /**
     * The check comes before the increment. With 500 ms ticks starting from 0, the task runs at
     * 500, 1000, 1500 and 2000 ms while elapsed climbs to 2000, then dismisses on the fifth tick,
     * about 2500 ms after scheduling.
     */
    private Runnable dismissTimerTask = () -> {
        if (elapsedMs >= DISMISS_DELAY_MS) {
            dismiss();
        } else {
            elapsedMs += TICK_INTERVAL_MS;
            scheduleDismissTimer();
        }
    };

    @BindView(R.id.selected_mood_image)
    ImageView selectedMoodImageView;

    @BindView(R.id.selected_mood_text)
    TextView selectedMoodTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if ((MainActivity) getActivity() != null) {
                setPortraitOrientation();
        }

        if (savedInstanceState != null) {
            selectedMood = savedInstanceState.getParcelable("KEY_SELECTED_MOOD_ITEM");
            // If the key is missing, the default equals the delay, so the first tick dismisses at
            // once.
            elapsedMs = savedInstanceState.getLong("KEY_DISMISS_TIMER_ELAPSED", DISMISS_DELAY_MS);
        }

        // A restored mood goes straight to the selected-mood layout and skips the chooser.
        @LayoutRes int contentId = selectedMood != null ? R.layout.recommendation_selected_mood : R.layout.fragment_recommendation_mood;
        View rootView = inflateContent(contentId, container, inflater);
        unbinder = ButterKnife.bind(this, rootView);

        if (selectedMood != null) {
            // The image and text views are filled only in this branch, where the selected-mood
            // layout was inflated.
            assert selectedMoodImageView != null;
            assert selectedMoodTextView != null;
            selectedMoodImageView.setImageResource(selectedMood.iconRes);
            selectedMoodTextView.setText(selectedMood.textRes);
        }

        MvpObject2 temporarySuggestion = MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateTemporary("REC_PROFILE_OBJECT_ID");

        if(temporarySuggestion != null) {
            categoryList = (ProfileData) temporarySuggestion.getValue();
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onResume also schedules; scheduleDismissTimer removes any pending callback first, so the
        // two calls leave a single timer.
        scheduleDismissTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelDismissTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        scheduleDismissTimer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the callback here stops a pending tick from calling dismiss after the view is
        // gone.
        cancelDismissTimer();
        unbinder.unbind();
    }

    @OnClick({R.id.close_dialog, R.id.selected_mood}) @Optional
    public void close() {
        dismiss();
    }

    @OnClick({R.id.mood_happy, R.id.mood_excited, R.id.mood_anxious, R.id.mood_sad}) @Optional
    public void onMoodClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.mood_happy:
                selectedMood = new MoodItem(R.drawable.ic_happy, R.string.recomm_mood_happy_desc2);
                break;
            case R.id.mood_excited:
                selectedMood = new MoodItem(R.drawable.ic_excited, R.string.recomm_mood_excited_desc2);
                break;
            case R.id.mood_anxious:
                selectedMood = new MoodItem(R.drawable.ic_anxious, R.string.recomm_mood_anxious_desc2);
                break;
            case R.id.mood_sad:
                selectedMood = new MoodItem(R.drawable.ic_sad, R.string.recomm_mood_sad_desc2);
                break;
        }
        // The old bindings point into the chooser layout that is about to be removed; unbinding
        // clears their click listeners before the new layout is bound.
        unbinder.unbind();
        View mood = LayoutInflater.from(getContext())
                .inflate(R.layout.recommendation_selected_mood, null);
        ViewGroup parent = (ViewGroup) getView();
        assert parent != null;
        parent.removeAllViews();
        parent.addView(mood);
        // contentHolder is replaced so it wraps the new content instead of the removed views.
        contentHolder = new ViewHelper(mood);
        unbinder = ButterKnife.bind(this, mood);
        assert selectedMoodImageView != null;
        assert selectedMoodTextView != null;
        selectedMoodImageView.setImageResource(selectedMood.iconRes);
        selectedMoodTextView.setText(selectedMood.textRes);
        // Categories are updated and the profile is sent before the countdown starts, using the
        // tapped view's id.
        applyMoodToCategories(id);
        scheduleDismissTimer();
    }

    private void applyMoodToCategories(int moodId) {
        String query = moodKeyword(moodId);
        if (categoryList != null) {
            // Only Category entries are rewritten. The match is a case-insensitive substring test:
            // for the keyword "action", a category named "Action & Adventure" gets 100 and one
            // named "Drama" gets 0.
            for (Object entry : categoryList.getEntries()) {
                if (entry instanceof ProfileData.Category) {
                    ((ProfileData.Category) entry).setOverrideCount(
                            ((ProfileData.Category) entry).getName()
                                    .toLowerCase()
                                    .contains(query.toLowerCase()) ? 100 : 0);
                }
            }
            ProfileData.Settings2 settings = categoryList.getSettings();
            settings.setMovies(true);
            settings.setEpisodes(true);
            settings.setArabic(true);

            // Sends the changed profile; the task reports back through onResult, which passes only
            // its error on to handleError.
            new ProfileTask().updateProfile(this);
        }
    }

    private void scheduleDismissTimer() {
        // No timer runs while the chooser is shown, so the dialog stays open until a mood is
        // picked or it is closed.
        if (selectedMood != null) {
            mainHandler.removeCallbacks(dismissTimerTask);
            mainHandler.postDelayed(dismissTimerTask, TICK_INTERVAL_MS);
        }
    }

    private void cancelDismissTimer() {
        mainHandler.removeCallbacks(dismissTimerTask);
    }

    /**
     * Maps each mood button id, the same ids onMoodClick handles, to the word searched for in
     * category names.
     */
    private String moodKeyword(int moodId) {
        String query = "";
        switch (moodId) {
            case R.id.mood_happy:
                query = "family";
                break;
            case R.id.mood_excited:
                query = "thriller";
                break;
            case R.id.mood_anxious:
                query = "action";
                break;
            case R.id.mood_sad:
                query = "comedy";
                break;
        }
        return query;
    }

    @Override
    public void onResult(Task task, boolean isDone) {
        handleError(task.getError());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        MainActivity mainActivity = getNavigator();
        if (mainActivity != null) {

            // Orientation is reset only on non-tablets whose player allows landscape.
            if (!MainApp.isTablet() && mainActivity.getLifecycleHelper().isPlayerLandscapeAllowed()) {

                resetOrientation();
            }

            // A failed reload is swallowed so the tab selection and the listener call below still
            // run; the stack trace is printed only when debug logging is on.
            try {
                mainActivity.reload();
            } catch (Exception e) {
                if (DebugLog.debugLogging) {
                    ThrowableExtension.printStackTrace(e);
                }
            }

            if (isInteractive()) {
                // The tab index depends on the 360 flag stored in the current auth data.
                mainActivity.getController().selectTab(AuthData.loadCurrent().loadIs360Active() ? 3 : 2, true);
            }
        }

        // The listener is called even when no main activity is available.
        if (getListener() != null) {
            getListener().onResult("RecommendationMoodFragment", null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("KEY_SELECTED_MOOD_ITEM", selectedMood);
        outState.putLong("KEY_DISMISS_TIMER_ELAPSED", elapsedMs);
    }

    /**
     * Holds just the two resource ids so the selection can be saved in a Bundle; the parcel
     * constructor reads them in the same order writeToParcel writes them.
     */
    private static class MoodItem implements Parcelable {
        @DrawableRes
        final int iconRes;
        @StringRes
        final int textRes;

        MoodItem(@DrawableRes int iconRes, @StringRes int textRes) {
            this.iconRes = iconRes;
            this.textRes = textRes;
        }

        MoodItem(Parcel in) {
            this.iconRes = in.readInt();
            this.textRes = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(iconRes);
            out.writeInt(textRes);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<MoodItem> CREATOR = new Creator<MoodItem>() {
            @Override
            public MoodItem createFromParcel(Parcel in) {
                return new MoodItem(in);
            }

            @Override
            public MoodItem[] newArray(int size) {
                return new MoodItem[size];
            }
        };

    }

}
