// Stand-in for the Play Store's billing service: a product catalogue that its caller fills and the
// player's owned purchases, none unless a test's own call adds one, so that it answers unpaid.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingStore extends IInAppBillingService.Stub {
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    static final int RESULT_OK = 0;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final LinkedHashMap<String, JSONObject> catalogue = new LinkedHashMap<>();
    // sku -> purchase token
    private final LinkedHashMap<String, String> purchases = new LinkedHashMap<>();
    private int lastToken;

    public InAppBillingStore(Context context) {
        this.context = context;
    }

    public synchronized void addProduct(String sku, long priceMicros, String currencyCode) {
        // Details carry only productId, price_amount_micros and price_currency_code, whereas
        // Play's also include price, title, description and type.
        catalogue.put(sku, new JSONObject(Map.of("productId", sku,
                "price_amount_micros", priceMicros, "price_currency_code", currencyCode)));
    }

    /** Makes the player own sku and returns its purchase data. */
    public synchronized String addPurchase(String sku) {
        purchases.put(sku, "token-" + ++lastToken);
        return purchaseData(sku);
    }

    public synchronized boolean owns(String sku) {
        return purchases.containsKey(sku);
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku))
                details.add(catalogue.get(sku).toString());
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (purchases.containsKey(sku))
            return response(RESULT_ITEM_ALREADY_OWNED);
        if (!catalogue.containsKey(sku))
            return response(RESULT_ITEM_UNAVAILABLE);
        Intent screen = new Intent(PURCHASE_ACTION).putExtra("sku", sku);
        Bundle answer = response(RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        for (String sku : purchases.keySet())
            data.add(purchaseData(sku));
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(purchases.keySet()));
        // No INAPP_DATA_SIGNATURE_LIST is returned here, unlike Play's getPurchases, which
        // includes it alongside the data list.
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return purchases.values().remove(purchaseToken) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private String purchaseData(String sku) {
        // Purchase data holds only productId and purchaseToken, whereas Play's also has orderId,
        // packageName, purchaseTime and purchaseState.
        return new JSONObject(Map.of("productId", sku, "purchaseToken", purchases.get(sku))).toString();
    }

    private static Bundle response(int code) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }
}
