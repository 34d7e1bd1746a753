// Stand-in for com.giphy.sdk.core.models.Media: one GIF or sticker of a Giphy REST answer.
package com.giphy.sdk.core.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Media {
    private final String id, type, title, bitlyGifUrl;
    private final Images images;

    public Media(JSONObject o) throws JSONException {
        id = o.getString("id");
        type = o.optString("type", "gif");
        title = o.optString("title");
        bitlyGifUrl = o.optString("bitly_gif_url");
        images = new Images(o.getJSONObject("images"));
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBitlyGifUrl() {
        return bitlyGifUrl;
    }

    public Images getImages() {
        return images;
    }

    public boolean isSticker() {
        return "sticker".equals(type);
    }
}
