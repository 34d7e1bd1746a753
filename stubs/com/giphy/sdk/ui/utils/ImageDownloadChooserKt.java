// Stand-in for com.giphy.sdk.ui.utils.ImageDownloadChooserKt: picks a rendition and its URL.
package com.giphy.sdk.ui.utils;

import android.net.Uri;

import com.giphy.sdk.core.models.Image;
import com.giphy.sdk.core.models.Images;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.RenditionType;
import com.giphy.sdk.ui.drawables.ImageFormat;

public final class ImageDownloadChooserKt {
    private ImageDownloadChooserKt() {
    }

    public static Image imageWithRenditionType(Media media, RenditionType type) {
        Images images = media.getImages();
        switch (type) {
            case fixedWidth:
                return images.getFixedWidth();
            case fixedHeightSmallStill:
                return images.getFixedHeightSmallStill();
            default:
                return images.getOriginal();
        }
    }

    /** The URL in the asked format, else the GIF one; null when there is none. */
    public static Uri uriWithFormatOrFallback(Image image, ImageFormat format) {
        String url = format == ImageFormat.WEBP && image.getWebPUrl() != null && !image.getWebPUrl().isEmpty() ? image.getWebPUrl() : image.getGifUrl();
        return url == null || url.isEmpty() ? null : Uri.parse(url);
    }
}
