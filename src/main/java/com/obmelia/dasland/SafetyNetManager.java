/*
 * Wraps a Google Play Services client to run one SafetyNet attestation and turn its outcome into a
 * DeviceReport.Verdict. The constructor checks Play Services availability and throws
 * SafetyNetUnavailableException carrying the status code, so an instance exists only when that
 * check returned 0. attestDevice connects, sends a fresh nonce and waits on a latch. Meanwhile the
 * result callback verifies the JWS with SafetyNetAttestResult and JwsVerifier and stores the
 * verdict in an AtomicReference; the client is disconnected afterwards. Failed connections,
 * unsuccessful statuses, parsing errors and timeouts all yield UNKNOWN.
 */
package com.obmelia.dasland;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;

import java.text.ParseException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Manages Google Play Services connection and SafetyNet attestation.
 */

final class SafetyNetManager {

    /**
     * Stored only after the availability check passes; attestDevice builds its client from it.
     */
    private Context context;

    /**
     * Constructor.
     *
     * @param context Application context
     * @throws SafetyNetUnavailableException if the Google Play Services API is not available.
     */

    SafetyNetManager(Context context) throws SafetyNetUnavailableException {
        final int playServicesStatus;
        try {
            // Any exception from the lookup is reported with the code -1 rather than propagated.
            playServicesStatus = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        } catch (Exception e) {
            Log.d("SafetyNetManager", "Google Play Services not available: " + e);
            throw new SafetyNetUnavailableException(-1);
        }
        // 0 means Google Play Services is available
        if (playServicesStatus != 0) {
            Log.d("SafetyNetManager", "Google Play Services not available: " + playServicesStatus);
            throw new SafetyNetUnavailableException(playServicesStatus);
        }
        this.context = context;
    }


    /**
     * Thrown when Google Play Services is not available.
     */
    final class SafetyNetUnavailableException extends Exception {
        /**
         * Dasland passes this on into SafetyNetInitException; -1 means the availability lookup
         * itself threw.
         */
        private final int errorCode;

        SafetyNetUnavailableException(int errorCode) {
            super("Google Play Services not available: " + errorCode);
            this.errorCode = errorCode;
        }

        final int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * Run a SafetyNet attestation request with Google and return the verdict as to whether the device fulfills the profile of a CTS compatible device.
     * The request is sent without retries, with a 30 second timeout for connecting and for the response.
     * @return SafetyNet attestation Verdict.  Returns Verdict.UNKNOWN if
     * the connection to Google Play Services fails or the response cannot be handled.
     * @throws Exception on unexpected errors
     */

    final DeviceReport.Verdict attestDevice() throws Exception {
        // Returned unchanged when the connection fails.
        DeviceReport.Verdict verdict = DeviceReport.Verdict.UNKNOWN;
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(SafetyNet.API)
                .build();
        Log.d("SafetyNetManager", "Will connect to Google Play Services API client");
        // Blocks the calling thread for up to 30 seconds; together with the latch wait below, one
        // call can take about 60 seconds.
        com.google.android.gms.common.ConnectionResult connectionResult =
                googleApiClient.blockingConnect(30L, TimeUnit.SECONDS);

        if (connectionResult.isSuccess()) {
            Log.d("SafetyNetManager", "Connected to Google Play Services API client");
            // The same bytes are handed to JwsVerifier in the callback, which compares them byte
            // by byte with the nonce in the signed payload. A response whose nonce differs
            // therefore yields INSECURE.
            final byte[] nonceBytes = SafetyNetAttestResult.getNonce();
            // The callback may run on another thread, so the verdict is handed over through an
            // AtomicReference that starts as UNKNOWN; the latch tells this thread when it has been
            // set.
            final AtomicReference<DeviceReport.Verdict> verdictRef = new AtomicReference<>(DeviceReport.Verdict.UNKNOWN);
            final CountDownLatch latch = new CountDownLatch(1);

            Log.d("SafetyNetManager", "Will request status from Google Play Services");
            PendingResult result = (PendingResult) SafetyNet.SafetyNetApi.attest(googleApiClient, nonceBytes);
            result.setResultCallback(
                    new ResultCallback() {
                        @Override
                        public final void onResult(Result apiResult) {
                            SafetyNetApi.AttestationResult safetyNetAttestResult = (SafetyNetApi.AttestationResult) apiResult;
                            if (safetyNetAttestResult.getStatus().isSuccess()) {
                                Log.d("SafetyNetManager", "Received successful status from Google Play Services");
                                try {
                                    final String jwsResult = safetyNetAttestResult.getJwsResult();
                                    SafetyNetAttestResult parsedAttestResult = new SafetyNetAttestResult();
                                    JwsVerifier jwsVerifier = new JwsVerifier();
                                    jwsVerifier.setRequestNonce(nonceBytes);
                                    // SECURE needs both checks, and the && skips verifyJws once
                                    // isDeviceCompatible is false. verifyJws returns true only
                                    // when the certificate chain and RS256 signature validate, the
                                    // nonce matches and ctsProfileMatch is true; a ParseException
                                    // instead leaves the reference at UNKNOWN.
                                    verdictRef.set((parsedAttestResult.isDeviceCompatible(jwsResult) && jwsVerifier.verifyJws(jwsResult)) ?
                                            DeviceReport.Verdict.SECURE : DeviceReport.Verdict.INSECURE);
                                } catch (ParseException pe) {
                                    Log.e("SafetyNetManager", "Malformed response from Google Play Services: " + pe);
                                } catch (Exception e) {
                                    Log.e("SafetyNetManager", "Error handling response from Google Play Services: " + e);
                                }
                            } else {
                                Log.e("SafetyNetManager", "Received unsuccessful status from Google Play Services");
                            }
                            // Counted down on every path through the callback, including failures,
                            // so the waiting thread is released as soon as a result arrives.
                            latch.countDown();
                        }});

            try {
                // The boolean from await is ignored. After a 30 second timeout the reference is
                // read as it stands, normally UNKNOWN, and a callback arriving later has no effect
                // on the returned verdict.
                latch.await(30, TimeUnit.SECONDS);
            } finally {
                Log.d("SafetyNetManager", "Will disconnect from Google Play Services API client");
                // Placed in finally so the client is disconnected even if the wait is interrupted.
                googleApiClient.disconnect();
                Log.d("SafetyNetManager", "Disconnected from Google Play Services API client");
            }
            verdict = verdictRef.get();
        } else {
            Log.e("SafetyNetManager", "Connection with Google Play Services API client failed: " + connectionResult);
        }

        return verdict;
    }
}
