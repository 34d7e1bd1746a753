// Stand-in for com.giphy.sdk.core.models.enums.RenditionType.
package com.giphy.sdk.core.models.enums;

/**
 * Only three of the Giphy SDK's renditions.
 */
public enum RenditionType {original, fixedWidth, fixedHeightSmallStill}
