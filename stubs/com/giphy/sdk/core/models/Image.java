// Stand-in for com.giphy.sdk.core.models.Image: one rendition (urls and pixel size).
package com.giphy.sdk.core.models;

import org.json.JSONObject;

public class Image {
    private final String gifUrl, webPUrl;
    private final int width, height;

    private Image(JSONObject o) {
        gifUrl = o.optString("url", null);
        webPUrl = o.optString("webp", null);
        width = o.optInt("width");
        height = o.optInt("height");
    }

    static Image from(JSONObject o) {
        return o == null ? null : new Image(o);
    }

    public String getGifUrl() {
        return gifUrl;
    }

    public String getWebPUrl() {
        return webPUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
