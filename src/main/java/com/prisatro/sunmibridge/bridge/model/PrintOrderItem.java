/*
 * Gson-bound printable order line. getName trims the name and maps null to an empty string, while
 * quantity and price stay 0.0 when absent.
 */
package com.prisatro.sunmibridge.bridge.model;

import com.google.gson.annotations.SerializedName;

public class PrintOrderItem {
    @SerializedName(value = "name", alternate = {"product_name", "full_name", "title"})
    private String name;

    @SerializedName(value = "qty", alternate = {"quantity", "count"})
    private double qty;

    @SerializedName(value = "price", alternate = {"unit_price", "line_total", "amount"})
    private double price;

    public String getName() {
        return name == null ? "" : name.trim();
    }

    public double getQty() {
        return qty;
    }

    public double getPrice() {
        return price;
    }
}
