package com.prilaren.billing.core;

import com.android.billingclient.api.Purchase;

import java.util.Map;

/**
 * Results of the Google Play billing client: a purchase, a failed purchase or restore, the query
 * of owned purchases keyed by sku, and a cancelled purchase flow.
 */
public interface BillingListener {

    void onPurchaseSuccess(Purchase purchase, String data);

    void onPurchaseFailed(String sku, String error, boolean restore);

    void onQueryPurchasesFinished(Map<String, Purchase> purchases);

    void onCancel();
}
