// Stand-in for com.giphy.sdk.ui.pagination.GPHContent: what a grid shows (trending or a search, GIFs or stickers).
package com.giphy.sdk.ui.pagination;

import android.net.Uri;

import com.giphy.sdk.core.GPHCore;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.models.enums.RatingType;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class GPHContent {
    public static final Companion Companion = new Companion();

    private static final int LIMIT = 50;

    private final MediaType mediaType;
    private final String searchQuery;
    private RatingType rating = RatingType.pg;

    private GPHContent(MediaType mediaType, String searchQuery) {
        this.mediaType = mediaType;
        this.searchQuery = searchQuery;
    }

    public static final class Companion {
        private Companion() {
        }

        public GPHContent getTrendingGifs() {
            return new GPHContent(MediaType.gif, null);
        }

        public GPHContent getTrendingStickers() {
            return new GPHContent(MediaType.sticker, null);
        }

        public GPHContent searchQuery(String search, MediaType mediaType, RatingType ratingType) {
            GPHContent content = new GPHContent(mediaType, search);
            content.setRating(ratingType);
            return content;
        }
    }

    public void setRating(RatingType rating) {
        this.rating = rating;
    }

    /** Fetches the first page of this content. */
    public void load(Function2<? super List<Media>, ? super Throwable, Unit> done) {
        // Only the first 50 results, with no API key parameter; the Giphy SDK fetches further
        // pages as the grid scrolls.
        String path = "/v1/" + (mediaType == MediaType.sticker ? "stickers" : "gifs")
                + (searchQuery == null ? "/trending?" : "/search?q=" + Uri.encode(searchQuery) + "&")
                + "rating=" + rating + "&limit=" + LIMIT + "&offset=0";
        GPHCore.INSTANCE.get(path, body -> {
            JSONArray data = body.getJSONArray("data");
            List<Media> list = new ArrayList<>();
            for (int i = 0; i < data.length(); i++)
                list.add(new Media(data.getJSONObject(i)));
            return list;
        }, done);
    }
}
