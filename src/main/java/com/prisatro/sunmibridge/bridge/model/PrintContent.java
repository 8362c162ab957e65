/*
 * Gson-bound print content offering several alternative sources: text lines, HTML, a base64 image,
 * an ESC/POS string or a structured order. The getters return fields as stored, so any source the
 * sender omitted is null.
 */
package com.prisatro.sunmibridge.bridge.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PrintContent {
    @SerializedName("lines")
    private List<String> lines;
    @SerializedName("html")
    private String html;
    @SerializedName(value = "image_base64", alternate = {"image", "jpeg_base64", "imageBase64"})
    private String imageBase64;
    @SerializedName("escpos")
    private String escpos;
    @SerializedName(value = "order", alternate = {"order_info", "orderInfo"})
    private PrintOrder order;

    public PrintContent() {
    }

    /**
     * Leaves imageBase64 null. That field has no setter, so only Gson deserialization fills it.
     */
    public PrintContent(List<String> lines, String html, String escpos, PrintOrder order) {
        this.lines = lines;
        this.html = html;
        this.escpos = escpos;
        this.order = order;
    }

    public List<String> getLines() {
        return lines;
    }

    public String getHtml() {
        return html;
    }

    public String getEscpos() {
        return escpos;
    }

    public PrintOrder getOrder() {
        return order;
    }

    public String getImageBase64() {
        return imageBase64;
    }
}
