// Stand-in for com.giphy.sdk.ui.drawables.ImageFormat.
package com.giphy.sdk.ui.drawables;

public enum ImageFormat {GIF, WEBP}
