/*
 * Parses a product's details JSON once at construction: a missing productId throws JSONException,
 * a missing price does not. Inventory keys entries by the package-private SKU getter.
 */
package co.lantavio.cardiomez.utils.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** A product offered by the store, read from its details JSON. */
public class SkuDetails {
    private final String sku;
    private final String price;

    SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        price = o.optString("price");
    }

    String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
