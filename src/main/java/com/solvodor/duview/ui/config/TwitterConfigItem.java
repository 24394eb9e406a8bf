/*
 * Drives a settings row for a Twitter account through the shared ImageCacheManager. bindHolder
 * sets up the login button through the manager, shows the connect status and registers this item
 * as an observer. It unregisters once the button leaves the window, and each update from the
 * manager refreshes the status text. Clicking the row body logs in through the button when logged
 * out, or offers a logout dialog when logged in.
 */
package com.solvodor.duview.ui.config;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.social.ImageCacheManager;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.AppUtils;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.util.Observable;
import java.util.Observer;

public class TwitterConfigItem implements ConfigItem, Observer
	{
	private static final String TAG = TwitterConfigItem.class.getSimpleName();
	private Context		context;
	private TwitterLoginButton loginButton;
	private TextView	statusText;

	public TwitterConfigItem(MainActivity activity)
		{
		this.context = activity;
		}

	@Override
	public int getLayoutId()
		{
		return R.layout.config_twiter;
		}

	@Override
	public void bindHolder(MvpViewHolder holder)
		{
		this.loginButton = (TwitterLoginButton) holder.getView(R.id.login_button);

		ImageCacheManager.INSTANCE.setupLoginButton(loginButton, this.context);

		this.statusText = (TextView) holder.getView(R.id.twitterConnectText);
		updateStatus();

		// This item keeps observing until the login button detaches from the window, when the
		// listener below removes both itself and this observer.
		ImageCacheManager.INSTANCE.registerObserver(this);
		loginButton.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
			{
				@Override
				public void onViewDetachedFromWindow(View v)
					{
					v.removeOnAttachStateChangeListener(this);
					ImageCacheManager.INSTANCE.unregisterObserver(TwitterConfigItem.this);
					}

				@Override
				public void onViewAttachedToWindow(View v)
					{
					}

			});
		}

	@Override
	public boolean onItemTouch(MvpViewHolder holder, int viewId, MotionEvent event)
		{
		return false;
		}

	@Override
	public boolean onItemClick(MvpViewHolder holder, int viewId)
		{
		// Stays false when there is no network and when the logout dialog is shown. Only starting
		// a login reports the click as handled.
		Boolean result = false;
		if (viewId == R.id.twitter_config_body)
			{
			if (AppUtils.isNetworkAvailable() == false)
				{
				Toast.makeText(context, MainApp.getAppResources().getString(R.string.internet_no_connection), Toast.LENGTH_SHORT).show();
				}
			else
				{
				if (ImageCacheManager.INSTANCE.isLoggedIn() == true)
					{
					showLogoutDialog();
					}
				else
					{
					// Sound effects are turned off so the programmatic click on the button plays
					// no click sound.
					loginButton.setSoundEffectsEnabled(false);
					loginButton.performClick();
					// Sets the cleaned-up flag on a freshly loaded AuthData as soon as login
					// starts, without waiting for its result.
					AuthData.loadCurrent().setCleanedUp(true);
					result = true;
					}
				}
			}
		return result;
		}

	@Override
	public void setChecked(boolean value)
		{
		}

	@Override
	public boolean isChecked()
		{
		return false;
		}

	@Override
	public void save()
		{
		}

	@Override
	public void release()
		{
		ImageCacheManager.INSTANCE.release();
		loginButton = null;
		statusText = null;
		}
	
	public void updateStatus()
		{
		// loginButton is null before bindHolder and after release, so observer updates in those
		// periods leave the text alone. statusText is assigned alongside it in bindHolder.
		if (loginButton != null)
			{
			if (ImageCacheManager.INSTANCE.isLoggedIn() == true)
				{
				statusText.setText(MainApp.getAppResources().getString(R.string.tweetDisconnectText));
				}
			else
				statusText.setText(MainApp.getAppResources().getString(R.string.tweetConnectText));
			}
		}
	
	private void showLogoutDialog()
		{
		AuthData prefs = AuthData.loadCurrent();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Logged in as: " + prefs.getTwitterUserName()).setCancelable(true)
				.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
							{
							com.crashlytics.android.Crashlytics.log("About: deactivate accounts");
							ImageCacheManager.INSTANCE.logout();
							// The status is redrawn directly after logout rather than waiting for
							// an observer update.
							updateStatus();
							}
					}).setNegativeButton(android.R.string.cancel, null);
		AlertDialog alert = builder.create();
		alert.show();
		}

	@Override
	public void update(Observable observable, Object data)
		{
		updateStatus();
		}

	}
