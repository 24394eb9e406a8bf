package com.obmelia.drmagent.v2.internal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger;

import java.io.File;
import java.util.Arrays;

/**
 * Gathers and stores the device parameters used for device individualization
 */
public final class DeviceIndividualization {

    private static final String LOGTAG = "DeviceIndividualization";
    private static final String PREFS_NAME = "DeviceIndividualizationInfo";
    private static final String LAST_DEVICE_INDIVIDUALIZATION_LEVEL_KEY = "LAST_DEVICE_INDIVIDUALIZATION_LEVEL_KEY";
    private static final String USE_TELEPHONY_MANAGER_KEY = "USE_TELEPHONY_MANAGER_KEY";
    private static final String USE_ANDROID_ID_KEY = "USE_ANDROID_ID_KEY";
    private static final String TELEPHONY_MANAGER_VALUE = "TELEPHONY_MANAGER_VALUE";
    private static final String USE_LEGACY_ID_GENERATOR = "USE_LEGACY_ID_GENERATOR";

    /**
     * Level used when no level has been stored yet
     */
    public static int LEGACY_LEVEL = 0;

    /**
     * Level used when the device has not been individualized before
     */
    public static int DEFAULT_LEVEL = 3;

    /**
     * Returns the Android ID if it is in use, otherwise the telephony value.
     *
     * @param state The state host object
     * @return The string identifier
     */
    public static String getIdentifier(IdentifierState state) {
        // Returns only one of the two values; which one is filled depends on the path
        // retrieveState took, so the other may be null.
        return state.useAndroidId ? state.androidId : state.telephonyValue;
    }

    /**
     * Retrieve the device information required for individualization
     *
     * @param context                 The context under which to perform the information gathering
     * @param drmDirectory            The DRM directory used to detect a previous individualization
     * @param firstRetrievalBackupAll if true the Android ID is used by default instead of the
     *                                telephony identifier
     * @return The IdentifierState structure containing the useful information
     */
    public static IdentifierState retrieveState(Context context, String drmDirectory, boolean firstRetrievalBackupAll) {
        String telephonyId = null;
        Preconditions.checkArgument(context != null);
        DRMAgentLogger.i(LOGTAG, "Retrieving device parameters from context: " + context);
        DRMAgentLogger.d(LOGTAG, "  Force Use Device Identifier: " + (firstRetrievalBackupAll ? "yes" : "no"));
        IdentifierState state = new IdentifierState();

        // True when a readable playready.hds already exists in drmDirectory, meaning the device
        // was individualized before.
        boolean dataTampered = isIndividualized(drmDirectory);

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // A missing preference reads as LEGACY_LEVEL (0). Without existing DRM files it is raised
        // to DEFAULT_LEVEL (3) below, so only devices with earlier DRM files keep the legacy
        // scheme.
        int level = prefs.getInt(LAST_DEVICE_INDIVIDUALIZATION_LEVEL_KEY, LEGACY_LEVEL);
        // No stored level and no previous individualization: use the default level
        if (level == LEGACY_LEVEL && !dataTampered) {
            level = DEFAULT_LEVEL;
        }

        state.level = level;
        // Only the legacy level consults the stored flags; any other level always uses the Android
        // ID.
        if (level == LEGACY_LEVEL) {
            // These defaults apply only when nothing has been saved yet: firstRetrievalBackupAll
            // true selects the Android ID, false selects telephony.
            boolean useTelephony = prefs.getBoolean(USE_TELEPHONY_MANAGER_KEY, !firstRetrievalBackupAll);
            boolean useAndroidId = prefs.getBoolean(USE_ANDROID_ID_KEY, firstRetrievalBackupAll);
            state.useTelephony = useTelephony;
            state.useAndroidId = useAndroidId;
            if (useTelephony) {
                // A saved telephony value is reused, so the identifier stays the same across runs
                // without querying the TelephonyManager again.
                telephonyId = prefs.getString(TELEPHONY_MANAGER_VALUE, null);
                if (telephonyId == null) {
                    try {
                        telephonyId = getTelephonyId(context);
                        // No telephony identifier available, fall back to the Android ID
                        if (telephonyId == null) {
                            useAndroidId = true;
                            state.useTelephony = false;
                        }
                    } catch (Exception e) {
                        // With existing DRM files a failure is swallowed without switching to the
                        // Android ID, so the stored flags are kept and telephonyId stays null.
                        if (!dataTampered) {
                            DRMAgentLogger.e(LOGTAG, "Error while retrieving telephony information: " + e.getMessage(), e);
                            useAndroidId = true;
                            state.useTelephony = false;
                        }
                    }
                }
            }

            // Uses the local flag, which the fallbacks above may have set to true even when the
            // stored flag was false.
            if (useAndroidId) {
                state.useAndroidId = true;
                state.androidId = getAndroidId(context);
            } else {
                state.telephonyValue = telephonyId;
            }

            // A missing preference defaults to true. In the non-legacy branch below this field
            // keeps its default of false.
            state.useLegacyGenerator = prefs.getBoolean(USE_LEGACY_ID_GENERATOR, true);
        } else {
            // useTelephony stays false on this path, so saveState records an Android-ID-only
            // state.
            state.useAndroidId = true;
            state.androidId = getAndroidId(context);
        }

        return state;
    }

    /**
     * Retrieve the information for android device ID
     */
    private static String getAndroidId(Context context) {
        final String deviceId =
                Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
        // There is no further fallback after the Android ID, so a null value ends retrieval with
        // CONFIGURATION_REQUIRED_DATA_NOT_AVAILABLE.
        if (deviceId == null) {
            DRMAgentLogger.e(LOGTAG, "No device id returned while querying system parameters");
            throw new DRMAgentException("No device id returned while querying system settings",
                    DRMError.CONFIGURATION_REQUIRED_DATA_NOT_AVAILABLE);
        }
        return deviceId;
    }

    /**
     * Retrieve the information for telephony device ID
     */
    private static String getTelephonyId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Thrown before the try block, so it is not wrapped; retrieveState catches it through its
        // generic Exception handler.
        if (tm == null) {
            throw new DRMAgentException("Cannot retrieve Telephony Manager",
                    DRMError.CONFIGURATION_REQUIRED_DATA_NOT_AVAILABLE);
        }

        try {

            // Phone type and SIM state are only logged; neither changes the value returned.
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                DRMAgentLogger.d(LOGTAG, "Device is not a phone (%d), will most likely not use device identifier", tm.getPhoneType());
            } else {
                int simState = tm.getSimState();
                DRMAgentLogger.d(LOGTAG, "Evaluating simstate %d", simState);
                switch (simState) {
                    case TelephonyManager.SIM_STATE_READY:
                        // SIM is good to go
                        DRMAgentLogger.d(LOGTAG, "Simstate indicates sim is ready");
                        break;
                    default:
                        // SIM card not ready
                        DRMAgentLogger.d(LOGTAG, "Simstate indicates sim is not ready, may lead to inconsistent device identifier");
                        break;
                }
            }

            // The device identifier can be null
            String deviceId = tm.getDeviceId();
            if (deviceId != null) {
                DRMAgentLogger.d(LOGTAG, "Device identifier retrieved from telephony manager");
            } else {
                DRMAgentLogger.w(LOGTAG,
                        "No device id returned while querying telephony manager");
                deviceId = null;
            }
            return deviceId;
        } catch (DRMAgentException DRMex) {
            // Rethrown as is so that it is not wrapped again by the generic handler below.
            throw DRMex;
        } catch (Exception ex) {
            DRMAgentLogger.e(LOGTAG,
                    "Failed to get the device ID or subscriber ID: "
                            + ex.getMessage());
            throw new DRMAgentException("Failed to get the device ID or subscriber ID: "
                    + ex.getMessage(),
                    DRMError.CONFIGURATION_REQUIRED_DATA_NOT_AVAILABLE, ex);
        }
    }

    /**
     * Save the device information for the specified context
     *
     * @param context The context matching the information originally retrieved
     * @param state   The state information obtained previously
     */
    public static void saveState(Context context, IdentifierState state) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // Written even when false, so a later retrieveState reads the stored choice instead of the
        // firstRetrievalBackupAll defaults.
        edit.putBoolean(USE_TELEPHONY_MANAGER_KEY, state.useTelephony);
        // A telephony value is only written when it is in use; an earlier stored value is not
        // removed otherwise.
        if (state.useTelephony && state.telephonyValue != null) {
            edit.putString(TELEPHONY_MANAGER_VALUE, state.telephonyValue);
        }
        edit.putBoolean(USE_ANDROID_ID_KEY, state.useAndroidId);
        edit.putBoolean(USE_LEGACY_ID_GENERATOR, state.useLegacyGenerator);
        // Once a level is stored, retrieveState no longer upgrades it to DEFAULT_LEVEL; only a
        // stored LEGACY_LEVEL goes back through the legacy branch.
        edit.putInt(LAST_DEVICE_INDIVIDUALIZATION_LEVEL_KEY, state.level);
        // commit() writes synchronously to storage
        edit.commit();
    }

    /**
     * Checks whether DRM files from a previous individualization exist.
     *
     * @param directory the DRM directory where to look out for DRM files
     * @return true if device has already been individualized
     */
    private static boolean isIndividualized(final String directory) {

        boolean hasBeenIndividualized = false;
        // directory must be non-null, because new File(null) throws NullPointerException.
        final File drmDir = new File(directory);

        // Only whether the file exists and can be read counts; its content is never checked.
        String drmFiles[] = {"playready.hds"};
        for (String drmFileName : Arrays.asList(drmFiles)) {
            File drmFile = new File(drmDir, drmFileName);

            DRMAgentLogger.d(LOGTAG, "Evaluating %s to determine device individualization status", drmFile);
            if (drmFile.exists() && drmFile.canRead()) {
                DRMAgentLogger.d(LOGTAG, "File %s was found, device individualization has been previously performed", drmFile);
                hasBeenIndividualized = true;
            }
        }

        return hasBeenIndividualized;
    }

    /**
     * Simple state bundle for return all processed state that defines the device identifier in itself
     */
    public static final class IdentifierState {
        /**
         * Starts at LEGACY_LEVEL; retrieveState always overwrites it.
         */
        public int level = LEGACY_LEVEL;
        public boolean useLegacyGenerator;
        public boolean useTelephony;
        public String telephonyValue;
        public boolean useAndroidId;
        public String androidId;
    }
}
