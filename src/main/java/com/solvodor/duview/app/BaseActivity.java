/*
 * Serves as the base for the app's activities. Before setup it applies the user's fixed night or
 * day mode, or leaves a NightModeScheduler to be started on resume and stopped on pause when auto
 * night mode is on. It installs a CrashHandler carrying the crash count from the launching intent
 * and registers itself in a static list until onDestroy. A paused flag backs isActivityOn. A
 * private bundle is copied in from restored state and written back out on save. Static day labels,
 * loaded on each creation, back getDayName.
 */
package com.solvodor.duview.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.solvodor.duview.R;
import com.solvodor.duview.analytics.AnalyticsProfiler;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.ui.common.ResultCallback2;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ErrorDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {

	/**
	 * Both flags are copied once from DebugLog when the class loads, and every lifecycle log below
	 * checks debugLog.
	 */
	public static boolean debugLog = DebugLog.debugLogging;
	public static boolean traceLog = DebugLog.featureFlags;
	/**
	 * Each activity is added in onCreate and removed in onDestroy, so the list holds only
	 * activities that are not yet destroyed.
	 */
	public static List<BaseActivity> activeActivities = new ArrayList<BaseActivity>();
	protected final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean paused = false;
	/**
	 * All instances share this array, and it is refilled from R.array.epg_days in each onCreate,
	 * so the day lookups below need an activity to have been created first.
	 */
	private static String[] dayNames;
	/**
	 * getSavedState returns this same bundle, so entries callers put here are written into the
	 * outgoing state and restored on recreation.
	 */
	private Bundle savedState = new Bundle();
	private boolean stateSaved = false;

	/**
	 * NightModeScheduler calls this every minute. It rechecks the user's auto setting, so turning
	 * auto off stops changes even while the scheduler keeps running.
	 */
	public void setNightMode(boolean night) {
		if (AuthData.loadCurrent().getAutoNightMode())
			getDelegate().setLocalNightMode(night ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
	}


	NightModeScheduler scheduler;
	private boolean autoNightMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The scheduler is always built, but onResume starts it only when autoNightMode is true.
		// The mode is chosen before super.onCreate so the delegate has it when the activity sets
		// up.
		scheduler = new NightModeScheduler(this);
		autoNightMode = true;
		AuthData user = AuthData.loadCurrent();
		if (!user.getAutoNightMode()) {
			getDelegate().setLocalNightMode(user.getNightMode() ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
			autoNightMode = false;
		}


		super.onCreate(savedInstanceState);
		// The count is 0 on a normal launch. CrashHandler puts it in its restart intent, so an
		// intent carrying 2 makes the next crash count 3.
		int crashNo = 0;
		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(CrashHandler.crashCountKey)) {
			crashNo = getIntent().getExtras().getInt(CrashHandler.crashCountKey);
			DebugLog.logDebug("BaseActivity","number of crashes: " + crashNo);
		}
		// This replaces the process-wide default handler on every onCreate, so the most recently
		// created activity is the one used to relaunch after a crash.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this,crashNo));



		if (debugLog) {
			DebugLog.logDebugValue("BaseActivity", this, "onCreate");
		}

		activeActivities.add(this);
		if (savedInstanceState != null) {
			savedState = new Bundle();
			savedState.putAll(savedInstanceState);
		}
		dayNames = getResources().getStringArray(R.array.epg_days);
	}

	public Bundle getSavedState() {
		return savedState;
	}

	@Override
	protected void onRestart() {

		if (debugLog) {
			DebugLog.logDebugValue("BaseActivity", this, "onRestart");
		}


		super.onRestart();
	}

	@Override
	protected void onStart() {
		if (debugLog) {
			DebugLog.logDebugValue("BaseActivity", this, "onStart");
		}


		super.onStart();

		long now = System.currentTimeMillis();
		AuthData.loadCurrent().setSessionTimestamp(now);
		AnalyticsProfiler.PROFILER.startTracking(this);
	}

	@Override
	protected void onResume() {
		if (debugLog) {
			DebugLog.logDebugValue("BaseActivity", this, "onResume");
		}

		paused = false;

		super.onResume();

		// setActive(false) posts the refresh task at once, and the task then reposts itself every
		// minute.
		if (autoNightMode && scheduler!=null) {
			scheduler.setActive(false);


		}


	}

	@Override
	protected void onPause() {
		if (debugLog) {
			DebugLog.logDebugValue("BaseActivity", this, "onPause");
		}


		paused = true;

		super.onPause();
		// setActive(true) removes the pending refresh task, whatever autoNightMode is, so no
		// checks run while the activity is paused.
		if (scheduler != null)
		scheduler.setActive(true);
	}

	@Override
	protected void onStop() {
		if (debugLog) {
			DebugLog.logDebugValue("BaseActivity", this, "onStop");
		}


		super.onStop();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {

		if (debugLog) {
			DebugLog.logDebugValue("BaseActivity", this, "onPostCreate");
		}


		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onPostResume() {
		if (debugLog) {
			DebugLog.logDebugValue("BaseActivity", this, "onPostResume");
		}


		super.onPostResume();
	}

	@Override
	protected void onResumeFragments() {

		if (debugLog) {
			DebugLog.logDebugValue("BaseActivity", this, "onResumeFragments");
		}
		super.onResumeFragments();
	}

	@Override
	protected void onDestroy() {
		if (debugLog) {
			DebugLog.logDebugValue("BaseActivity", this, "onDestroy");
		}

		activeActivities.remove(this);
		super.onDestroy();
	}

	@Override
	public void onAttachedToWindow() {
		if (debugLog) {
			DebugLog.logDebugValue("BaseActivity", this, "onAttachedToWindow");
		}

		super.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow() {

		if (debugLog) {
			DebugLog.logDebugValue("BaseActivity", this, "onDetachedFromWindow");
		}

		super.onDetachedFromWindow();
	}

	@Override
	public void onAttachFragment(Fragment fragment) {

		if (debugLog) {
			DebugLog.logDebugValue("BaseActivity", this, "onAttachFragment");
		}
		super.onAttachFragment(fragment);
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (debugLog) {
			DebugLog.logDebugValue("BaseActivity", this, "onSaveInstanceState");
		}

		// Setting paused here makes isActivityOn report false from this point until the next
		// onResume.
		paused = true;
		stateSaved = true;
		if (savedState != null) {
			outState.putAll(savedState);
		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * Returns true only between onResume and the next onPause or onSaveInstanceState.
	 */
	public boolean isActivityOn() {
		if (debugLog) {
			DebugLog.logDebugValue("BaseActivity", this, "isActivityOn");
		}


		return !paused;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		switch (item.getItemId()) {
			// The action bar's up button behaves like the back key.
			case android.R.id.home: onBackPressed(); break;
			default: returnValue = super.onOptionsItemSelected(item); break;
		}
		return returnValue;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so any entries come from subclasses.
		return true;
	}


	/**
	 * Returns the label for the day of the given time: index 0 for today,
	 * 1 for the next day, otherwise the entry for the day of the week.
	 */
	public static String getDayName(long time) {
		Calendar checkDate = Calendar.getInstance();
		checkDate.setTimeInMillis(time);

		// Other days use DAY_OF_WEEK + 1, so Sunday (1) maps to index 2 and Saturday (7) to index
		// 8.
		int day = checkDate.get(Calendar.DAY_OF_WEEK) + 1;

		Calendar today = Calendar.getInstance();
		// Only the weekday is compared, not the date, so a time exactly seven days ahead also gets
		// index 0.
		if (checkDate.get(Calendar.DAY_OF_WEEK) == today.get(Calendar.DAY_OF_WEEK)) {
			day = 0;
		} else if (checkDate.get(Calendar.DAY_OF_WEEK) == today.get(Calendar.DAY_OF_WEEK) % 7 + 1) {
			day = 1;
		}
		return dayNames[day];
	}

	/**
	 * The index is used as is, so 0 and 1 give the today and next-day labels.
	 */
	public static String getDayNameAt(int day) {
		return dayNames[day];
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		View view = getCurrentFocus();
		if (view == null) {
			view = new View(this);
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public void showMessageDialog(String title, String message) {
		ErrorDialogFragment dialogView = ErrorDialogFragment.newInstance();
		// A single button is shown, because the negative text is empty.
		dialogView.setTexts(message, title, MainApp.getAppResources().getString(R.string.pozitive_button_text_second), "");
		dialogView.setArgs("BaseActivity", new Bundle());
		dialogView.show(getSupportFragmentManager(), "DialogView");
	}

	public void showConfirmDialog(String title, String message, String positive, String negative, ResultCallback2 callback) {
		ErrorDialogFragment dialogView = ErrorDialogFragment.newInstance();
		dialogView.setTexts(message, title, positive, negative);
		dialogView.setArgs("BaseActivity", new Bundle());
		dialogView.setResultCallback(callback);
		dialogView.show(getSupportFragmentManager(), "DialogView");
	}

	@Override
	public Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}
}
