package com.valvatra.WorkAudioBook.license.check;

/** STAND-IN (billing client, see LicenseGate): the outcome of a billing call. */
public class LicenseResponse {
    private final boolean success;
    private final String message;

    public LicenseResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
