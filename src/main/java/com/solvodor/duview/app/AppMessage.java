/*
 * Builds a transient text message from an inflated layout, applying a style's background color and
 * display time, and hands it to the per-activity AppMessageManager for showing and dismissing. The
 * make overloads inflate the layout and funnel into makeFromViewWithTextSize, which fills the
 * message TextView and copies the style's duration onto the instance. How isShowing answers
 * depends on attachedToParent: attached messages are judged by having a parent view, the rest by
 * visibility. Animations and offset are stored as package-visible fields with no effect inside
 * this class.
 */
package com.solvodor.duview.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.solvodor.duview.R;

public class AppMessage {
    /**
     * Each style pairs a display time in milliseconds with a background color resource;
     * SHORT_STYLE and DEFAULT_STYLE hold identical values, so equals treats them as the same
     * style.
     */
    public static final AppMessageStyle LONG_STYLE = new AppMessageStyle(5000, R.color.transparent_white);
    public static final AppMessageStyle SHORT_STYLE = new AppMessageStyle(3000, R.color.transparent_white);
    public static final AppMessageStyle DEFAULT_STYLE = new AppMessageStyle(3000, R.color.transparent_white);
    Animation inAnimation;
    Animation outAnimation;
    private View view;
    private ViewGroup parentView;
    private final Activity activity;
    private ViewGroup.LayoutParams layoutParams;
    private boolean attachedToParent;
    /**
     * Starts at 3000 ms but is overwritten by the style's duration in makeFromViewWithTextSize.
     */
    private int duration = 3000;
    int offset = 0;

    public AppMessage(Activity context) {
        this.activity = context;
    }

    public static AppMessage make(Activity context, CharSequence text, AppMessageStyle style) {
        return make(context, text, style, R.layout.app_msg);
    }

    /**
     * Inflating with a null root drops the layout's own root layout params, which is why
     * getLayoutParams supplies them; the layout must contain a TextView with id
     * android.R.id.message or the later setText call gets a null view.
     */
    public static AppMessage make(Activity context, CharSequence text, AppMessageStyle style, int layoutId) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService("layout_inflater");
        View view = inflater.inflate(layoutId, (ViewGroup)null);
        // Messages built through make are marked attached, so isShowing checks for a parent view
        // rather than visibility.
        return makeFromView(context, text, style, view, true);
    }

    private static AppMessage makeFromView(Activity context, CharSequence text, AppMessageStyle style, View view, boolean attachedToParent) {
        return makeFromViewWithTextSize(context, text, style, view, attachedToParent, 0.0F);
    }

    private static AppMessage makeFromViewWithTextSize(Activity context, CharSequence text, AppMessageStyle style, View view, boolean attachedToParent, float textSizeSP) {
        AppMessage result = new AppMessage(context);
        view.setBackgroundResource(style.backgroundResId);
        TextView tv = (TextView)view.findViewById(android.R.id.message);
        // A size of 0 or less keeps the layout's text size; makeFromView passes 0, so the public
        // factories never override it.
        if (textSizeSP > 0.0F) {
            tv.setTextSize(textSizeSP);
        }

        tv.setText(text);
        result.view = view;
        result.duration = style.duration;
        result.attachedToParent = attachedToParent;
        return result;
    }

    public void show() {
        AppMessageManager.obtain(this.activity).add(this);
    }

    /**
     * Attached messages count as showing while their view has a parent; others count as showing
     * while their view is VISIBLE.
     */
    public boolean isShowing() {
        boolean result = false;
        if (this.attachedToParent) {
            result = this.view != null && this.view.getParent() != null;
        } else {
            result = this.view.getVisibility() == View.VISIBLE;
        }

        return result;
    }

    public void dismiss() {
        AppMessageManager.obtain(this.activity).remove(this);
    }

    public Activity getActivity() {
        return this.activity;
    }

    public View getView() {
        return this.view;
    }

    public int getDuration() {
        return this.duration;
    }

    public ViewGroup.LayoutParams getLayoutParams() {
        if (this.layoutParams == null) {
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving a full-width message as tall as
            // its text; the object is created once and the same instance returned afterwards.
            this.layoutParams = new ViewGroup.LayoutParams(-1, -2);
        }

        return this.layoutParams;
    }

    public boolean isAttachedToParent() {
        return this.attachedToParent;
    }

    public AppMessage setAnimations(int animationIn, int animationOut) {
        // Both resources are loaded against the activity; the method returns this so it can be
        // chained after make.
        return this.setAnimations(AnimationUtils.loadAnimation(this.activity, animationIn), AnimationUtils.loadAnimation(this.activity, animationOut));
    }

    public AppMessage setAnimations(Animation animationIn, Animation animationOut) {
        this.inAnimation = animationIn;
        this.outAnimation = animationOut;
        return this;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public ViewGroup getParentView() {
        return this.parentView;
    }

    public static class AppMessageStyle {
        private final int duration;
        private final int backgroundResId;

        public AppMessageStyle(int duration, int backgroundResId) {
            this.duration = duration;
            this.backgroundResId = backgroundResId;
        }

        @Override
        public boolean equals(Object obj) {
            // Two styles are equal when duration and background resource both match, regardless of
            // which constant they came from.
            if (obj instanceof AppMessageStyle) {
                AppMessageStyle style = (AppMessageStyle)obj;
                return style.duration == this.duration && style.backgroundResId == this.backgroundResId;
            } else {
                return false;
            }
        }
    }
}
