package com.velledex.common.billing.communications;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store purchase to report to the console: from the store's purchase JSON (Google Play) or
 * filled in by a carrier provider.
 */
public class Purchase {

    public String itemType;
    public String originalJson;
    public String signature;
    public String id;
    public String sku;
    public long purchaseTime;
    public String purchaseToken;
    public String token;
    public String verificationToken;
    public String transactionId;

    public Purchase() {
    }

    /** Reads orderId, productId, purchaseTime and purchaseToken from the store's JSON. */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.id = o.optString("orderId");
        this.sku = o.optString("productId");
        this.purchaseTime = o.optLong("purchaseTime");
        this.purchaseToken = o.optString("token", o.optString("purchaseToken"));
        this.token = this.purchaseToken;
        this.verificationToken = signature;
        this.transactionId = this.id;
    }
}
