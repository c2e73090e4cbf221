// Stand-in for the store's in-app billing service, the one the anjlab billing library binds to
// (action com.android.vending.billing.InAppBillingService.BIND, package com.android.vending): an
// implementation of the library's IInAppBillingService, written from the library's calls. It answers
// as the store does for a user who has not paid: nothing owned, and a purchase answered as cancelled
// by the user. Only a test's own call of setPurchased(productId) makes it answer paid: the product
// owned, and a purchase of it answered as already owned. The purchase data goes unsigned: the store's
// signing key is not here (the app's R.string.license_key is empty).
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingService extends IInAppBillingService.Stub {

    // The store's answers (RESPONSE_CODE) that the library reads.
    private static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_ITEM_ALREADY_OWNED = 7;

    private static String purchasedProduct;
    private static long purchaseTime;

    /** Called by tests only: the user has bought productId (null: nothing bought). */
    public static void setPurchased(String productId) {
        purchasedProduct = productId;
        purchaseTime = System.currentTimeMillis();
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> purchases = new ArrayList<>();
        // Only type "inapp" returns the purchase. Unlike the store's answer, the bundle has no
        // INAPP_PURCHASE_ITEM_LIST and never a continuation token.
        if (purchasedProduct != null && type.equals("inapp")) {
            purchases.add("{\"orderId\":\"GPA.0000-0000-0000-00001\",\"packageName\":\"" + packageName
                    + "\",\"productId\":\"" + purchasedProduct + "\",\"purchaseTime\":" + purchaseTime
                    + ",\"purchaseState\":0,\"purchaseToken\":\"token-" + purchasedProduct + "\"}");
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        // The store answers RESULT_OK with a BUY_INTENT and reports a cancel only after its
        // purchase screen. This stub gives the outcome at once and no BUY_INTENT.
        answer.putInt("RESPONSE_CODE", sku.equals(purchasedProduct) ? RESULT_ITEM_ALREADY_OWNED : RESULT_USER_CANCELED);
        return answer;
    }

    // The library's other calls, which this app does not make.

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
                                            String type, String developerPayload) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                                          String developerPayload, Bundle extraParams) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken,
                                     Bundle extraParams) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        throw new UnsupportedOperationException();
    }
}
