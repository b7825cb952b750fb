/*
 * Immutable record of one purchase the game asks the channel for, with a JSON form that mirrors
 * its four fields.
 */
package com.galnotra.sdk.uni.inde.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PayRequest {
    private final String internalItemId;
    private final String orderId;
    /**
     * For example, 600 means 6.00 in the shop's currency.
     */
    private final int price;
    private final String extension;

    /** The price is in cents. */
    public PayRequest(String internalItemId, String orderId, int price, String extension) {
        this.internalItemId = internalItemId;
        this.orderId = orderId;
        this.price = price;
        this.extension = extension;
    }

    public String getInternalItemId() {
        return internalItemId;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getPrice() {
        return price;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * For the request ("gem_60", "order-7", 600, "ext") this gives internal_item_id gem_60,
     * order_id order-7, price 600 and extension ext. A null String field is left out, since put
     * with null removes the key.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("internal_item_id", internalItemId);
            json.put("order_id", orderId);
            json.put("price", price);
            json.put("extension", extension);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
