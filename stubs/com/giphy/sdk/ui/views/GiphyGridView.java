// Stand-in for com.giphy.sdk.ui.views.GiphyGridView: a grid of GIF thumbnails of a GPHContent; a tap selects one.
package com.giphy.sdk.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.giphy.sdk.core.models.Image;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.RenditionType;
import com.giphy.sdk.ui.pagination.GPHContent;
import com.giphy.sdk.ui.utils.ImageDownloadChooserKt;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class GiphyGridView extends FrameLayout {

    public interface GiphyLoadingProvider {
        Drawable getLoadingDrawable(int position);
    }

    private final RecyclerView list;
    private final GridLayoutManager layout;
    private final List<Media> items = new ArrayList<>();
    private GPHGridCallback callback;
    private GiphyLoadingProvider loading;
    private GPHContent content;

    public GiphyGridView(Context context) {
        this(context, null);
    }

    public GiphyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new RecyclerView(context);
        layout = new GridLayoutManager(context, 2);
        list.setLayoutManager(layout);
        list.setAdapter(new Adapter());
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setSpanCount(int spanCount) {
        layout.setSpanCount(spanCount);
    }

    public void setCallback(GPHGridCallback callback) {
        this.callback = callback;
    }

    public void setGiphyLoadingProvider(GiphyLoadingProvider provider) {
        loading = provider;
    }

    /**
     * Loads only the first page, with no paging on scroll as the Giphy grid does; a failed load
     * empties the grid and reports 0 to contentDidUpdate, and a result for content replaced in the
     * meantime is dropped.
     */
    public void setContent(GPHContent content) {
        this.content = content;
        content.load((result, error) -> {
            if (this.content != content) return Unit.INSTANCE;
            items.clear();
            if (result != null) items.addAll(result);
            list.getAdapter().notifyDataSetChanged();
            if (callback != null) callback.contentDidUpdate(items.size());
            return Unit.INSTANCE;
        });
    }

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView cell = new ImageView(parent.getContext());
            cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // square cells, one span wide
            cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getWidth() / layout.getSpanCount()));
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(cell) {
            };
            cell.setOnClickListener(v -> {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && callback != null) callback.didSelectMedia(items.get(pos));
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ImageView cell = (ImageView) holder.itemView;
            Drawable placeholder = loading != null ? loading.getLoadingDrawable(position) : null;
            Image thumb = ImageDownloadChooserKt.imageWithRenditionType(items.get(position), RenditionType.fixedWidth);
            if (thumb == null || thumb.getGifUrl() == null) {
                cell.setImageDrawable(placeholder);
                return;
            }
            RequestCreator request = Picasso.get().load(thumb.getGifUrl());
            if (placeholder != null) request.placeholder(placeholder);
            request.into(cell);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
