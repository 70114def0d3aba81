// Stand-in for the Play Store's in-app billing service, which can't be had here. It supports
// billing, holds no products and no purchases, and every purchase flow ends cancelled. Only a
// test's own call (the static methods below) may give it products, purchases or a purchase answer.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /** Each entry: item type, product JSON. */
    private static final List<String[]> products = new ArrayList<>();
    /** Each entry: item type, purchase JSON, signature. */
    private static final List<String[]> purchases = new ArrayList<>();
    /** The answer to the next purchase flow: response code, purchase JSON, signature. */
    private static String[] nextAnswer;

    /**
     * The context is ignored and nothing is bound, so every method answers at once from the static
     * lists, whereas the Play Store's billing service must first be bound through a service
     * connection.
     */
    public BillingService(Context context) {
    }

    /** Test use only: offers a product, given as its details JSON ("productId", "price"...). */
    public static synchronized void addProduct(String itemType, String detailsJson) {
        products.add(new String[]{itemType, detailsJson});
    }

    /** Test use only: records an owned purchase. */
    public static synchronized void addPurchase(String itemType, String purchaseJson, String signature) {
        purchases.add(new String[]{itemType, purchaseJson, signature});
    }

    /** Test use only: the next purchase flow answers this response, with this purchase if 0. */
    public static synchronized void answerNextPurchase(int response, String purchaseJson, String signature) {
        nextAnswer = new String[]{String.valueOf(response), purchaseJson, signature};
    }

    /** Test use only: back to the shipped state. */
    public static synchronized void reset() {
        products.clear();
        purchases.clear();
        nextAnswer = null;
    }

    public int isBillingSupported(String itemType) {
        return RESULT_OK;
    }

    /** The details JSON of each offered product of this type whose id is among the skus. */
    public List<String> getSkuDetails(String itemType, List<String> skus) throws JSONException {
        List<String> found = new ArrayList<>();
        synchronized (BillingService.class) {
            for (String[] product : products) {
                if (product[0].equals(itemType)
                        && skus.contains(new JSONObject(product[1]).getString("productId"))) {
                    found.add(product[1]);
                }
            }
        }
        return found;
    }

    /** The owned purchases of this type, each as {purchase JSON, signature}. */
    public List<String[]> getPurchases(String itemType) {
        List<String[]> found = new ArrayList<>();
        synchronized (BillingService.class) {
            for (String[] purchase : purchases) {
                if (purchase[0].equals(itemType)) {
                    found.add(new String[]{purchase[1], purchase[2]});
                }
            }
        }
        return found;
    }

    /**
     * Runs a purchase flow and returns what the store's purchase screen would hand back to the
     * activity. Without an answer set by a test, the user cancels.
     */
    public Instrumentation.ActivityResult purchase(String itemType, String sku, String payload) {
        String[] answer;
        synchronized (BillingService.class) {
            answer = nextAnswer;
            nextAnswer = null;
            if (answer == null) {
                return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED,
                        new Intent().putExtra(RESPONSE_CODE, RESULT_USER_CANCELED));
            }
            int response = Integer.parseInt(answer[0]);
            Intent data = new Intent().putExtra(RESPONSE_CODE, response);
            if (response == RESULT_OK) {
                purchases.add(new String[]{itemType, answer[1], answer[2]});
                data.putExtra(INAPP_PURCHASE_DATA, answer[1]).putExtra(INAPP_DATA_SIGNATURE, answer[2]);
            }
            return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
        }
    }
}
