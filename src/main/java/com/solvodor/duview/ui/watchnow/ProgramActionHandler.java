/*
 * Performs a reminder or wishlist toggle when its button is clicked and reports the outcome to an
 * ActionCallback held weakly. onClick rejects anonymous users with an "error" result. Otherwise it
 * calls onActionStarted and starts the request, marking it pending so further clicks are ignored.
 * Task results handled in onResult and watchlist completions handled in onComplete each map to
 * "error", "error_token" or the errorMessage field. That value goes to onFinished along with the
 * constructor's tag, and the pending flag is then cleared.
 */
package com.solvodor.duview.ui.watchnow;

import android.net.Uri;
import android.view.View;

import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.OperationCallback;
import com.solvodor.duview.model.ProgramInfo;
import com.solvodor.duview.model.TypedValue2;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.model.WatchlistManager;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.ui.common.MvpCustomImgButton;
import com.solvodor.duview.ui.watchnow.reminders.ReminderTask;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Generic action handler
 */

public class ProgramActionHandler implements View.OnClickListener, ResultListener, OperationCallback {

    ProgramInfo schedule;
    Video program;
    WeakReference<MvpCustomImgButton> buttonRef;
    /**
     * Set when a request starts and cleared in onResult and onComplete; while it is set, onClick
     * returns at once.
     */
    private boolean requestPending = false;
    private Object tag;

    ActionType action;

    private WeakReference<ActionCallback> callback;
    /**
     * Action can be FAV, WISH or REMINDER
     */
    public enum ActionType {
        Fav, Wish, Reminder
    }

    public ProgramActionHandler(MvpCustomImgButton buttonRef, Video program, ProgramInfo schedule, Object tag) {
        this.buttonRef = new WeakReference<MvpCustomImgButton>(buttonRef);
        this.program = program;
        this.schedule = schedule;
        this.tag = tag;
    }

    public void setCallbackAndAction(ActionCallback callback, ActionType action) {
        this.callback = new WeakReference<ActionCallback>(callback);
        this.action = action;
    }

    /**
     * After release, onResult still clears the pending flag but sends no result, because program
     * is null.
     */
    public void release()
    {
        buttonRef.clear();
        program = null;
        schedule = null;
    }

    @Override
    public void onClick(View v) {
        if(requestPending) return;

        // setCallbackAndAction must have run before any click, since callback is read on both
        // branches.
        if(!AuthData.loadCurrent().getAnonymous()) {
            ActionCallback callbackref = callback.get();
            if (callbackref != null) {
                callbackref.onActionStarted();
            }
            // Fav matches no case, so it only triggers onActionStarted and leaves nothing pending.
            switch (action) {
                case Reminder:
                    // With no schedule nothing is sent and the pending flag stays clear, though
                    // onActionStarted has already fired.
                    if (schedule != null) {
                        Date date = new Date();
                        date.setTime(schedule.getCurrentStart());
                        // Formats the start milliseconds as year-month-day and 24-hour time in the
                        // default time zone; Locale.UK fixes the digits and symbols.
                        String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(date);
                        final ReminderTask reminderTask = new ReminderTask(this);
                        requestPending = true;
                        reminderTask.toggleReminder(schedule.getProgramId(), Uri.decode(program.getContentId()), schedule.getTitle(), dateStr);
                    }
                    break;
                case Wish:
                    requestPending = true;
                    toggleWishlist();
                    break;
                default:
                    break;
            }
        } else {
            notifyError();
        }
    }
    private void notifyError(){
        ActionCallback callbackref = callback.get();
        if (callbackref != null) {
            callbackref.onFinished(tag, "error"); // pass error argument
        }
    }
    private void notifyTokenError(){
        ActionCallback callbackref = callback.get();
        if (callbackref != null) {
            callbackref.onFinished(tag, "error_token"); // pass error argument
        }
    }
    @Override
    public void onResult(Task task, boolean canceled) {
        if(program != null) {
            if (task.isSuccessful()) {
                if (!(task.getResult() instanceof HttpResponse)) {
                    // A result that is not an HttpResponse counts as a token error only if it is a
                    // TypedValue2 whose data string is "403".
                    if (task.getResult() instanceof TypedValue2 && ((TypedValue2) task.getResult()).getDataString().equals("403")) {
                        notifyTokenError();
                    } else {
                        // Done (a reminder set or unset): the button hears of it with no error.
                        notifyFailure();
                    }
                } else if (task.getResult() instanceof HttpResponse) {
                    HttpResponse httpResponse = (HttpResponse) task.getResult();
                    // Example: a 401 with an AuthenticationException type or an "Invalid token"
                    // message gives "error_token". A 401 with any other cause, or a 404, falls
                    // through to the next branch and gives "error". A 200 gives the errorMessage
                    // field.
                    if (httpResponse.getStatusCode() == 401 && (httpResponse.getErrorType().contains("AuthenticationException") || httpResponse.getErrorMessage().contains("Invalid token"))) {
                        notifyTokenError();
                    } else if (httpResponse.getStatusCode() >= 400) {
                        notifyError();
                    } else {
                        notifyFailure();
                    }
                }
            } else {
                // A failed task is reported through notifyFailure, the same way as a completed
                // one, rather than through notifyError.
                notifyFailure();
            }
        }
        requestPending = false;
    }

    /**
     * Sends the errorMessage field, which nothing in this class reassigns, so receivers see
     * neither "error" nor "error_token".
     */
    private void notifyFailure() {
        ActionCallback callbackref = callback.get();
        if (callbackref != null) {
            callbackref.onFinished(tag, errorMessage); // pass error argument
        }
    }

    private String errorMessage = "";

    private void toggleWishlist() {
        // Adds or removes the program depending on its current watchlist state, passing this
        // handler as the callback for the change.
        if(WatchlistManager.INSTANCE.isFavorite(program)) {
            WatchlistManager.INSTANCE.removeItem(program.getContentId(), this);
        }
        else {
            WatchlistManager.INSTANCE.addItem(program.getContentId(), this);
        }
    }

    public interface ActionCallback {
        void onFinished(Object tag, String errorMessage);
        void onActionStarted();
    }

    @Override
    public void onComplete(Task task, String message, boolean canceled) {
        // A successful watchlist change reports through notifyFailure; a failed one reports
        // "error".
        if(task.isSuccessful()){
            notifyFailure();
        }else {
            notifyError();
        }
        requestPending = false;
    }
}
