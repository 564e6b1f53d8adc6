// Stand-in for Google Play Billing's Purchase in its 3.x form (getSku), which no registry serves.
package com.android.billingclient.api;

public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
