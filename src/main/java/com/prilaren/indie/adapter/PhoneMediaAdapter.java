/*
 * Lists phone audio files with a title and duration, lets a row tap preview the file with a
 * `MediaPlayer`, and lets the add button hand the file to `OnMediaSelectListener`. The
 * `playingMedia` and `mediaPlayer` fields are shared by every row: at most one player exists, and
 * the row whose media equals `playingMedia` shows a pause icon. `stopPlayback` clears both fields
 * at once and releases the old player on a background thread. The adapter registers itself as the
 * completion listener, so a finished clip resets every row.
 */
package com.prilaren.indie.adapter;

import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.indie.bean.PhoneMedia;
import com.prilaren.indie.util.TimeUtils;
import com.prilaren.utils.ThreadUtil;
import com.ryzenrise.indie.cn.R;

import java.io.IOException;
import java.util.List;

public class PhoneMediaAdapter extends RecyclerView.Adapter implements MediaPlayer.OnCompletionListener {

    public interface OnMediaSelectListener {

        void onSelect(PhoneMedia media);
    }

    private List<PhoneMedia> mediaList;
    /**
     * Compared by reference with each row's media, so it must be the same object taken from
     * `mediaList`.
     */
    private PhoneMedia playingMedia;
    private MediaPlayer mediaPlayer;
    private OnMediaSelectListener listener;

    public PhoneMediaAdapter(OnMediaSelectListener listener) {
        this.listener = listener;
    }

    public void setMediaList(List<PhoneMedia> mediaList) {
        this.mediaList = mediaList;
        notifyDataSetChanged();
    }

    /**
     * The player is captured in a local before the fields are cleared, so the background task
     * releases exactly the player that was current. A player created right afterward by
     * `togglePlay` is not touched.
     */
    public void stopPlayback() {
        MediaPlayer mp = mediaPlayer;

        playingMedia = null;
        mediaPlayer = null;

        ThreadUtil.runBackground(() -> releasePlayer(mp));
    }

    private static void releasePlayer(MediaPlayer mp) {
        if (mp != null) {
            mp.stop();
            mp.release();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_phone_sound, parent, false);
        return new PhoneMediaHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PhoneMediaHolder phoneMediaHolder = (PhoneMediaHolder) holder;
        PhoneMedia media = mediaList.get(position);
        phoneMediaHolder.bind(media);
    }

    @Override
    public int getItemCount() {
        return mediaList == null ? 0 : mediaList.size();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopPlayback();
        notifyDataSetChanged();
    }

    class PhoneMediaHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView titleLabel;
        private TextView durationLabel;
        private ImageView playButton;
        private ImageView addButton;

        PhoneMedia media;

        public PhoneMediaHolder(@NonNull View itemView) {
            super(itemView);
            titleLabel = itemView.findViewById(R.id.title_label);
            durationLabel = itemView.findViewById(R.id.duration_label);
            playButton = itemView.findViewById(R.id.play_btn);
            addButton = itemView.findViewById(R.id.add_btn);
            addButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        public void bind(PhoneMedia media) {
            this.media = media;

            if (media == playingMedia) {
                playButton.setImageResource(R.drawable.btn_pause);
            } else {
                playButton.setImageResource(R.drawable.btn_play);
            }

            titleLabel.setText(media.title);
            durationLabel.setText(TimeUtils.formatDuration(media.duration));
        }

        @Override
        public void onClick(View v) {
            if (v == addButton) {
                selectMedia();
            } else {
                togglePlay();
            }
        }

        /**
         * When the row is already playing, tapping it stops playback. The icon is reset directly
         * here because `stopPlayback` sends no notification. Otherwise any earlier player is
         * stopped, this media is marked playing, and a new player prepares asynchronously; audio
         * begins only in `onPrepared`.
         */
        private void togglePlay() {
            if (playingMedia == media) {
                playingMedia = null;
                playButton.setImageResource(R.drawable.btn_play);
                stopPlayback();
            } else {
                stopPlayback();
                playingMedia = media;
                notifyDataSetChanged();
                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(media.path);
                    mediaPlayer.setOnCompletionListener(PhoneMediaAdapter.this);
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setOnPreparedListener(mp -> onPrepared(mp));

                } catch (IOException e) {
                    e.printStackTrace();
                    abandonPlayer();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    abandonPlayer();
                }
            }
        }

        private void abandonPlayer() {
            // The player never got prepared, so it is released without stop and the row reset.
            MediaPlayer mp = mediaPlayer;
            playingMedia = null;
            mediaPlayer = null;
            if (mp != null) {
                mp.release();
            }
            notifyDataSetChanged();
        }

        private void onPrepared(MediaPlayer mp) {
            // stopPlayback may have cleared or replaced mediaPlayer while preparation ran. In that
            // case nothing is started.
            if (mp == mediaPlayer) {
                mp.start();
            }
        }

        /**
         * `playingMedia` is set and then cleared again by `stopPlayback`. The net effect is that
         * any preview stops and all rows are rebound before the listener receives the chosen
         * media.
         */
        private void selectMedia() {
            playingMedia = media;
            notifyDataSetChanged();
            stopPlayback();
            if (listener != null) {
                listener.onSelect(media);
            }
        }
    }

}
