package com.valvatra.WorkAudioBook.license.check;

/** STAND-IN (billing client, see LicenseGate): a purchase receipt; the stand-in makes none. */
public class SignedLicenseResponse {
    private final String id;
    private final String payload;

    public SignedLicenseResponse(String id, String payload) {
        this.id = id;
        this.payload = payload;
    }

    public String getId() {
        return id;
    }

    public String getPayload() {
        return payload;
    }
}
