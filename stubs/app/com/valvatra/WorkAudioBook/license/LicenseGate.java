package com.valvatra.WorkAudioBook.license;

import android.app.Activity;
import android.content.Intent;

import com.valvatra.WorkAudioBook.license.check.LicenseResponse;
import com.valvatra.WorkAudioBook.license.check.ResponseExtras;
import com.valvatra.WorkAudioBook.license.check.SignedLicenseResponse;

import java.util.UUID;

/**
 * STAND-IN for the store billing client, which cannot be had here. It always answers unpaid: the
 * billing service is unavailable, so setup fails, nothing is for sale and no purchase is made. It
 * never sets the LicensePolicy flags.
 */
public class LicenseGate {
    public interface ResponseCallback { void onResponse(LicenseResponse response); }
    public interface DataResponseCallback { void onDataResponse(LicenseResponse response, ResponseExtras extras); }
    public interface SignedResponseCallback { void onSignedResponse(LicenseResponse response, SignedLicenseResponse data); }

    static final String UNAVAILABLE = "Billing service unavailable";

    public ResponseCallback licenseGate;
    public DataResponseCallback dataListener;
    public SignedResponseCallback signatureListener;

    private String nonce;

    public LicenseGate(Activity activity) {
    }

    /** Sets up the billing connection; here it always fails. */
    public void configureRetry(boolean retry, boolean queryNow) {
        if (licenseGate != null) {
            licenseGate.onResponse(new LicenseResponse(false, UNAVAILABLE));
        }
    }

    /** Starts a purchase flow; here it fails at once. */
    public void checkWithNonce(int requestCode) {
        nonce = UUID.randomUUID().toString();
        if (signatureListener != null) {
            signatureListener.onSignedResponse(new LicenseResponse(false, UNAVAILABLE), null);
        }
    }

    public String getNonce() {
        return nonce;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void destroy() {
        licenseGate = null;
        dataListener = null;
        signatureListener = null;
    }
}
