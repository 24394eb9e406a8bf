/*
 * Shows the user's name, avatar and gamification level on an account screen, and lets the user
 * rename themselves or change the avatar. onCreateView loads AuthData, binds the views and shows
 * the avatar; when a logo path is stored, it first checks storage permission. It also reopens a
 * dialog that the saved state marks as open, and starts a nick fetch, plus a profile fetch when
 * the cached profile has no level. Task results come back through onResult, which switches to the
 * UI thread to update the name or the level bar. Avatar changes go from camera or gallery through
 * SignInHelper and onActivityResult to onImageResult, which stores the new path and reloads the
 * avatar.
 */
package com.solvodor.duview.uirevamp.tabfragments.mystuff;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.gamification.GamificationProfile;
import com.solvodor.duview.gamification.GamificationTasks;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.ui.common.social.SocialShareManager;
import com.solvodor.duview.ui.media.picker.SignInCallback;
import com.solvodor.duview.ui.media.picker.SignInHelper;
import com.solvodor.duview.ui.media.picker.SignInResult;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.tabfragments.mystuff.roundedstuff.CircleProgressBar;
import com.solvodor.duview.user.profile.NickNameTask;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.LogOffDialogView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;

/**
 * Presents the user's details
 */
public class MyStuffFragment extends MyStuffTabFragment implements View.OnClickListener, ResultListener, SignInCallback {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * it is static, so every instance uses the same value.
     */
    private static int permissionRequestCode = 1230;
    /**
     * Loaded in onCreateView and set to null in onDestroyView, so callbacks that run later must
     * check it for null before use.
     */
    private AuthData userData;
    private TextView userNameText;
    private ImageView avatarImage;
    private Dialog dialog;
    /**
     * Helper for the current camera or gallery pick; when it is null at result time,
     * onActivityResult rebuilds it with the returned request code.
     */
    private SignInHelper imagePicker;
    /**
     * Path returned by the helper's start(); createImagePicker hands it to a rebuilt helper.
     */
    private String imagePath;
    /**
     * True while the change-image dialog is meant to be open; onSaveInstanceState saves both flags
     * and onCreateView reads them back to reopen the matching dialog.
     */
    private boolean restoreImageDialogOpen = false;
    private boolean restoreNameDialogOpen = false;

    /**
     * Circular bar whose min and max are the current level's point bounds and whose progress is
     * the user's score.
     */
    private CircleProgressBar progressBar;
    private TextView userScoreText, userStatusText;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //saved state is used to reconstruct the open dialog when the view is recreated
        outState.putBoolean("RESTORE_DIALOG_IMG", restoreImageDialogOpen);
        // These keys must match the ones read back in onCreateView.
        outState.putBoolean("RESTORE_DIALOG", restoreNameDialogOpen);
    }

    //******************************************************************************************************************************************************
    //On Create View
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        if (loggingEnabled) DebugLog.logDebugValue("MyStuffFragment", this, "onCreateView");
        final View  rootView =  inflateContent(R.layout.user_data_fragment, container, inflater);
        // Must be loaded before onUiPrepared, which reads getAnonymous to pick the toolbar title.
        userData = AuthData.loadCurrent();

        onUiPrepared();

        final ViewHelper aQuery = getContentHolder();
        userNameText = (TextView) aQuery.findView(R.id.user_name);
        avatarImage = (ImageView) aQuery.findView(R.id.custom_du_icon);
        userScoreText =  (TextView) aQuery.findView(R.id.user_score);
        userStatusText =  (TextView) aQuery.findView(R.id.user_status);
        // The bar starts at zero and stays there until a profile that has a level reaches
        // showLevelProgress.
        initProgressBar(aQuery);

        // One listener serves every id; ids with no case in onClick, such as delete_button, only
        // reach super.onClick.
        aQuery.setOnClickListeners(MyStuffFragment.this, R.id.log_out_in, R.id.delete_button, R.id.choose_picture_button, R.id.take_picture_button, R.id.user_name, R.id.change_user_image, R.id.user_score, R.id.user_status);

        final String userLogoPath  = userData.getLogoUrl();
        userNameText.setText(userData.getDisplayName());

        // A stored logo is a local file and needs storage access. If access is missing,
        // hasStoragePermissions also raises the request, and the avatar is then loaded from
        // onRequestPermissionsResult. With no logo, loadAvatar shows the Facebook picture or the
        // default drawable, and no permission is needed.
        if (!userLogoPath.isEmpty()) {
            DebugLog.logDebug("MyStuffFragment",  "::onCreateView we have logo. Will check for permissions");
            if (hasStoragePermissions()) {
                DebugLog.logDebug("MyStuffFragment", "::onCreateView permissions already granted. Displaying logo" );
                loadAvatar();
            } else {
                DebugLog.logDebug("MyStuffFragment", "::onCreateView permissions not granted. Will not display logo. Will request the permissions first" );
            }
        } else {
            DebugLog.logDebug("MyStuffFragment",  "::onCreateView no logo");
            loadAvatar();
        }


        final MainActivity mainActivity = (MainActivity) getActivity();
        // Dialogs are reopened only when saved state exists and the activity's lifecycle helper
        // does not report that it is restoring.
        if (savedInstanceState != null && !mainActivity.getLifecycleHelper().isRestoring()) {
            restoreImageDialogOpen = savedInstanceState.getBoolean("RESTORE_DIALOG_IMG", false);
            if (restoreImageDialogOpen) {
                showChangeImageDialog();
            }

            // Read separately from the image flag, so the name dialog is reopened on its own saved
            // value.
            restoreNameDialogOpen = savedInstanceState.getBoolean("RESTORE_DIALOG", false);
            if (restoreNameDialogOpen) {
                showChangeNameDialog();
            }
        }


        //use the cached level details (score, level name) if present, otherwise fetch them
        new NickNameTask(this).fetchNick();
        // A cached profile with no level counts as not fetched yet. The fetched result arrives in
        // onResult.
        final GamificationProfile gamificationProfile = (GamificationProfile) MvpObject2.getOrCreateCached("GamificationProfile").getValue();
        if (gamificationProfile == null || gamificationProfile.getLevel() == null) {
            new GamificationTasks(this).fetchProfile();
        } else {
           showLevelProgress(gamificationProfile);
        }

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // The parent's click handling runs first for every id.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.log_out_in:
                LogOffDialogView.newInstance(true, MainApp.getAppResources().getString(R.string.log_off_message),
                                    getState(), false).show(getActivity().getSupportFragmentManager(), "LogOffDialogView");
            break;

            case R.id.change_user_image:
                showChangeImageDialog();
            break;

            case R.id.user_name:
                // A rename is sent through NickNameTask, so the dialog is refused with a toast
                // when there is no network.
                if (!AppUtils.isNetworkAvailable()) {
                    showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));
                } else {
                    showChangeNameDialog();
                }
                break;

            case R.id.user_score:
            case R.id.user_status:
                showLevelDetails();
                break;

            default: break;
        }
    }

    private void showLevelDetails() {
        // Opens the achievements screen through the activity's fragment navigation.
        final MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.addFragment(UserLevelDetailsFragment.newInstance(), "UserLevelDetailsFragment", true);
    }

    @Override
    public void onDestroyView() {

        final MainActivity mainActivity = (MainActivity) getActivity();
        // Dismisses a dialog that is still showing so it does not outlive the view. The restore
        // flags are left untouched, so a state saved earlier still reopens it.
        if (dialog != null && mainActivity != null) {
            dialog.dismiss();
            dialog = null;
        }

        super.onDestroyView();
        // Cleared after super; onResult checks it before refreshing the name.
        userData = null;
    }

    @Override
    public void onPause() {
        getNavigator().hideKeyboard();
        super.onPause();
    }

    //******************************************************************************************************************************************************
    //UI CONFIGURE
    @Override
    public void onUiPrepared() {
        // The activity is null when the fragment is detached; in that case, or while paused, the
        // navigator and toolbar are left unchanged.
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null && !mainActivity.getLifecycleHelper().isPaused()) {
            getNavigator().setTimerEnabled(true);
            getNavigator().setNightModeValue(0);
            getNavigator().clearBackStack();

            // Anonymous users see the sign-in title; signed-in users see the account title.
            String toolbarMessage = (userData.getAnonymous()) ? MyStuffFragment2.AUTH_TITLE : MyStuffFragment2.MY_ACCOUNT_TITLE;
            getNavigator().showMessage(toolbarMessage);

            mainActivity.setOffline(false);
        }
    }

    //******************************************************************************************************************************************************
    //User Settings
    private void loadAvatar(){

        final String userLogoPath  = userData.getLogoUrl();
        final Boolean facebookEnabled = SocialShareManager.INSTANCE.isLoggedIn();

       // Order of preference: a stored logo file, then the Facebook picture if that account is
       // logged in and its image is enabled, then the default drawable. For anonymous users
       // nothing is loaded, so the ImageView keeps what the layout gives it.
       if (!userData.getAnonymous()) {
           //LOAD ALWAYS THE IMAGE FROM FOLDER, IF IT EXISTS
           if (!userLogoPath.isEmpty()) {
               // A local logo wins, so the Facebook image flag is switched off to keep the two
               // sources apart.
               userData.setFbImageEnabled(false);
               // The path goes through Uri.parse and back to a string; for a plain file path this
               // yields the same path.
               final File file = new File(String.valueOf(Uri.parse(new File(userLogoPath).toString())));
               // Glide loads the image asynchronously and crops it to a circle before setting it
               // on the view.
               com.bumptech.glide.Glide.with(this).load(file).apply(com.bumptech.glide.request.RequestOptions.bitmapTransform(new CircleCrop())).into(avatarImage);
           } else if (facebookEnabled && userData.getFbImageEnabled()) {
               //NO IMAGE FOUND IN FOLDER BUT FACEBOOK ENABLED - GET THE FB IMAGE
               userData.setImageEnabled(false);
               // The picture URL is built from the logged-in Facebook user id and asks for a 300
               // by 300 image.
               final String facebookPhotoUrl = "https://graph.facebook.com/v2.2/" + SocialShareManager.INSTANCE.getUserId() + "/picture?type=normal&width=300&height=300";
               com.bumptech.glide.Glide.with(this).load(facebookPhotoUrl).apply(com.bumptech.glide.request.RequestOptions.bitmapTransform(new CircleCrop())).into(avatarImage);
           } else {
               //LOAD THE DEFAULT ONE
               com.bumptech.glide.Glide.with(this).load(Integer.valueOf(R.drawable.avatar)).into(avatarImage);
           }
       }
    }

    private void launchCamera() {
        // Code 291 is the camera and 294 the gallery; onActivityResult accepts only these two. If
        // start() throws, the trace is printed and imagePath keeps its previous value.
        imagePicker = new SignInHelper(this, 291, "duView", true);
        imagePicker.setCallback(this);
        try {
            imagePath = imagePicker.start();
        } catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void launchGallery() {
        // Same as launchCamera, but with the gallery request code 294.
        imagePicker = new SignInHelper(this, 294, "duView", true);
        imagePicker.setCallback(this);
        try {
            imagePath = imagePicker.start();
        } catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onImageResult(final SignInResult result) {

       ((Activity) getNavigator()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    try {
                        final String imagePath = result.getImagePath();
                        final File prevAvatar = new File(userData.getLogoUrl());
                        // The previous avatar file is deleted before the new path replaces it.
                        prevAvatar.delete();
                        userData.setLogoUrl(imagePath);
                        // With image enabled and Facebook off, loadAvatar takes the local-file
                        // branch for the new path.
                        userData.setImageEnabled(true);
                        userData.setFbImageEnabled(false);
                        loadAvatar();
                        // The original and temporary files are removed; only the file at the
                        // result's image path is kept.
                        deleteImageFiles(result);
                    } catch(Exception e){
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results for the two picker codes are handled; cancelled results and
        // other codes go no further than super.
        if(resultCode == Activity.RESULT_OK && (requestCode == 291 || requestCode == 294)) {
            if (imagePicker == null) {
                // The field is null when the fragment was recreated after the picker was launched,
                // so a helper is rebuilt for the same request code.
                createImagePicker(requestCode);
            }
            imagePicker.handleResult(requestCode, data);
        }
    }

    private void createImagePicker(final int requestCode) {
        imagePicker = new SignInHelper(this, requestCode, "duView", true);
        imagePicker.setCallback(this);
        // The rebuilt helper is given the path that start() returned earlier.
        imagePicker.setImagePath(imagePath);
    }

    private void deleteImageFiles(final SignInResult result) {
        new File(result.getOriginalPath()).delete();
        new File(result.getTempPath()).delete();
    }

    @Override
    public void onMessage(String s) {
        // intentionally does nothing
    }

    //******************************************************************************************************************************************************
    //Permissions
    private boolean hasStoragePermissions() {

        // Both read and write access must be granted. If either is missing, both are requested and
        // false is returned at once. The caller does not wait; the outcome arrives later in
        // onRequestPermissionsResult.
        boolean hasPermission = true;
        int permissionCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionCheck2 = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck !=  PackageManager.PERMISSION_GRANTED  || permissionCheck2 !=  PackageManager.PERMISSION_GRANTED) {
            DebugLog.logDebug("MyStuffFragment",  "::onCreate permissions not allowed. Cannot init DRM");
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            hasPermission = false;
        }
        return hasPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        super. onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            // Decided by the first entry, which is READ_EXTERNAL_STORAGE in the request order. An
            // empty result array takes the default-avatar branch.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadAvatar();
            } else {
                // Loads the default drawable directly, without loadAvatar's anonymous check.
                com.bumptech.glide.Glide.with(this).load(Integer.valueOf(R.drawable.avatar)).into(avatarImage);
            }
        }
    }

    private void showChangeNameDialog() {
        // Set before the dialog is built, so a state save while it is open reopens it.
        restoreNameDialogOpen = true;
        dialog = new ChangeUserNameDialog(getContext(), new ChangeUserNameDialog.UserNameListener() {
            @Override
            void onSubmit(final Editable username) {
                // A null Editable leaves the flag set and the input mode unchanged. Empty text
                // closes the flow without saving.
                if (username != null) {
                    final String editedUserName = username.toString();
                    if (!editedUserName.isEmpty()) {
                        saveUserName(editedUserName);
                    }
                    restoreNameDialogOpen = false;
                    resetSoftInputMode();
                }
            }

            @Override
            void onCancel() {
                restoreNameDialogOpen = false;
                resetSoftInputMode();
            }

            @Override
            void onReset() {
                // Reset falls back to the auth user name. A null or empty value skips the save but
                // still clears the flag.
                String displayName = userData.getAuthUser();
                if (displayName != null && !displayName.isEmpty()) {
                    saveUserName(displayName);
                }
                restoreNameDialogOpen = false;
                resetSoftInputMode();
            }
        });
        dialog.show();
        // The key listener is added after show. Releasing back clears the flag and the field, and
        // returning false lets the dialog's default back handling still run.
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                restoreNameDialogOpen = false;
                dialog = null;
            }
            return false;
        });
    }

    private void showChangeImageDialog() {
        restoreImageDialogOpen = true;
        // Captured once when the dialog opens and used by both picture actions; it may be null.
        final MainActivity mainActivity = (MainActivity) getActivity();
        dialog = new ChangeImageDialogView(getContext(), new ChangeImageDialogView.ImageActionListener() {
            @Override
            void onTakePicture() {
                // Without permission, a request is raised and the action is not retried after it
                // is granted, so the user has to pick again. The flag is cleared in both cases.
                if (hasStoragePermissions()) {
                    if (mainActivity != null) {
                        // The player is released before the camera or gallery takes over the
                        // screen.
                        mainActivity.getLifecycleHelper().releasePlayer();
                    }
                    launchCamera();
                }
                restoreImageDialogOpen = false;
            }

            @Override
            void onChoosePicture() {
                if (hasStoragePermissions()) {
                    if (mainActivity != null) {
                        mainActivity.getLifecycleHelper().releasePlayer();
                    }
                    launchGallery();
                }
                restoreImageDialogOpen = false;
            }

            @Override
            void onDeletePicture() {
               // Deletes the file, then clears the path and both image flags, so loadAvatar falls
               // back to the default drawable for signed-in users.
               final File prevAvatar = new File(userData.getLogoUrl());
                prevAvatar.delete();
                userData.setLogoUrl("");
                userData.setImageEnabled(false);
                userData.setFbImageEnabled(false);
                loadAvatar();
                restoreImageDialogOpen = false;

            }

        });
        dialog.show();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    restoreImageDialogOpen = false;
                    dialog = null;
                }
                return false;
            }
        });
        // Covers a cancel by any route, so the flag does not stay set when the dialog closes
        // without an action.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                restoreImageDialogOpen = false;
                dialog = null;
            }
        });
    }

    private void resetSoftInputMode() {
        // Dialog callbacks can fire after the fragment is detached, when getActivity returns null.
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    private void initProgressBar(final ViewHelper aQuery) {
        progressBar = (CircleProgressBar)  aQuery.findView(R.id.custom_progressBar);
        // Stroke width comes from a dimension resource, in pixels.
        progressBar.setStrokeWidth( MainApp.getAppResources().getDimension(R.dimen.progress_stroke));
        progressBar.setProgress(0f);
    }

    @Override
    public void onResult(final Task task, final boolean success) {
        // A result that arrives after the fragment is detached is dropped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (task instanceof GamificationTasks) {
                    if (!task.hasError()) {

                        // Reads the profile that the fetch stored in the cache under the same key.
                        final MvpObject2 mvpObjectLevelProfile = MvpObject2.getOrCreateCached("GamificationProfile");
                        if (mvpObjectLevelProfile != null) {
                            final GamificationProfile gamificationProfile = (GamificationProfile) mvpObjectLevelProfile.getValue();
                            if (gamificationProfile != null && gamificationProfile.getLevel() != null) {
                                showLevelProgress(gamificationProfile);
                            } else {
                                // A successful fetch that left no level in the cache starts
                                // another fetch.
                                new GamificationTasks(this).fetchProfile();
                            }
                        }
                    }
                } else if (task instanceof NickNameTask) {
                    // The name is read again from userData, which is null once the view has been
                    // destroyed.
                    if (userData != null) {
                        userNameText.setText(userData.getDisplayName());
                    }
                }
            });
       }
    }

    private void showLevelProgress(final GamificationProfile gamificationProfile){

        // Example: level number 3 with min 100, max 250 and score 180 shows "Level: 3" and
        // animates the bar to 180 within the 100 to 250 range.
        if (gamificationProfile != null && gamificationProfile.getLevel() != null) {

            StringBuilder scoreText = new StringBuilder("Level: ").append(String.valueOf(gamificationProfile.getLevel().getNumber()));
            userScoreText.setText(scoreText);
            String userLevelStatus = "";
            // A null status shows as an empty string.
            if (gamificationProfile.getLevel().getStatus() != null) {
                userLevelStatus = userLevelStatus + gamificationProfile.getLevel().getStatus();
            }
            userStatusText.setText(userLevelStatus);
            progressBar.setMin(gamificationProfile.getLevel().getMinPoints());
            progressBar.setMax(gamificationProfile.getLevel().getMaxPoints());
            progressBar.setProgressWithAnimation(gamificationProfile.getScore());
        }
    }

    /**
     * The outcome comes back through onResult's NickNameTask branch, which refreshes the shown
     * name.
     */
    private void saveUserName(final String username) {
       final NickNameTask nikNameTask = new NickNameTask(this);
       nikNameTask.setNick(username);
    }

}
