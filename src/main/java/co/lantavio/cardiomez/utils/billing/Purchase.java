/*
 * Reads a purchase's product id and token from its JSON at construction. A missing productId
 * throws JSONException, while a missing purchaseToken does not throw.
 */
package co.lantavio.cardiomez.utils.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase whose JSON has been verified against the app's key. */
public class Purchase {
    private final String sku;
    private final String token;

    Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        token = o.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
