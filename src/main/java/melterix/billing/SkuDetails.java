/*
 * Parses one product listing from JSON text, keeping the raw text for toString and pulling out the
 * product id and display price for the getters.
 */
package melterix.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {
    private final String price;
    private final String productId;
    private final String json;

    /**
     * Malformed JSON throws JSONException from the JSONObject constructor, but a missing key does
     * not: optString and optLong return a default instead.
     */
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.json = jsonSkuDetails;
        JSONObject o = new JSONObject(json);
        this.productId = o.optString("productId");
        o.optString("type");
        this.price = o.optString("price");
        o.optLong("price_amount_micros");
        o.optString("price_currency_code");
        o.optString("title");
        o.optString("description");
    }

    public String getPrice() {
        return price;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
