/*
 * Drives a settings row for connecting a Facebook account. The constructor loads the current
 * AuthData and registers a listener with the shared SocialShareManager. bindHolder caches the
 * row's views, draws the profile state and wires the login button to the manager's callback
 * manager. Clicking the row body triggers that button, and status changes come back through the
 * listener, which redraws the row and switches which profile image flag is stored. save and
 * release both unregister the listener, and release also drops the context and view references.
 */
package com.solvodor.duview.ui.config;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.social.SocialShareManager;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.squareup.picasso.Picasso;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.Collections;

public class FacebookConfigItem implements ConfigItem
	{
	private static final String TAG = FacebookConfigItem.class.getSimpleName();

	private Context		context;
	private TextView	connectText;
	private ImageView 	profileImage;
	private FrameLayout	bodyView;
	private LoginButton loginButton;
	
	/**
	 * Loaded once in the constructor, so the listener writes image flags into this instance rather
	 * than a freshly loaded one.
	 */
	private AuthData	prefs;

	public FacebookConfigItem(MainActivity activity)
		{
		this.prefs = AuthData.loadCurrent();
		this.context = activity;
		SocialShareManager.INSTANCE.addListener(sessionListener);
		}

	@Override
	public int getLayoutId()
		{
		return R.layout.config_facebook;
		}

	@Override
	public void bindHolder(MvpViewHolder holder)
		{
		this.loginButton = (LoginButton) holder.getView(R.id.login_button);
		
		this.profileImage = (ImageView) holder.getView(R.id.profile_picture);
		this.connectText = (TextView) holder.getView(R.id.fbConnectText);
		this.bodyView = (FrameLayout) holder.getView(R.id.body_view);
		
		// Runs after profileImage is assigned above, since updateProfileView does nothing while
		// that field is null.
		updateProfileView();

		this.loginButton.setPublishPermissions(Collections.singletonList("publish_actions"));

		this.loginButton.registerCallback(SocialShareManager.INSTANCE.getCallbackManager(), new FacebookCallback<LoginResult>()
			{
				@Override
				public void onSuccess(LoginResult loginResult)
					{
					// Passes the token to the shared manager, whose isLoggedIn and getUserId
					// values are what updateProfileView reads.
					SocialShareManager.INSTANCE.handleAccessToken(loginResult.getAccessToken());
					}

				@Override
				public void onCancel()
					{
					}

				@Override
				public void onError(FacebookException exception)
					{
					DebugLog.logDebug(TAG, "Error on login");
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
		if (viewId == R.id.facebook_config_body)
			{
			// Without a network this shows a toast and reports the click as unhandled instead of
			// starting login.
			if (AppUtils.isNetworkAvailable() == false)
				{
				Toast.makeText(context, MainApp.getAppResources().getString(R.string.internet_no_connection), Toast.LENGTH_SHORT).show();
				return false;
				}
			// Sets the reload flag on a freshly loaded AuthData before the login flow starts.
			AuthData.loadCurrent().setReloadPending(true);
			loginButton.performClick();
			return true;
			}
		return false;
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
		SocialShareManager.INSTANCE.removeListener(sessionListener);
		}

	@Override
	public void release()
		{

		SocialShareManager.INSTANCE.removeListener(sessionListener);
		this.context = null;
		this.loginButton = null;
		this.connectText = null;
		this.bodyView = null;
		this.profileImage = null;
		}

	private SocialShareManager.ShareListener sessionListener = new SocialShareManager.ShareListener()
		{
		@Override
		public void onStatusChanged(Boolean loginState, Boolean pendingState)
			{
			updateProfileView();
			// A logged-in state turns on the Facebook picture flag and turns off the generic image
			// flag, and a logged-out state reverses both.
			if (loginState)
				{
				prefs.setFbImageEnabled(true);
				prefs.setImageEnabled(false);
				}
			else
				{
				prefs.setFbImageEnabled(false);
				prefs.setImageEnabled(true);
				}
			}

		@Override
		public void onLoggedOut()
			{
			updateProfileView();
			}
		};

	private void updateProfileView()
		{
		// profileImage is null before bindHolder and after release, so a status change in either
		// period leaves the views untouched.
		if (profileImage != null)
			{
			if (SocialShareManager.INSTANCE.isLoggedIn())
				{
				// Requests the user's 300 by 300 profile picture by the manager's user id, and the
				// blank portrait shows until it loads.
				String url = "https://graph.facebook.com/v2.2/" + SocialShareManager.INSTANCE.getUserId() + "/picture?type=normal&width=300&height=300";
				Picasso.with(context).load(url).placeholder(R.drawable.com_facebook_profile_picture_blank_portrait).into(profileImage);
				connectText.setText(MainApp.getAppResources().getString(R.string.fbDisconnectText));
				}
			else
				{
				Picasso.with(context).load(R.drawable.com_facebook_profile_picture_blank_portrait).into(profileImage);
				connectText.setText(MainApp.getAppResources().getString(R.string.fbConnectText));
				}
			}
		}

	}
