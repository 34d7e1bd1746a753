// Stand-in for com.giphy.sdk.core.models.Images: the renditions of one Media.
package com.giphy.sdk.core.models;

import org.json.JSONObject;

public class Images {
    private final Image original, fixedWidth, fixedHeightSmallStill;

    Images(JSONObject o) {
        original = Image.from(o.optJSONObject("original"));
        fixedWidth = Image.from(o.optJSONObject("fixed_width"));
        fixedHeightSmallStill = Image.from(o.optJSONObject("fixed_height_small_still"));
    }

    public Image getOriginal() {
        return original;
    }

    public Image getFixedWidth() {
        return fixedWidth;
    }

    public Image getFixedHeightSmallStill() {
        return fixedHeightSmallStill;
    }
}
