package com.obmelia.dasland;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Verifies the JWS attestation resonse from Google SafetyNet API, including certificate chain and signatures.
 *
 * Call verifyJws() to verify the full chain. Expected request  nonce (which we generated with SafetyNetAttestResult.getNonce())
 * must be set using setRequestNonce() before calling verifyJws().
 */
class JwsVerifier {
    private final static String TAG = JwsVerifier.class.getSimpleName();
    //SafetyNet result fields
    private byte[] nonce;
    private String timestampMs;
    private String apkPackageName;
    private byte[] apkCertificateDigest;
    private byte[] apkDigest;
    private boolean ctsProfileMatch;
    private String jwsToken;
    //Request nonce from request
    private byte[] requestNonce;

    /**
     * Set nonce included in the SafetyNet attestation request.
     * This is data generated using SafetyNetAttestResult.getNonce().
     *
     * @param nonce Request nonce.
     */
    final void setRequestNonce(byte[] nonce) {
        requestNonce = nonce;
    }

    /**
     * Verifies that the request nonce matches response nonce and that the attestation is compatible with CTS.
     * @return True if the request nonce matches response nonce and the device is CTS compatible.
     */
    private boolean isNonceValid() {
        boolean noncesMatch = false;
        // Arrays of different lengths never match. Two empty arrays do match.
        if (nonce.length == requestNonce.length) {
            //Verify that byte arrays contain same values
            int i;
            // The loop stops at the first differing byte, so i reaches nonce.length only if every
            // byte is equal.
            for (i = 0; i < nonce.length && nonce[i] == requestNonce[i]; ++i);
            noncesMatch = (i == nonce.length);
        }

        // Both conditions are required: a matching nonce with ctsProfileMatch false still returns
        // false.
        return noncesMatch && ctsProfileMatch;
    }

    /**
     * Parse the JWS result, verify its certificate chain and RS256 signature and read the payload.
     *
     * @param jws JWS attestation response from Google.
     *
     * @return true if the device and app profile matches CTS and the nonce is valid.
     * @throws ParseException on error
     */
    final boolean verifyJws(String jws) throws ParseException {
        jwsToken = jws;
        // String.split drops trailing empty strings, so "h.p." yields 2 parts and is rejected. A
        // token with extra dots is also rejected.
        final String[] jwsBits = jws.split("\\.");
        if (jwsBits.length != 3) {
            throw new ParseException("Wrong number of jws segments", 0);
        }
        String sigAlg;
        X509Certificate leafCert = null;
        try {
            String jwsHeaderJson = new String(Base64.decode(jwsBits[0], Base64.URL_SAFE), "UTF-8");
            JSONObject jwsHeader = new JSONObject(jwsHeaderJson);
            sigAlg = jwsHeader.getString("alg");
            JSONArray x5c = jwsHeader.getJSONArray("x5c");
            // The certificate chain is validated before the algorithm is checked.
            leafCert = validateCertificateChain(x5c);
        } catch (ParseException pe) {
            throw pe;
        } catch (Exception e) {
            throw new ParseException("jws Header parsing failed", 0);
        }

        try {
            byte[] signedData = Base64.decode(jwsBits[2], Base64.URL_SAFE);
            String headerString = jwsBits[0];
            String payloadString = jwsBits[1];
            try {
                // Exact, case-sensitive match. This ParseException is caught just below and
                // replaced by the generic signature failure.
                if (sigAlg == null || sigAlg.compareTo("RS256") != 0) {
                    throw new ParseException("jws header parsing failed: Invalid signature algorithm.", 0);
                }
                // The signing input is the encoded header and payload text joined by a dot, not
                // the decoded JSON.
                String jwsHeaderAndPayload = headerString + "." + payloadString;

                Signature jwsSig = Signature.getInstance("SHA256withRSA");
                // The key comes from the leaf certificate, whose chain and DNS name were already
                // checked.
                jwsSig.initVerify(leafCert);
                jwsSig.update(jwsHeaderAndPayload.getBytes("UTF-8"));
                boolean v = jwsSig.verify(signedData);

                if (!v) {
                    Log.e(TAG, "Signature verification failed.");
                    throw new ParseException("Signature verification failed.", 0);
                }

            } catch (Exception e) {
                Log.v(TAG, "Signature verification failed " + e.toString());
                throw new ParseException("Signature verification failed.", 0);
            }
        } catch (ParseException pe) {
            throw pe;
        } catch (Exception e) {
            throw new ParseException("jws signature parsing failed", 0);
        }

        try {
            // The payload is read only after the signature check passes.
            String jwsPayloadString = new String(Base64.decode(jwsBits[1], Base64.URL_SAFE), "UTF-8");
            JSONObject jwsPayload = new JSONObject(jwsPayloadString);
            // Payload fields use standard Base64, unlike the URL-safe token segments. Every field
            // is required, and a missing one fails the whole parse.
            nonce = Base64.decode(jwsPayload.getString("nonce"), Base64.DEFAULT);
            timestampMs = jwsPayload.getString("timestampMs");
            apkPackageName = jwsPayload.getString("apkPackageName");
            apkCertificateDigest = Base64.decode(jwsPayload.getString("apkCertificateDigestSha256"), Base64.DEFAULT);
            apkDigest = Base64.decode(jwsPayload.getString("apkDigestSha256"), Base64.DEFAULT);
            ctsProfileMatch = jwsPayload.getBoolean("ctsProfileMatch");
        } catch (Exception e) {
            throw new ParseException("jws payload parsing failed", 0);
        }
        // setRequestNonce must have been called first. With a null request nonce this throws
        // NullPointerException, which is not converted to ParseException.
        return isNonceValid();
    }

    /**
     * Verifies certificate chain using the Android CA Store.
     * If verification is successful, it returns leaf node certificate.
     * Callers can use the leaf node certificate to verify JWS signature.
     *
     * @param certChain Base64 encoded chain with the leaf at index 0
     * @return The leaf node certificate.
     * @throws ParseException on failure
     */
    private static X509Certificate validateCertificateChain(JSONArray certChain) throws ParseException {
        // A missing or empty x5c array is rejected.
        if (certChain == null || certChain.length() <= 0) {
            Log.w(TAG, "Certificate chain missing from jwsResult");
            throw new ParseException("No certificate chain found.", 0);
        }

        X509Certificate leafCert;
        Collection<List<?>> subjectAltNames;
        try {
            LinkedList<X509Certificate> certs = new LinkedList<X509Certificate>();
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // Order is kept: index 0 is taken as the leaf and its key is used for the signature.
            for (int i = 0; i < certChain.length(); i++) {
                byte[] certByte = Base64.decode(certChain.getString(i), Base64.DEFAULT);
                ByteArrayInputStream inputStream = new ByteArrayInputStream(certByte);
                X509Certificate c = (X509Certificate) factory.generateCertificate(inputStream);
                // Each certificate must be valid at the current time. One expired certificate
                // fails the whole chain.
                c.checkValidity();
                certs.add(c);
            }

            CertPath certPath = factory.generateCertPath(certs);
            KeyStore trustAnchor = KeyStore.getInstance("AndroidCAStore");
            // Loading with null fills the store with the trusted CA certificates installed on the
            // device.
            trustAnchor.load(null);
            // An empty selector places no constraint on the target certificate.
            PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchor, new X509CertSelector());
            // With revocation checking off, validation never fetches CRL or OCSP data.
            params.setRevocationEnabled(false);
            CertPathValidator validator = CertPathValidator.getInstance("PKIX");
            validator.validate(certPath, params);
            leafCert = certs.getFirst();
            subjectAltNames = certs.getFirst().getSubjectAlternativeNames();
        } catch (Exception e) {
            Log.w(TAG, "Certificate chain validation failed: " + e.toString());
            throw new ParseException("Certificate chain validation failed.", 0);
        }

        //Verify that sender certificate contains the DNS name attest.android.com
        boolean hasSubjectDnsAttest = false;

        if (subjectAltNames != null) {
            for (List<?> altName : subjectAltNames) {
                // Type 2 is dNSName in the general-name list returned by
                // getSubjectAlternativeNames. The name must match exactly, case included.
                if (altName.size() == 2 && ((Integer) altName.get(0)).intValue() == 2 && "attest.android.com".equals(altName.get(1))) {
                    hasSubjectDnsAttest = true;
                    break;
                }
            }
        }

        if (!hasSubjectDnsAttest) {
            Log.w(TAG, "Sender certificate DNS name not cannot be verified.");
            throw new ParseException("Invalid sender certificate.", 0);
        }
        return leafCert;
    }
}
