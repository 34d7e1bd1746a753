// Stand-in for com.giphy.sdk.core.models.enums.RatingType (sent by name as the rating parameter).
package com.giphy.sdk.core.models.enums;

public enum RatingType {pg, nsfw}
