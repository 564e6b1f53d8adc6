/*
 * RecyclerView adapter for the strip of picked media, with a delete button on each item. add or
 * getMedias creates the list on first use, and add, removeAt and getMedias are synchronized on the
 * adapter. A delete tap only reports to the OnDeleteListener; the caller must use removeAt to
 * actually remove the item. Each bind also sets 2 dp outer margins on the first and last items.
 */
package com.prilaren.album.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.prilaren.album.AlbumIds.LayoutIds;
import com.prilaren.album.AlbumIds.ViewIds;
import com.prilaren.album.bean.GalleryMedia;
import com.prilaren.album.util.DensityUtils;
import com.prilaren.album.util.DurationFormatter;

import java.util.ArrayList;

public class SelectedAdapter extends RecyclerView.Adapter {

    private ArrayList<GalleryMedia> selectedMedias;
    private OnDeleteListener listener;

    public synchronized void add(GalleryMedia media) {
        // The list is created on the first add; getItemCount treats a null list as empty.
        if (selectedMedias == null) {
            selectedMedias = new ArrayList<>();
        }

        selectedMedias.add(media);
        // A full refresh rebinds every row, which also updates the former last row, whose right
        // margin depends on the list size.
        notifyDataSetChanged();
    }

    public synchronized void removeAt(int position) {
        // A null or empty list makes this do nothing; otherwise position must be a valid index
        // into the list.
        if (selectedMedias != null && selectedMedias.size() > 0) {
            selectedMedias.remove(position);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the list itself, not a copy, so changes made through it do not trigger the notify
     * calls.
     */
    public synchronized ArrayList<GalleryMedia> getMedias() {
        if (selectedMedias == null) {
            selectedMedias = new ArrayList<>();
        }

        return selectedMedias;
    }

    public void setListener(OnDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SelectedViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.album_item_select, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((SelectedViewHolder) holder).bind(position, selectedMedias.get(position));
    }

    @Override
    public int getItemCount() {
        return selectedMedias != null ? selectedMedias.size() : 0;
    }

    class SelectedViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnail;
        private ImageView deleteButton;
        private TextView duration;

        public SelectedViewHolder(View itemView) {
            super(itemView);

            thumbnail = itemView.findViewById(ViewIds.iv_photo);
            deleteButton = itemView.findViewById(ViewIds.iv_delete);
            duration = itemView.findViewById(ViewIds.rv_duration);
        }

        public void bind(final int position, final GalleryMedia media) {
            Glide.with(itemView.getContext()).load(media.getPath()).into(thumbnail);
            if (media.isVideo()) {
                duration.setText(DurationFormatter.formatDuration(media.getDuration()));
                duration.setVisibility(View.VISIBLE);
            } else {
                duration.setVisibility(View.GONE);
            }
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            // Example: with three items, position 0 gets 2 dp on the left, position 2 gets 2 dp on
            // the right and position 1 gets none; a single item gets both. Margins are otherwise
            // set back to 0 because views are recycled.
            layoutParams.leftMargin = DensityUtils.dpToPx(itemView.getContext(), position == 0 ? 2.0F : 0.0F);
            layoutParams.rightMargin = DensityUtils.dpToPx(itemView.getContext(), isLastItem(position) ? 2.0F : 0.0F);
            itemView.setLayoutParams(layoutParams);

            // The lambda captures the position from this bind, so the listener receives the
            // position as of the row's last rebind.
            deleteButton.setOnClickListener(view -> onDeleteClick(position, media, view));
        }

        private void onDeleteClick(int position, GalleryMedia media, View view) {
            if (listener != null) {
                listener.onDelete(position, media);
            }
        }
    }

    private boolean isLastItem(int position) {
        // Returns false for a null or empty list, so in that case no item gets the right margin.
        return selectedMedias != null && selectedMedias.size() > 0 && selectedMedias.size() - 1 == position;
    }

    public interface OnDeleteListener {
        void onDelete(int position, GalleryMedia media);
    }
}
