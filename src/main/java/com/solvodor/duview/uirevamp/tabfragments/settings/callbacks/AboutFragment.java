/*
 * Shows the about screen: the app version, device maker, model and OS release are formatted into
 * string resources, a text opens the CRM address in a browser, and the profile image counts taps.
 * When the view is created, the accelerometer is looked up, if the device has one. While this
 * fragment is the image's touch listener, it listens to that sensor between finger down and finger
 * up. Navigator chrome is set up before the texts are filled.
 */
package com.solvodor.duview.uirevamp.tabfragments.settings.callbacks;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.ui.common.MvpEasterEggImageView;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.ui.watchnow.WatchNowFragment;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.ThrottledClickListener;
import com.solvodor.duview.utils.DebugLog;

@SuppressWarnings("ALL")
public class AboutFragment extends WatchNowFragment implements SensorEventListener, View.OnClickListener, View.OnTouchListener {

    /**
     * Copied once from DebugLog when the class loads, so later changes to the global flag do not
     * reach this class.
     */
    public static boolean debug = DebugLog.debugLogging;
    /**
     * These are static, so every instance shares them. accelerometer stays null on devices without
     * one, and sensorManager is replaced on each view creation.
     */
    public static Sensor accelerometer;
    public static SensorManager sensorManager = null;
    MvpEasterEggImageView easterEggImage;

    @SuppressWarnings("Duplicates")
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        if (debug)
            DebugLog.logDebug("AboutFragment", this, "onCreateView");

        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            // success! we have a accelerometer
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        // Content is inflated through inflateContent so that getContentHolder can return a helper
        // wrapping it.
        View result = inflateContent(R.layout.fragment_about, container, inflater);
        ViewHelper vh = getContentHolder();
        // Clicks on both views pass through the throttled listener into onClick, and only crm_text
        // has a case there.
        vh.setOnClickListeners(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                AboutFragment.this.onClick(v);
            }
        }, R.id.dont_show_check, R.id.crm_text);
        onUiPrepared();

        // Set data
        String appVersion = "";
        // If the package lookup fails, the version placeholder is filled with an empty string.
        try {
            PackageInfo packageInfo;
            packageInfo = (getActivity().getPackageManager()).getPackageInfo(getActivity().getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        vh.setText2(R.id.app_ver, String.format(getResources().getString(R.string.app_ver), appVersion));
        vh.setText2(R.id.app_device, String.format(getResources().getString(R.string.app_device), android.os.Build.MANUFACTURER));
        vh.setText2(R.id.app_model, String.format(getResources().getString(R.string.app_model), android.os.Build.MODEL));
        vh.setText2(R.id.app_os, String.format(getResources().getString(R.string.app_os), Build.VERSION.RELEASE));
        easterEggImage = (MvpEasterEggImageView) vh.findView(R.id.user_image);
        // The image is kept in a field so that onPause can release it and onResume can clear it.
        easterEggImage.enableTapCounting();
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        easterEggImage.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        easterEggImage.clearImage();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.crm_text:
                //open url in browser
                Uri crmUrl = Uri.parse(AppConfig.getInstance().getCrmUrl());
                Intent openBrowser = new Intent(Intent.ACTION_VIEW, crmUrl);
                startActivity(openBrowser);
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent me) {
        if (v.getId() == R.id.user_image) {
            // ACTION_MASK strips the pointer index, so only the primary down and up actions match.
            // Any other action, or any other view, returns false.
            switch (me.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    sensorManager.registerListener(this, accelerometer, 6);
                    return true;
                case MotionEvent.ACTION_UP:
                    sensorManager.unregisterListener(this);
                    return true;
            }
        }
        return false;
    }

    //================================================================================================================================================
    // Sensor events
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    //================================================================================================================================================
    @Override
    public void onUiPrepared() {
        MainActivity ma = (MainActivity) getActivity();
        // Navigator setup is skipped once the lifecycle helper reports the activity destroyed. The
        // activity is cast without a null check, so the fragment must be attached.
        if (!ma.getLifecycleHelper().isDestroyed()) {
            getNavigator().setTimerEnabled(true);
            getNavigator().clearBackStack();
            getNavigator().setNightModeValue(0);
            getNavigator().setHidden(true);
            getNavigator().showMessage(MainApp.getAppResources().getString(R.string.about));
            // The TV filter is shown here, while the parental screen hides it.
            ma.setTvFilterVisible(true);
        }
    }
}
