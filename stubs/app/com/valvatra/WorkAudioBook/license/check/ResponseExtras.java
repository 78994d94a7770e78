package com.valvatra.WorkAudioBook.license.check;

/** STAND-IN (billing client, see LicenseGate): the products offered; the stand-in offers none. */
public class ResponseExtras {
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }
}
