/*
 * Reminder icon for one program. It is shown only when the program has information, and its status
 * or an existing stored reminder allows a reminder. The reminder lookup goes through a
 * ReminderStore shared in the object cache, which is created the first time it is needed. A
 * successful action flips the ProgramInfo's active flag and redraws. Error results leave the state
 * unchanged, and every result is passed on to the listener.
 */
package com.solvodor.duview.uirevamp.uicomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.solvodor.duview.R;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.ui.watchnow.ProgramActionHandler;
import com.solvodor.duview.ui.watchnow.reminders.ReminderStore;

import java.lang.ref.WeakReference;
import java.util.Observable;

public class ReminderIconView extends BaseIconView {
    public ReminderIconView(Context context) {
        super(context);
    }

    public ReminderIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReminderIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public boolean isInEditMode() {
        return true;
    }

    @Override
    public void onFinished(Object tag, String state) {
        // On "error" or "error_token" the server did not take the change, so the state stays.
        if (!state.startsWith("error")) {
            createViews();
        }
        // The spinner is always hidden, whether the result was a success or an error.
        showSpinner(false);
        ProgramActionHandler.ActionCallback listener = actionListener.get();
        if (listener != null) {
            listener.onFinished(iconTag != null ? iconTag : tag, state);
        }
    }
    @Override
    public void onActionStarted() {
        showSpinner(true);
    }

    @Override
    protected void createViews() {
        // Unlike the base class, this toggles the program's active flag, not the Video's selected
        // flag.
        channelState.setActive(!channelState.isActive());
        setVisibility(View.VISIBLE);
        refresh(this.channel);
    }

    @Override
    protected void refresh(Video video) {
        boolean reminderSet;
        boolean canSetReminder;

        // If the program has no information, the icon is hidden and no reminder lookup is made.
        if (!channelState.hasInformation()) {
            setVisibility(View.GONE);
        } else {
            MvpObject2 remindersMvpObject = MvpObject2.getCached("MvpRemindersObject");
            // The shared store is created and cached on first use, so every reminder icon reads
            // from the same ReminderStore.
            if (remindersMvpObject == null) {
                remindersMvpObject = new MvpObject2();
                remindersMvpObject.setValue(new ReminderStore());
                MvpObject2.putCached("MvpRemindersObject", remindersMvpObject);
            }

            WeakReference<ReminderStore> weakStore = new WeakReference<>((ReminderStore) remindersMvpObject.getValue());

            int status = channelState.computeStatus(false);
            if (status > 0) {
                ReminderStore store = weakStore.get();
                // This view is passed as the ResultListener for the lookup. A non-null result
                // means a reminder already exists, so the icon offers to cancel it.
                if (store != null && store.fetchOrRequest(channelState.getProgramId(), this) != null) {
                    canSetReminder = true;
                    reminderSet = true;
                } else {
                    // With no reminder stored, only status 1 allows a new one to be set. For
                    // example, status 2 with no reminder gives canSetReminder = false, and the
                    // icon is hidden.
                    canSetReminder = status == 1;
                    reminderSet = false;
                }
            } else {
                reminderSet = false;
                canSetReminder = false;
            }

            String text = reminderSet ? getContext().getResources().getString(R.string.reminder_text_cancel) :
                    getContext().getResources().getString(R.string.reminder_text_set);
            // Text and images are only changed when the icon will be visible. A hidden icon keeps
            // whatever it showed before.
            if (canSetReminder) {
                setText(text);
                setmSelectedImgSrc(reminderSet ? R.drawable.m_reminder_on : R.drawable.m_set_reminder);
                setSelectedImgSrc(reminderSet ? R.drawable.b_reminder_on : R.drawable.b_set_reminder);
            }
            setVisibility(canSetReminder ? View.VISIBLE : View.GONE);
        }


    }



    @Override
    public void update(Observable observable, Object o) {

    }
}
