package com.valvatra.WorkAudioBook.license.check;

/** STAND-IN (billing client, see LicenseGate): a product's title and price. */
public class SkuDetails {
    private final String title;
    private final String price;

    public SkuDetails(String title, String price) {
        this.title = title;
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
