/*
 * Gson-bound display line with a name, a quantity and a price, each also read from several
 * alternate JSON keys. Missing numbers stay 0.0, a missing name stays null, and the getters return
 * the fields untouched.
 */
package com.prisatro.sunmibridge.bridge.model;

import com.google.gson.annotations.SerializedName;

public class DisplayItem {
    @SerializedName(value = "name", alternate = {"product_name", "full_name", "title"})
    private String name;
    @SerializedName(value = "qty", alternate = {"quantity", "count"})
    private double qty;
    @SerializedName(value = "price", alternate = {"unit_price", "amount", "line_total"})
    private double price;

    public String getName() {
        return name;
    }

    public double getQty() {
        return qty;
    }

    public double getPrice() {
        return price;
    }
}
