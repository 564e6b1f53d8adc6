/*
 * RecyclerView adapter for the media grid, with an optional camera cell placed before the photos
 * and videos. showCamera drives three methods together: getItemViewType treats position 0 as the
 * camera, getItemCount adds one cell for it, and onBindViewHolder shifts positions back by one to
 * index medias. Taps go to the OnMediaActionListener as either a camera click or a media click
 * with the adapter position.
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
import com.prilaren.album.util.DurationFormatter;

import java.util.List;

public class MediaAdapter extends RecyclerView.Adapter {

    private List<GalleryMedia> medias;
    private OnMediaActionListener listener;
    /**
     * setShowCamera calls no notify method, so a change only takes effect on the next refresh,
     * such as a call to setMedias.
     */
    private boolean showCamera;

    public void setMedias(List<GalleryMedia> medias) {
        this.medias = medias;
        notifyDataSetChanged();
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }

    public void setListener(OnMediaActionListener listener) {
        this.listener = listener;
    }

    /**
     * Fires a media click for the first item only when its path equals the given path; a null
     * path, an empty list or a mismatch does nothing. It reports position 0 even when the camera
     * cell is shown.
     */
    public void selectFirst(String lastSelectedPath) {
        if (medias != null && medias.size() > 0 && lastSelectedPath != null
                && lastSelectedPath.equals(medias.get(0).getPath())) {
            if (listener != null) {
                listener.onMediaClick(0, medias.get(0));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Layout resource ids double as view type values, so the type returned by getItemViewType
        // selects the layout directly.
        if (viewType == LayoutIds.album_item_camera) {
            return new CameraViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.album_item_camera, parent, false));
        } else {
            return new PhotoViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.album_item_photo, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PhotoViewHolder) {
            // Example: with the camera shown, adapter position 3 binds medias.get(2); without the
            // camera, position 3 binds medias.get(3).
            int index = showCamera ? position - 1 : position;
            ((PhotoViewHolder) holder).bind(position, medias.get(index));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return showCamera && position == 0 ? LayoutIds.album_item_camera : LayoutIds.album_item_photo;
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives zero items, so the camera cell is hidden as well when there
        // is no media; three media plus the camera give 4.
        return medias != null && medias.size() > 0 ? (showCamera ? medias.size() + 1 : medias.size()) : 0;
    }

    class PhotoViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnail;
        private TextView duration;

        public PhotoViewHolder(View itemView) {
            super(itemView);

            thumbnail = itemView.findViewById(ViewIds.iv_photo);
            duration = itemView.findViewById(ViewIds.rv_duration);
        }

        public void bind(final int position, final GalleryMedia media) {
            Glide.with(itemView.getContext()).load(media.getPath()).into(thumbnail);
            // The label is hidden for non-video items because a recycled view may still show a
            // duration from a video.
            if (media.isVideo()) {
                duration.setText(DurationFormatter.formatDuration(media.getDuration()));
                duration.setVisibility(View.VISIBLE);
            } else {
                duration.setVisibility(View.GONE);
            }
            // The listener gets the adapter position, which is one more than the media index when
            // the camera cell is shown.
            itemView.setOnClickListener(view -> onItemClick(position, media, view));
        }

        private void onItemClick(int position, GalleryMedia media, View view) {
            if (listener != null) {
                listener.onMediaClick(position, media);
            }
        }
    }

    class CameraViewHolder extends RecyclerView.ViewHolder {

        public CameraViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(view -> onClick(view));
        }

        private void onClick(View view) {
            if (listener != null) {
                listener.onCameraClick();
            }
        }
    }

    public interface OnMediaActionListener {
        void onCameraClick();

        void onMediaClick(int position, GalleryMedia media);
    }
}
