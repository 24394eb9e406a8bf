package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

// Stand-in for Google Play Services' com.google.android.gms.safetynet.SafetyNet (not served by any
// registry). Attestation is Google's online service, which can't be reached here: every attest request
// ends with a network-error status and no JWS result, so no device is ever attested.
public final class SafetyNet {

    /** The status code of a call that could not reach Google's servers. */
    static final int NETWORK_ERROR = 7;

    public static final Api<Void> API = new Api<>("SafetyNet.API");

    public static final SafetyNetApi SafetyNetApi = new SafetyNetApi() {
        @Override
        public PendingResult<AttestationResult> attest(GoogleApiClient client, byte[] nonce) {
            return new PendingResult<AttestationResult>() {
                @Override
                public void setResultCallback(ResultCallback<? super AttestationResult> callback) {
                    callback.onResult(new AttestationResult() {
                        @Override
                        public String getJwsResult() {
                            return null;
                        }

                        @Override
                        public Status getStatus() {
                            return new Status(NETWORK_ERROR);
                        }
                    });
                }
            };
        }
    };

    private SafetyNet() {
    }
}
