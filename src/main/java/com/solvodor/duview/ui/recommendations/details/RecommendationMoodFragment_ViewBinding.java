/*
 * Connects RecommendationMoodFragment to a view tree. The constructor fills the fragment's image
 * and text fields and adds click listeners to whichever of six button ids exist in that tree.
 * Clicks on the close and selected-mood ids go to close(), and clicks on the four mood ids go to
 * onMoodClick(). Each view that gets a listener is kept in a field so unbind can remove the
 * listener. unbind also clears the fragment's view fields and may run only once per binding.
 */
package com.solvodor.duview.ui.recommendations.details;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.solvodor.duview.R;

public class RecommendationMoodFragment_ViewBinding implements Unbinder {
    private RecommendationMoodFragment target;
    private View selectedMoodView;
    private View closeDialogView;
    private View sadView;
    private View excitedView;
    private View happyView;
    private View anxiousView;

    @UiThread
    public RecommendationMoodFragment_ViewBinding(RecommendationMoodFragment target, View source) {
        this.target = target;
        // findRequiredViewAsType throws if the id is missing or the view has another type; the
        // quoted field name goes into that error message.
        target.selectedMoodImageView = Utils.findRequiredViewAsType(source, R.id.selected_mood_image, "field 'selectedMoodImageView'", ImageView.class);
        target.selectedMoodTextView = Utils.findRequiredViewAsType(source, R.id.selected_mood_text, "field 'selectedMoodTextView'", TextView.class);
        // The click targets are optional: a missing id leaves its field null and no listener is
        // set.
        View view = source.findViewById(R.id.close_dialog);
        if (view != null) {
            closeDialogView = view;
            // DebouncingOnClickListener drops further clicks on any debounced listener until the
            // main thread has handled its re-enable post, so a quick double tap calls the target
            // once.
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.close();
                }
            });
        }
        view = source.findViewById(R.id.selected_mood);
        if (view != null) {
            selectedMoodView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.close();
                }
            });
        }
        view = source.findViewById(R.id.mood_happy);
        if (view != null) {
            happyView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    // The clicked view is passed on so onMoodClick can tell the moods apart by id.
                    target.onMoodClick(v);
                }
            });
        }
        view = source.findViewById(R.id.mood_excited);
        if (view != null) {
            excitedView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onMoodClick(v);
                }
            });
        }
        view = source.findViewById(R.id.mood_anxious);
        if (view != null) {
            anxiousView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onMoodClick(v);
                }
            });
        }
        view = source.findViewById(R.id.mood_sad);
        if (view != null) {
            sadView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onMoodClick(v);
                }
            });
        }
    }

    @Override
    @CallSuper
    public void unbind() {
        RecommendationMoodFragment target = this.target;
        if (target == null) {
            // A second unbind on the same binding throws, so a caller must replace its Unbinder
            // after unbinding.
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clearing target first makes any later unbind fail the check above; the fragment's fields
        // are nulled so they no longer point into the old view tree.
        this.target = null;
        target.selectedMoodImageView = null;
        target.selectedMoodTextView = null;
        // Only listeners set in the constructor are removed; a null field means that id was not in
        // the bound tree.
        if (this.closeDialogView != null) {
            this.closeDialogView.setOnClickListener(null);
            this.closeDialogView = null;
        }
        if (this.selectedMoodView != null) {
            this.selectedMoodView.setOnClickListener(null);
            this.selectedMoodView = null;
        }
        if (this.happyView != null) {
            this.happyView.setOnClickListener(null);
            this.happyView = null;
        }
        if (this.excitedView != null) {
            this.excitedView.setOnClickListener(null);
            this.excitedView = null;
        }
        if (this.anxiousView != null) {
            this.anxiousView.setOnClickListener(null);
            this.anxiousView = null;
        }
        if (this.sadView != null) {
            this.sadView.setOnClickListener(null);
            this.sadView = null;
        }
    }
}
