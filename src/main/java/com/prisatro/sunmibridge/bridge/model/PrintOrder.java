/*
 * Gson-bound order summary for printing, with id, currency, totals and an item list. String
 * getters trim values and replace null with a default, and getItems never returns null.
 */
package com.prisatro.sunmibridge.bridge.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class PrintOrder {
    /**
     * session_id and sessionId also map here, so a payload keyed by session fills orderId.
     */
    @SerializedName(value = "order_id", alternate = {"orderId", "session_id", "sessionId"})
    private String orderId;

    @SerializedName(value = "currency", alternate = {"currency_name", "currencyCode"})
    private String currency = "EUR";

    @SerializedName(value = "total", alternate = {"total_with_tax", "amount_total"})
    private double total;

    @SerializedName(value = "paid", alternate = {"amount_paid"})
    private double paid;

    @SerializedName(value = "change", alternate = {"amount_change"})
    private double change;

    @SerializedName(value = "items", alternate = {"orderlines", "lines"})
    private List<PrintOrderItem> items = Collections.emptyList();

    public String getOrderId() {
        return orderId == null ? "" : orderId.trim();
    }

    public String getCurrency() {
        // An explicit JSON null overrides the EUR initializer, so the getter restores it.
        // Otherwise the value is trimmed, e.g. " USD " becomes "USD".
        return currency == null ? "EUR" : currency.trim();
    }

    public double getTotal() {
        return total;
    }

    public double getPaid() {
        return paid;
    }

    public double getChange() {
        return change;
    }

    public List<PrintOrderItem> getItems() {
        // Covers "items": null, which replaces the empty-list initializer.
        return items == null ? Collections.emptyList() : items;
    }
}
