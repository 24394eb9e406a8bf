/*
 * Runs root and tamper checks on the device and gathers them into a DeviceReport. The constructor
 * loads the native library and, unless the device model is exempt, tries to build a
 * SafetyNetManager, recording success in safetyNetReady; any failure there is only logged.
 * checkDevice decodes the native bitmask into flags, scans installed package names and APK paths
 * against marker lists while skipping known false positives, and finally asks SafetyNetManager for
 * a verdict. That verdict falls back to UNKNOWN when SafetyNet was never set up or the attestation
 * fails. getReport returns the native library's encoded report directly.
 */
package com.obmelia.dasland;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dasland API.
 *
 * Use checkDevice() to run the device checks, or getReport() to retrieve the encoded native report.
 */
public class Dasland {
    /**
     * Matched as substrings of the lowercased package name, so a short marker such as "supersu"
     * also hits longer names that merely contain it.
     */
    private static final String[] ROOT_APP_PACKAGES = {
            "com.noshufou.android.su",
            "superuser",
            "supersu",
            "hideroot",
            "hiderooting",
            "com.amphoras.hidemyroot",
            "otarootkeeper",
            "rootbackup",
            "com.zachspong.temprootremovejb",
            "com.ramdroid.appquarantine",
            "com.devadvance.rootcloak",
            "de.robv.android.xposed",
            "com.yellowes.su",
            "com.saurik.substrate",
            "com.topjohnwu.magisk",
            "rootedhide",
            "hideyourroot",
            "com.hexamob.howtoroot"
    };
    /**
     * Checked with endsWith before the root markers; "com.binhbv.supersudoku" contains "supersu"
     * and would otherwise be reported.
     */
    private static final String[] FALSE_POSITIVE_PACKAGES = {
            "com.binhbv.supersudoku",
            "com.tr1p1ea.supersurpriseegg.free"
    };
    /**
     * On these Build.MODEL values the constructor never creates the SafetyNet manager, so the
     * SafetyNet verdict stays UNKNOWN.
     */
    private static final List<String> EXEMPT_DEVICE_MODELS = Arrays.asList("SHIELD Android TV");
    //filter APKs of root apps
    private static final String[] ROOT_APK_PATH_MARKERS = {
            "superuser",
            "androidroot",
            "root.apk",
            "com.noshufou.android.su",
            "hidemyroot",
    };
    //these will be false positives when filtering APK paths and will be filtered out
    private static final String[] EXCLUDED_APK_PATHS = {
        "apnwidget_baseroot.apkroot.apk",
        "com.binhbv.supersudoku-1/base.apk",
        "com.tr1p1ea.supersurpriseegg.free-1/base.apk",
    };
    private Context context;
    /**
     * Set only after SafetyNetManager construction succeeds; runSafetyNetCheck skips attestation
     * while it is false.
     */
    private boolean safetyNetReady = false;
    private SafetyNetManager safetyNetManager;
    /**
     * Create a new Dasland checker instance.
     * <p>
     * Prepares the native library and, if the Google SafetyNet classes and Google Play Services
     * are available, the SafetyNet manager.
     *
     * @param context Android application context
     */
    public Dasland(Context context) throws RuntimeException {
        if (context == null) {
            throw new NullPointerException("Dasland: Context is null!");
        }
        NativeLoader.markLoaded();
        NativeLoader.loadNativeLibrary();
        this.context = context;

        if (!EXEMPT_DEVICE_MODELS.contains(Build.MODEL)) {
            try {
                // Any failure inside ends up in the catch (Exception) or catch (Error) below,
                // including the SafetyNetInitException rethrown from the inner catch. Each becomes
                // a MissingSafetyNetException, which the outer catch only logs, so the constructor
                // does not fail for SafetyNet problems.
                try {
                    // Probing the classes first turns an absent Play Services dependency into a
                    // catchable failure before SafetyNetManager is constructed.
                    Class.forName("com.google.android.gms.common.GoogleApiAvailability");
                    Class.forName("com.google.android.gms.safetynet.SafetyNet");

                    try {
                        safetyNetManager = new SafetyNetManager(this.context);
                        safetyNetReady = true;
                    } catch (SafetyNetManager.SafetyNetUnavailableException e) {
                        Log.w("Dasland", e.getMessage());
                        throw new SafetyNetInitException(e.getErrorCode());
                    }
                } catch (NoClassDefFoundError e) {
                    throw new MissingSafetyNetException();
                } catch (ClassNotFoundException e) {
                    throw new MissingSafetyNetException();
                } catch (Exception e) {
                    throw new MissingSafetyNetException();
                } catch (Error e) {
                    throw new MissingSafetyNetException();
                }
            } catch (MissingSafetyNetException e) {
                Log.e("Dasland", e.getMessage());
            }
        }
    }

    public final class SafetyNetInitException extends Exception {
        private int errorCode;

        SafetyNetInitException(int errorCode) {
            super("Google Safety Net initialization failed: " + errorCode);
            this.errorCode = errorCode;
        }
    }

    public final class MissingSafetyNetException extends Exception {
        MissingSafetyNetException() {
            super("Google Safety Net classes missing");
        }
    }

    private List<String> findRootApkPaths() {
        List<String> rootApkPaths = new ArrayList<>();
        List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo applicationInfo : packages) {
            // Matching uses the lowercased path, but the original publicSourceDir is what gets
            // reported.
            String fullApkPath = applicationInfo.publicSourceDir.toLowerCase();
            boolean foundFalsePositiveMarker = false;
            // An excluded suffix removes the app from marker matching entirely.
            for( String FP : EXCLUDED_APK_PATHS){
                  if(fullApkPath.endsWith(FP)){
                      foundFalsePositiveMarker = true;
                  }
            }
            if(foundFalsePositiveMarker){
                continue;
            }
            // There is no break after a match, so a path such as
            // .../com.noshufou.android.superuser-1/base.apk contains both "superuser" and
            // "com.noshufou.android.su" and is added twice.
            for (String rootApkMarker : ROOT_APK_PATH_MARKERS) {
                if (fullApkPath.contains(rootApkMarker)) {
                    rootApkPaths.add(applicationInfo.publicSourceDir);
                }
            }
        }
        return rootApkPaths;
    }

    private DeviceReport.Verdict runSafetyNetCheck() {
        // Stays UNKNOWN when SafetyNet is not ready or attestDevice throws; the catches also cover
        // Error, so a failing attestation never escapes checkDevice.
        DeviceReport.Verdict v = DeviceReport.Verdict.UNKNOWN;
        if (safetyNetReady) {
            try {
                  v = safetyNetManager.attestDevice();
            }  catch (Exception e) {
                Log.e("Dasland", String.valueOf(e.getMessage()));
            } catch (Error e) {
                Log.e("Dasland", String.valueOf(e.getMessage()));
            }
        }
        return v;
    }

    /**
     * Return report for this device.
     * <p>
     * Combines the native check bits, the installed root-related packages and APK paths
     * and the SafetyNet verdict. The encoded native report is available from getReport().
     *
     * @return device report
     */
    public final DeviceReport checkDevice() {
        // Each of the low six bits of the native result sets one flag. For example, rootBits = 5
        // (binary 101) sets bitFlag1 and bitFlag3; bits above 32 are ignored.
        int rootBits = nativeIsSecureDevice();

        DeviceReport rpt = new DeviceReport();
        if ((rootBits & 1) != 0) {
            rpt.bitFlag1 = true;
        }

        if ((rootBits & 2) != 0) {
            rpt.bitFlag2 = true;
        }

        if ((rootBits & 4) != 0) {
            rpt.bitFlag3 = true;
        }

        if ((rootBits & 8) != 0) {
            rpt.bitFlag4 = true;
        }

        if ((rootBits & 16) != 0) {
            rpt.bitFlag5 = true;
        }

        if ((rootBits & 32) != 0) {
            rpt.bitFlag6 = true;
        }

        //check for installed root-related package names
        List<String> rootPackages = new ArrayList<>();
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        for (PackageInfo packageInfo : packages) {
            String lowercasePkgName = packageInfo.packageName.toLowerCase();
            boolean foundFalsePositiveMarker = false;
            for( String FP : FALSE_POSITIVE_PACKAGES){
                if(lowercasePkgName.endsWith(FP)){
                    foundFalsePositiveMarker = true;
                }
            }
            if(foundFalsePositiveMarker){
                continue;
            }
            // As in the APK scan, there is no break, so a name containing two markers is added
            // once per marker.
            for (String rootPackage : ROOT_APP_PACKAGES) {
                if (lowercasePkgName.contains(rootPackage)) {
                    rootPackages.add(packageInfo.packageName);
                }
            }
        }
        rpt.rootPackages = rootPackages;
        rpt.rootApkPaths = findRootApkPaths();
        // Runs last and may block for the SafetyNet connection and response timeouts in
        // SafetyNetManager.
        rpt.attestVerdict = runSafetyNetCheck();

        return rpt;
    }

    /**
     * Returns the encoded report for this device produced by the native library.
     *
     * @return encoded device report
     */
    public final byte[] getReport() {
        // This is a separate native call from nativeIsSecureDevice, so getReport does not depend
        // on checkDevice having run.
        return nativeReport();
    }

    /**
     * Run and return encoded results of all tests inside native library.
     *
     * @return encoded report
     */
    private native byte[] nativeReport();

    /**
     * Check for root.
     *
     * @return bitmask of results
     */
    private native int nativeIsSecureDevice();

}
