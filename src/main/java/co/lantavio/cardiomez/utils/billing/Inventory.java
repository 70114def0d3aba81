/*
 * Two maps that BillingHelper fills while querying and callers read afterwards. The adders are
 * package-private, so only the billing package can fill it. Each map is keyed by SKU, and a second
 * entry with the same SKU replaces the first.
 */
package co.lantavio.cardiomez.utils.billing;

import java.util.HashMap;
import java.util.Map;

/** The verified purchases the user owns and the details of the queried products, by SKU. */
public class Inventory {
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();
    private final Map<String, Purchase> purchases = new HashMap<>();

    /** Null when the product was not queried or the store does not offer it. */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    /** Null when the user owns no verified purchase of the SKU. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
