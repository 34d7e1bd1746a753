// Stand-in for com.giphy.sdk.core.models.enums.MediaType.
package com.giphy.sdk.core.models.enums;

public enum MediaType {gif, sticker}
