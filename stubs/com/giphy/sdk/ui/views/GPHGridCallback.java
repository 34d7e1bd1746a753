// Stand-in for com.giphy.sdk.ui.views.GPHGridCallback.
package com.giphy.sdk.ui.views;

import com.giphy.sdk.core.models.Media;

public interface GPHGridCallback {
    void contentDidUpdate(int resultCount);

    void didSelectMedia(Media media);
}
