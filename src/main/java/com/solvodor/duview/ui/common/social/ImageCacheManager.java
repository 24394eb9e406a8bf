/*
 * Wraps the Twitter SDK in one app-wide instance. setupLoginButton keeps the settings row's login
 * button and gives it a callback; on success, storeUser saves the user's name and token and
 * notifies the registered observers. The hosting activity must pass its results to
 * onActivityResult so the button can finish a login. logout and clear overwrite the stored user
 * the same way. saveImage and shareImage open the tweet composer; saveImage first fetches the
 * image and adds it to the device's pictures.
 */
package com.solvodor.duview.ui.common.social;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.solvodor.duview.R;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.CachedImage;
import com.solvodor.duview.task.ImageCacheTask;
import com.solvodor.duview.utils.DebugLog;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.util.Observable;
import java.util.Observer;

/**
 * Enum singleton for the Twitter login and share, the counterpart of SocialShareManager. The
 * signed-in user's name and token are kept in AuthData; observers hear of every login change.
 */
public enum ImageCacheManager {

    INSTANCE;

    private static final String TAG = ImageCacheManager.class.getSimpleName();

    /**
     * Observable notifies only after setChanged, so changed sets the flag before each
     * notifyObservers; the subclass is needed because setChanged is protected.
     */
    private static class LoginState extends Observable {
        void changed() {
            setChanged();
            notifyObservers();
        }
    }

    private final LoginState loginState = new LoginState();
    /**
     * Held only so onActivityResult has a target; release sets it back to null.
     */
    private TwitterLoginButton loginButton;

    public void initialize(Application app) {
        Twitter.initialize(app);
    }

    public void setupLoginButton(TwitterLoginButton button, final Context context) {
        this.loginButton = button;
        button.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                storeUser(result.data.getUserName(), result.data.getAuthToken().token);
            }

            @Override
            public void failure(TwitterException exception) {
                DebugLog.logError(TAG, "::login failed " + exception.getMessage());
                // Uses the context given with the button, so that context must still be usable
                // when the login fails.
                Toast.makeText(context, R.string.twitter_login_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void registerObserver(Observer observer) {
        loginState.addObserver(observer);
    }

    public void unregisterObserver(Observer observer) {
        loginState.deleteObserver(observer);
    }

    public boolean isLoggedIn() {
        // Reads the SDK's active session, not the name and token kept in AuthData.
        return TwitterCore.getInstance().getSessionManager().getActiveSession() != null;
    }

    /**
     * Ends the session and forgets the stored user, then tells the observers.
     */
    public void logout() {
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
        // Writes an empty name and token rather than removing them; this call is also what
        // notifies the observers of the logout.
        storeUser("", "");
    }

    /**
     * Drops the login button of the settings row that is going away.
     */
    public void release() {
        loginButton = null;
    }

    /**
     * On the app's log-off: the Twitter user goes too.
     */
    public void clear() {
        logout();
        release();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (loginButton != null) {
            // With no kept button, as after release, the result is dropped and a pending login
            // never reaches the callback.
            loginButton.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Saves the image at the url to the device's pictures, then opens the tweet composer with it.
     * An empty url saves nothing.
     */
    public void saveImage(final Activity activity, String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        // A failed fetch or a missing bitmap is only logged; nothing is shown to the user.
        new ImageCacheTask((task, timedOut) -> {
            CachedImage image = (CachedImage) task.getResult();
            if (task.hasError() || image == null || image.getBitmap() == null) {
                DebugLog.logError(TAG, "::saveImage no image for " + url);
                return;
            }
            Bitmap bitmap = image.getBitmap();
            try {
                // insertImage returns the new picture's content address, or null when it could not
                // be stored; the url becomes the picture's description.
                String saved = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap,
                        activity.getString(R.string.app_name), url);
                if (saved != null) {
                    new TweetComposer.Builder(activity).image(Uri.parse(saved)).show();
                }
            } catch (Exception e) {
                DebugLog.logError(TAG, "::saveImage " + e.getMessage());
            }
        }, url, 0L).execute();
    }

    /**
     * Opens the tweet composer with the message.
     */
    public void shareImage(Context context, String message) {
        new TweetComposer.Builder(context).text(message).show();
    }

    private void storeUser(String userName, String token) {
        // Saved before the observers are told, so an observer that reloads AuthData sees the new
        // values.
        AuthData authData = AuthData.loadCurrent();
        authData.setTwitterUserName(userName);
        authData.setTwitterUserToken(token);
        authData.saveToPreferences();
        loginState.changed();
    }
}
