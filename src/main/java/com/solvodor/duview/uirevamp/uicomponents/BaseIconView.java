/*
 * Base class for small action icons that are bound to one Video and its ProgramInfo and run a
 * ProgramActionHandler when clicked. init builds a hidden spinner and an empty weak listener
 * reference, and bind then attaches the handler, starts observing the Video and draws the icon.
 * While an action runs, subclasses show the spinner in place of the image and text. When the
 * action ends they toggle the model state, redraw and pass the result to the weakly held listener.
 * Observer notifications for a matching Video name or program id also lead to a redraw.
 */
package com.solvodor.duview.uirevamp.uicomponents;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.solvodor.duview.R;
import com.solvodor.duview.model.ProgramInfo;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.ui.common.MvpCustomImgButton;
import com.solvodor.duview.ui.watchnow.ProgramActionHandler;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public abstract class BaseIconView extends MvpCustomImgButton implements ResultListener, ProgramActionHandler.ActionCallback, Observer {

    /**
     * Replaced on every bind and released by actionUp, so at most one handler is listening for
     * clicks at any time.
     */
    protected ProgramActionHandler clickHandler;
    protected ProgramInfo channelState;
    protected Video channel;
    /**
     * Held weakly, so the callback owner is not kept alive by this view. It is never null after
     * init, so calling get() is enough to check for a listener.
     */
    protected WeakReference<ProgramActionHandler.ActionCallback> actionListener;
    /**
     * When set, subclasses pass this tag to the listener in place of the tag that came with the
     * handler callback.
     */
    protected Object iconTag;
    private ProgressBar spinner;
    ProgramActionHandler.ActionType actionFactory;

    public BaseIconView(Context context) {
        super(context);
    }

    public BaseIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaseIconView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
        // Starts as an empty reference so that callbacks arriving before
        // setActionCompletedListener find a null listener rather than a null field.
        this.actionListener = new WeakReference<>(null);
        setupSpinner(context);
    }

    private void setupSpinner(Context context) {
        this.spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        // MULTIPLY tints the indeterminate drawable with the app's primary colour.
        spinner.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary),
                PorterDuff.Mode.MULTIPLY);
        this.spinner.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // setMargins takes pixels, so the 50 offset from centre is not scaled for screen density.
        params.setMargins(0, 50, 0, 0);
        spinner.setLayoutParams(params);

        addView(spinner);
    }

    /**
     * The spinner and the image/text are shown by turns: show=true makes the spinner visible and
     * hides both the image and the label, and false does the opposite.
     */
    public void showSpinner(boolean show) {
        this.spinner.setVisibility(show ? View.VISIBLE : View.GONE);
        getMainImage().setVisibility(show ? View.GONE : View.VISIBLE);
        getTextView().setVisibility(!show ? View.VISIBLE : View.GONE);

    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    public void setActionCompletedListener(ProgramActionHandler.ActionCallback listener) {
        this.actionListener = new WeakReference<>(listener);
    }

    public void setIconTag(Object tag) {
        this.iconTag = tag;
    }

    public BaseIconView bind(Video channel, ProgramInfo channelState, ProgramActionHandler.ActionType actionType) {
        // Stops the previously bound Video from calling update on this view once the view shows a
        // different channel.
        if (this.channel != null) {
            this.channel.deleteObserver(this);
        }
        actionUp();
        this.channel = channel;
        this.channelState = channelState;
        // channel must not be null here, because addObserver is called on it without a check.
        this.channel.addObserver(this);
        this.actionFactory = actionType;
        // The handler receives this view as both its view and its callback, which is how
        // onActionStarted and onFinished get back here.
        this.clickHandler = new ProgramActionHandler(this, this.channel, this.channelState, channel.getName());
        this.clickHandler.setCallbackAndAction(this, actionType);
        setOnClickListener(this.clickHandler);
        refresh(channel);
        // Clears any spinner still showing from an action on the previous binding.
        showSpinner(false);
        return this;
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops this view from the Video's observer list once it leaves the window. Only bind adds
        // it back.
        if (this.channel != null) {
            this.channel.deleteObserver(this);
        }
    }


    private void actionUp() {
        if (this.clickHandler != null) {
            this.clickHandler.release();
            this.clickHandler = null;
            setOnClickListener(null);
        }
    }


    @Override
    public void onFinished(Object tag, String state) {
    }

    protected void createViews() {
        channel.setSelected(!channel.isSelected());
        setVisibility(View.VISIBLE);
        refresh(channel);
    }

    /**
     * Both subclasses shown override this method, so the calls in bind, createViews and update
     * reach their own version.
     */
    protected void refresh(Video channel) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            refresh(channel);
        } else {
            post(() -> refresh(channel));
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        // A Video is matched by name and a ProgramInfo by program id. Both cases redraw using the
        // bound channel, not the object that sent the notice.
        if (observable instanceof Video) {
            if (((Video) observable).getName().equals(channel.getName())) {
                refresh(this.channel);
            }
        }
        if (observable instanceof ProgramInfo) {
            if (((ProgramInfo) observable).getProgramId().equals(channelState.getProgramId())) {
                refresh(this.channel);
            }
        }
    }


    @Override
    public void onResult(Task task, boolean success) {

    }

}
