/*
 * Lets the user choose a parental level from 0 to 21, either with a seek bar or with four
 * age-group icons, and save it to the server after entering a PIN. onCreateView starts both
 * savedLevel and currentLevel at ParentalControl's server level. Every change, whether from the
 * bar, an icon or a fresh server fetch, goes through updateParentalLevel, which redraws the icons
 * and labels and records currentLevel. Pressing save sends the PIN with currentLevel only when it
 * differs from savedLevel. onResult then tells a level fetch, a PIN check and a level change apart
 * and reacts to the status code; only a 200 answer to the change moves savedLevel forward.
 */
package com.solvodor.duview.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.model.SessionManager;
import com.solvodor.duview.model.TypedValue2;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.CellListener;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.ui.watchnow.WatchNowFragment;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ErrorDialogFragment;
import com.solvodor.duview.utils.ParentalPinDialog;

public class ChangeParentalLevelFragment extends WatchNowFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, TextView.OnEditorActionListener, ResultListener, CellListener {
    private TextView descriptionView;
    private ImageView adultsImage;
    private ImageView teensImage;
    private ImageView kidsImage;
    private ImageView preschoolImage;
    private TextView infoView;
    private SeekBar levelSeekBar;
    private EditText pinField;
    private Button saveButton;
    private LinearLayout pinContainer;
    private boolean ready;
    private Task pendingTask;
    /**
     * Level last confirmed by the server. Save is refused while currentLevel equals it, and
     * onResult(String, Bundle) redraws the screen back to it.
     */
    private int savedLevel;
    /**
     * Level now on screen and the one sent on save. Only updateParentalLevel writes it, and only
     * for inputs of 21 or less.
     */
    private int currentLevel;

    public ChangeParentalLevelFragment() {
        this.ready = true;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        if (loggingEnabled) {
            DebugLog.logDebugValue("ChangeParentalLevelFragment", this, "onCreateView");
        }
        View view = this.inflateContent(R.layout.change_parental_level, viewGroup, layoutInflater);
        // Runs before the views are looked up. It only touches the navigator and activity, and
        // does nothing while the activity is missing or paused.
        this.onUiPrepared();
        ViewHelper viewHelper = this.getContentHolder();
        this.descriptionView = (TextView) viewHelper.findView(R.id.item_parental_description);
        this.infoView = (TextView) viewHelper.findView(R.id.item_parental_info);
        this.preschoolImage = (ImageView) viewHelper.findView(R.id.item_preschool_image);
        this.preschoolImage.setOnClickListener(this);
        this.kidsImage = (ImageView) viewHelper.findView(R.id.item_kids_image);
        this.kidsImage.setOnClickListener(this);
        this.teensImage = (ImageView) viewHelper.findView(R.id.item_teens_image);
        this.teensImage.setOnClickListener(this);
        this.adultsImage = (ImageView) viewHelper.findView(R.id.item_adults_image);
        this.adultsImage.setOnClickListener(this);
        this.pinField = (EditText) viewHelper.findView(R.id.parental_pin);
        this.pinField.setOnEditorActionListener(this);
        // Raw input type 3 is InputType.TYPE_CLASS_PHONE, which brings up a digit keypad for the
        // PIN.
        this.pinField.setRawInputType(3);
        this.pinContainer = (LinearLayout) viewHelper.findView(R.id.parental_pin_container);
        this.levelSeekBar = (SeekBar) viewHelper.findView(R.id.item_parental_seek_bar);
        // Progress therefore runs from 0 to 21, and 21 is the top band in updateParentalLevel.
        this.levelSeekBar.setMax(21);
        // SeekBar.setProgress clamps to the max. A server level of 25 puts the bar at 21, but
        // updateParentalLevel(25) takes its refetch branch.
        final int serverLevel = ParentalControl.getInstance().getServerLevel();
        this.savedLevel = serverLevel;
        this.currentLevel = serverLevel;
        this.levelSeekBar.setProgress(serverLevel);
        this.updateParentalLevel(serverLevel);
        // The listener is attached only after the first setProgress, so setup does not trigger
        // onProgressChanged; the first redraw is the explicit call above.
        this.levelSeekBar.setOnSeekBarChangeListener(this);
        this.saveButton = (Button) viewHelper.findView(R.id.save_button);
        viewHelper.setOnClickListeners(this, new int[]{R.id.save_button});
        return view;
    }

    /**
     * DrawableCompat.wrap lets the tint apply on older platforms too. SRC_IN keeps the icon's
     * shape and replaces its colour with the light colour, which is used for age groups the chosen
     * level still allows.
     */
    private Drawable loadLightTintIcon(final Context context, final int n) {
        final Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, n));
        DrawableCompat.setTint(drawable, ContextCompat.getColor(this.getContext(), R.color.primary_vs_lightGray));
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * Same as loadLightTintIcon but with the dark colour, used for the blocked groups' "off"
     * icons.
     */
    private Drawable loadDarkTintIcon(final Context context, final int n) {
        final Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, n));
        DrawableCompat.setTint(drawable, ContextCompat.getColor(this.getContext(), R.color.primaryDark_vs_primary));
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * Maps the level to a band: 0 to 9 is G, 10 to 12 PG, 13 to 16 PG-13, 17 to 20 R, and 21 NR.
     * Each band lights the groups it still allows. For example, n = 14 selects PG-13, darkens
     * preschool, kids and teens, lights adults, sets "Up to age 14" and stores 14. A negative n
     * matches no band, so the icons stay as they were and the info text is empty.
     */
    private void updateParentalLevel(int n) {
        if (loggingEnabled) {
            DebugLog.logDebugValue("ChangeParentalLevelFragment", this, "setParentalDescription");
        }
        String s = "";
        // A level above the seek bar's range is not shown and currentLevel keeps its old value.
        // Instead the level is fetched again; the answer comes back through onResult, which calls
        // this method with it, capped at 21.
        if (n > 21) {
            this.getNavigator().dismiss();
            ParentalControl.getInstance().fetchLevelWithCallback(this);
        } else {
            // The seek bar only notifies when its value changes. When this is called from
            // onProgressChanged the value is already set, so no second event fires; a call from an
            // icon click causes exactly one extra pass through here.
            this.levelSeekBar.setProgress(n);
            if (n >= 0 && n < 10) {
                s = MainApp.getAppResources().getString(R.string.level_short_G);
                this.preschoolImage.setImageDrawable(this.loadDarkTintIcon(this.getContext(), R.drawable.preschool_off));
                this.kidsImage.setImageDrawable(this.loadLightTintIcon(this.getContext(), R.drawable.kids_on));
                this.teensImage.setImageDrawable(this.loadLightTintIcon(this.getContext(), R.drawable.teens_on));
                this.adultsImage.setImageDrawable(this.loadLightTintIcon(this.getContext(), R.drawable.adult_on));
            } else if (n >= 10 && n < 13) {
                s = MainApp.getAppResources().getString(R.string.level_short_PG);
                this.preschoolImage.setImageDrawable(this.loadDarkTintIcon(this.getContext(), R.drawable.preschool_off));
                this.kidsImage.setImageDrawable(this.loadDarkTintIcon(this.getContext(), R.drawable.kids_off));
                this.teensImage.setImageDrawable(this.loadLightTintIcon(this.getContext(), R.drawable.teens_on));
                this.adultsImage.setImageDrawable(this.loadLightTintIcon(this.getContext(), R.drawable.adult_on));
            } else if (n >= 13 && n < 17) {
                s = MainApp.getAppResources().getString(R.string.level_short_PG_13);
                this.preschoolImage.setImageDrawable(this.loadDarkTintIcon(this.getContext(), R.drawable.preschool_off));
                this.kidsImage.setImageDrawable(this.loadDarkTintIcon(this.getContext(), R.drawable.kids_off));
                this.teensImage.setImageDrawable(this.loadDarkTintIcon(this.getContext(), R.drawable.teens_off));
                this.adultsImage.setImageDrawable(this.loadLightTintIcon(this.getContext(), R.drawable.adult_on));
            } else if (n >= 17 && n < 21) {
                s = MainApp.getAppResources().getString(R.string.level_short_R);
                this.preschoolImage.setImageDrawable(this.loadDarkTintIcon(this.getContext(), R.drawable.preschool_off));
                this.kidsImage.setImageDrawable(this.loadDarkTintIcon(this.getContext(), R.drawable.kids_off));
                this.teensImage.setImageDrawable(this.loadDarkTintIcon(this.getContext(), R.drawable.teens_off));
                this.adultsImage.setImageDrawable(this.loadLightTintIcon(this.getContext(), R.drawable.adult_on));
            } else if (n == 21) {
                s = MainApp.getAppResources().getString(R.string.level_short_NR);
                this.preschoolImage.setImageDrawable(this.loadDarkTintIcon(this.getContext(), R.drawable.preschool_off));
                this.kidsImage.setImageDrawable(this.loadDarkTintIcon(this.getContext(), R.drawable.kids_off));
                this.teensImage.setImageDrawable(this.loadDarkTintIcon(this.getContext(), R.drawable.teens_off));
                this.adultsImage.setImageDrawable(this.loadDarkTintIcon(this.getContext(), R.drawable.adult_off));
            }
            // Level 0 replaces the "Up to age" wording with its own text; the info label still
            // reads G.
            if (n == 0) {
                this.descriptionView.setText("Maximum restriction");
                this.infoView.setText(MainApp.getAppResources().getString(R.string.level_short_G));
            } else {
                this.descriptionView.setText("Up to age " + n);
                this.infoView.setText(s);
            }
            this.currentLevel = n;
        }
    }

    @Override
    public void onClick(final View view) {
        if (loggingEnabled) {
            DebugLog.logDebugValue("ChangeParentalLevelFragment", this, "onClick");
        }
        // Each icon sets a fixed level: adults 21, teens 17, kids 12. Preschool breaks out of the
        // switch to the reset below.
        switch (view.getId()) {
            case R.id.item_adults_image: {
                this.updateParentalLevel(21);
                // updateParentalLevel has already set this progress, so this call changes nothing
                // and fires no event.
                this.levelSeekBar.setProgress(21);
                return;
            }
            case R.id.item_kids_image: {
                this.updateParentalLevel(12);
                this.levelSeekBar.setProgress(12);
                return;
            }
            case R.id.item_preschool_image: {
                break;
            }
            case R.id.item_teens_image: {
                this.updateParentalLevel(17);
                this.levelSeekBar.setProgress(17);
                return;
            }
            case R.id.save_button: {
                // Checked before anything else, so without a network no PIN is sent and the field
                // is not cleared.
                if (!AppUtils.isNetworkAvailable()) {
                    this.showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));
                    return;
                }
                if (this.savedLevel != this.currentLevel) {
                    this.submitPin();
                    return;
                }
                this.showToast("Current level is already selected");
                return;
            }
            default: {
                return;
            }
        }
        // Preschool selection resets the level to 0
        this.updateParentalLevel(0);
        this.levelSeekBar.setProgress(0);
    }

    /**
     * Reads and sends the PIN before clearPin empties the field. An empty PIN gives a toast only
     * while the PIN container is shown, otherwise it is ignored silently. The field is cleared in
     * every case.
     */
    protected void submitPin() {
        hideKeyboard(this.getActivity());
        if (this.isPinEntered()) {
            // Passing this as listener routes the answer to onResult(Task, boolean).
            ParentalControl.getInstance().setServerParentalLevel(this.pinField.getText().toString(), this.currentLevel, this);
        } else if (this.pinContainer.isShown()) {
            this.showToast("Field is empty");
        }
        this.clearPin();
    }

    /**
     * The CellListener item callbacks are empty, the touch callbacks return false, and
     * itemViewType always gives 0.
     */
    @Override
    public void onItemClick(final CellAdapter cellAdapter, final View view, final MvpViewHolder mvpViewHolder) {
    }

    @Override
    public boolean onItemTouch(final CellAdapter cellAdapter, final View view, final MvpViewHolder mvpViewHolder, final MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onItemChanged(final CellAdapter cellAdapter, final MvpViewHolder mvpViewHolder, final int n) {
    }

    @Override
    public void onItemClickId(final CellAdapter cellAdapter, final View view, final MvpViewHolder mvpViewHolder, final int type) {
    }

    @Override
    public boolean onItemTouchId(final CellAdapter cellAdapter, final View view, final MvpViewHolder mvpViewHolder, final MotionEvent motionEvent, final int type) {
        return false;
    }

    @Override
    public int itemViewType(final CellAdapter cellAdapter, final int n) {
        return 0;
    }

    @Override
    public void onItemSelected(final CellAdapter cellAdapter, final int n) {
    }

    @Override
    public void onResult(final Task task, final boolean b) {
        if (loggingEnabled) {
            DebugLog.logDebugValue("ChangeParentalLevelFragment", this, "onReturnFromTask");
        }
        if (ParentalControl.getInstance().isLevelRequest(task)) {
            if (this.getActivity() != null) {
                // Capping at 21 keeps a server value such as 30 from taking updateParentalLevel's
                // refetch branch again, which would fetch once more. The activity check skips the
                // redraw when the fragment is detached.
                this.updateParentalLevel(Math.min(ParentalControl.getInstance().getServerLevel(), 21));
            }
            this.getNavigator().restart();
        } else {
            this.getNavigator().restart();
            this.clearPin();
            this.getNavigator().restart();
            this.handleError(task.getError());
            // For a PIN check the status code is read from the task's error value. A 200 closes
            // the PIN dialog and opens ChannelListFragment. A 400 or 403 shows the wrong-PIN toast
            // and clears the dialog's PIN. Any other code clears pendingTask.
            if (ParentalControl.getInstance().isPinRequest(task)) {
                final int statusCode = ((HttpResponse) task.getError()).getStatusCode();
                this.getNavigator().restart();
                if (statusCode == 200) {
                    if (this.getActivity() != null) {
                        final android.support.v4.app.DialogFragment pinDialog = (android.support.v4.app.DialogFragment) this.getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView");
                        if (pinDialog != null) {
                            pinDialog.dismiss();
                            // commitAllowingStateLoss lets the removal go through even after the
                            // activity has saved its state.
                            this.getActivity().getSupportFragmentManager().beginTransaction().remove(pinDialog).commitAllowingStateLoss();
                        }
                    }
                    this.getNavigator().startActivityAnimated(ChannelListFragment.class, "ChannelListFragment", new Bundle(), true);
                }
                if (statusCode != 400 && statusCode != 403) {
                    this.pendingTask = null;
                } else {
                    this.showToast(MainApp.getAppResources().getString(R.string.change_pins_settings_wrong));
                    ParentalPinDialog.getInstance().clearPin();
                }
            } else if (task.hasError()) {
                this.ready = false;
                final TypedValue2 response = task.getError();
                if (response instanceof HttpResponse) {
                    final HttpResponse httpResponse = (HttpResponse) response;
                    final int statusCode = httpResponse.getStatusCode();
                    this.getNavigator().restart();
                    if (httpResponse.isHandled()) {
                        return;
                    }
                    if (statusCode == 403) {
                        this.showMessage(MainApp.getAppResources().getString(R.string.failed_to_change_PIN));
                        return;
                    }
                    if (statusCode == 200) {
                        // Only here does savedLevel catch up with currentLevel, so pressing save
                        // again now gives the "already selected" toast.
                        this.savedLevel = this.currentLevel;
                        AppUtils.invalidateCache();
                        SessionManager.INSTANCE.startSession();
                        this.showMessage(MainApp.getAppResources().getString(R.string.change_pins_level_success));
                        // ParentalControl.recreate is posted on mainHandler to run 500 ms later
                        // rather than straight away.
                        this.mainHandler.postDelayed(ParentalControl::recreate, 500L);
                        return;
                    }
                    if (httpResponse.getStatusCode() == 0) {
                        this.showMessage(MainApp.getAppResources().getString(R.string.internet_no_connection));
                        return;
                    }
                }
                // response is declared as TypedValue2, so this test passes for any non-null error.
                // HTTP codes not matched above and non-HTTP errors therefore show the error's data
                // string.
                if (response instanceof TypedValue2) {
                    this.showMessage(task.getError().getDataString());
                }
            } else {
                // INVISIBLE hides the PIN container but keeps its space in the layout.
                this.pinContainer.setVisibility(View.INVISIBLE);
                this.saveButton.setVisibility(View.VISIBLE);
                this.showMessage("New parental level is set.");
            }
        }
    }

    /**
     * Shows s in a dialog with an empty title and one positive button. Nothing is shown when there
     * is no activity.
     */
    public void showMessage(final String s) {
        if (loggingEnabled) {
            DebugLog.logDebugValue("ChangeParentalLevelFragment", this, "showLoadingDialog");
        }
        final ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance();
        errorDialogFragment.setTexts("", s, MainApp.getAppResources().getString(R.string.pozitive_button_text_second), "");
        errorDialogFragment.setArgs(this.getTag(), new Bundle());
        if (this.getActivity() != null && this.getActivity().getSupportFragmentManager() != null) {
            errorDialogFragment.show(this.getActivity().getSupportFragmentManager(), "DialogView");
        }
    }

    @Override
    public void onResult(final String s, final Bundle bundle) {
        // Returns the display to the confirmed level. After a successful save savedLevel already
        // equals currentLevel, so the screen stays the same.
        this.updateParentalLevel(this.savedLevel);
        super.onResult(s, bundle);
    }

    @Override
    public void onDestroyView() {
        hideKeyboard(this.getActivity());
        super.onDestroyView();
    }

    /**
     * The activity must not be null. When nothing has focus, a new View is created so there is
     * still a view to pass a window token from.
     */
    public static void hideKeyboard(final Activity activity) {
        final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
        View currentFocus;
        if ((currentFocus = activity.getCurrentFocus()) == null) {
            currentFocus = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    }

    /**
     * Besides the check, a non-empty PIN dismisses the navigator, so submitPin does this before
     * sending.
     */
    private boolean isPinEntered() {
        boolean b = true;
        if ("".equals(this.pinField.getText().toString())) {
            b = false;
        } else {
            this.getNavigator().dismiss();
        }
        return b;
    }

    public void clearPin() {
        this.pinField.setText("");
    }

    @Override
    public boolean onEditorAction(final TextView textView, final int n, final KeyEvent keyEvent) {
        // Action 2 is EditorInfo.IME_ACTION_GO. Returning false leaves the editor's default
        // handling in place.
        if (n == 2) {
            if (loggingEnabled) {
                DebugLog.logDebugValue("ChangeParentalLevelFragment", this, "onEditorAction");
            }
            this.submitPin();
        }
        return false;
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
        if (loggingEnabled) {
            DebugLog.logDebugValue("ChangeParentalLevelFragment", this, "onProgressChanged");
        }
        // Fires for user drags and for setProgress calls alike, so every value change is redrawn.
        this.updateParentalLevel(n);
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onUiPrepared() {
        final MainActivity mainActivity = (MainActivity) this.getActivity();
        if (mainActivity != null) {
            if (!mainActivity.getLifecycleHelper().isPaused()) {
                this.setRetainInstance(true);
                this.getNavigator().setTimerEnabled(true);
                this.getNavigator().clearBackStack();
                this.getNavigator().setNightModeValue(0);
                this.getNavigator().setHidden(true);
                this.getNavigator().restart();
                this.getNavigator().showMessage(MainApp.getAppResources().getString(R.string.parental_level_title_submenu));
                mainActivity.setTvFilterVisible(true);
            }
        }
    }
}
