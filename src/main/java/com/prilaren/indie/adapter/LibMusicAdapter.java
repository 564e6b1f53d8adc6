/*
 * Drives a RecyclerView list of library music rows where the user can preview, download, favourite
 * and pick tracks, with one MediaPlayer shared by all rows. Each bind reads the download status
 * and whether the file exists from EffectResourceManager. It then shows a download button, a
 * percent label or a select button, and opens a play panel only on the row that matches
 * playingMusic. Taps go through preparePlayer, whose asynchronous onPrepared starts playback and a
 * background loop that redraws the playing row every 300 ms while playing stays true. The volatile
 * fields are read by the UI thread, that loop and the download callback. stopPlayback,
 * releasePlayer and reset are the public ways to end playback and free the player.
 */
package com.prilaren.indie.adapter;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.prilaren.indie.bean.LibMusic;
import com.prilaren.indie.config.EffectResourceManager;
import com.prilaren.indie.config.PurchaseManager;
import com.prilaren.indie.util.ScreenUtils;
import com.prilaren.indie.util.TimeUtils;
import com.prilaren.indie.util.download.DownloadState;
import com.prilaren.utils.ThreadUtil;
import com.ryzenrise.indie.cn.R;

import java.io.File;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

public class LibMusicAdapter extends BaseItemAdapter<LibMusic> {

    /**
     * Rows shown, in order; every position passed to the holder and player methods indexes into
     * this list.
     */
    private List<LibMusic> musicList;
    /**
     * Favourites list supplied by the caller; addSelected and removeSelected change it in place,
     * and rows match its entries by filename only.
     */
    private List<LibMusic> selectedList;

    /**
     * When true, toggling a favourite redraws every row instead of only the tapped one.
     */
    private boolean refreshOnChange;

    /**
     * 当前未缓存音乐选中状态，下载成功后自动播放该音乐
     * 每次切换列表、音乐播放由其他方式停止时清空
     */
    private volatile String selectedFilename;

    /**
     * 当前播放的音乐
     */
    private volatile LibMusic playingMusic;

    /**
     * 当前播放的音乐是否处于播放状态
     */
    private volatile boolean playing;

    /**
     * 当前播放项播放进度，刷新条目时记录
     */
    private volatile int playPosition;

    /**
     * May be null; every call site checks it before use.
     */
    private OnMusicClickListener listener;

    /**
     * Single player reused across rows: created lazily in preparePlayer, reset before each new
     * track, and set to null by releasePlayer so the next prepare builds a fresh one.
     */
    private MediaPlayer mediaPlayer;

    // 是否正在准备播放
    private boolean preparing;
    // 是否已经起播过一次，处于播放状态要看 playing 字段
    private boolean playbackStarted;

    /**
     * Category of the current list, copied onto a track's originalCategory when it is favourited.
     */
    private String category;

    /**
     * Cover thumbnails get 8 dp rounded corners and are decoded at a fixed 44 dp square size.
     */
    private RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(ScreenUtils.dp2px(8.0F)))
            .override(ScreenUtils.dp2px(44.0F), ScreenUtils.dp2px(44.0F));

    public void setMusicList(List<LibMusic> musicList, String category, boolean refreshOnChange) {
        this.musicList = musicList;
        this.refreshOnChange = refreshOnChange;
        this.category = category;
        this.selectedFilename = null;
        notifyDataSetChanged();
    }

    public void setOnMusicClickListener(OnMusicClickListener listener) {
        this.listener = listener;
    }

    public void setSelectedList(List<LibMusic> selectedList) {
        this.selectedList = selectedList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_libmusic, parent, false);
        return new MusicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((MusicViewHolder) holder).bind(musicList.get(position), position);
    }

    @Override
    public int getItemCount() {
        // Zero rows until setMusicList supplies a list.
        return musicList != null ? musicList.size() : 0;
    }

    class MusicViewHolder extends RecyclerView.ViewHolder {

        private ImageView coverImage;
        private TextView nameText;
        private TextView tagText;
        private TextView durationText;
        private ImageView collectButton;
        private ImageView downloadButton;
        private TextView progressText;
        private ImageView selectButton;

        private RelativeLayout playPanel;
        private ImageView playButton;
        private TextView playTimeText;
        private SeekBar seekBar;
        private ImageView freeBadge;
        private View divider;

        public MusicViewHolder(@NonNull View itemView) {
            super(itemView);
            coverImage = itemView.findViewById(R.id.iv_cover);
            nameText = itemView.findViewById(R.id.tv_name);
            tagText = itemView.findViewById(R.id.tv_tag);
            durationText = itemView.findViewById(R.id.tv_duration);
            collectButton = itemView.findViewById(R.id.iv_collect);
            downloadButton = itemView.findViewById(R.id.iv_download);
            progressText = itemView.findViewById(R.id.tv_progress);
            selectButton = itemView.findViewById(R.id.iv_select);
            playPanel = itemView.findViewById(R.id.rl_play_panel);
            playButton = itemView.findViewById(R.id.iv_play);
            playTimeText = itemView.findViewById(R.id.tv_play_time);
            seekBar = itemView.findViewById(R.id.seekbar_play);
            freeBadge = itemView.findViewById(R.id.iv_free);
            divider = itemView.findViewById(R.id.line);
        }

        public void bind(LibMusic music, int position) {
            if (music == null) {
                return;
            }

            Glide.with(itemView.getContext())
                    .load(EffectResourceManager.getInstance().getPreviewUrl(music.originalCategory))
                    .apply(requestOptions)
                    .into(coverImage);
            // The free badge appears only for paid tracks while the pro unlock is off.
            freeBadge.setVisibility(!PurchaseManager.proUnlocked && !music.free ? View.VISIBLE : View.GONE);

            nameText.setText(music.getShowName());
            tagText.setText(music.tag.getFirstTag());
            durationText.setText(music.getDuration());

            // 1) collectButton

            boolean selected = isSelected(music);
            collectButton.setSelected(selected);
            // selected is captured at bind time, so a tap toggles from the state that was drawn;
            // the refresh after the toggle rebinds with the new state.
            collectButton.setOnClickListener(view -> onCollectClick(selected, music, position, view));

            // 2) 下载信息

            DownloadState state = EffectResourceManager.getInstance().checkMusicStatus(music.filename);
            // SUCCESS shows the select button, ING shows the stored percent, and every other state
            // shows the download button.
            if (state == DownloadState.SUCCESS) {
                downloadButton.setVisibility(View.GONE);
                selectButton.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.GONE);
            } else if (state == DownloadState.ING) {
                downloadButton.setVisibility(View.GONE);
                selectButton.setVisibility(View.GONE);
                progressText.setVisibility(View.VISIBLE);
                progressText.setText(music.downloadingProgress + "%");
            } else {
                downloadButton.setVisibility(View.VISIBLE);
                selectButton.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
            }

            // 3) 播放信息

            File musicFile = EffectResourceManager.getInstance().getMusicFile(music.filename);
            // The panel opens only on the row that owns the player, and only when its file is on
            // disk.
            if (isCurrentMusic(music) && musicFile.exists()) {
                playPanel.setVisibility(View.VISIBLE);
                playButton.setSelected(playing);
                divider.setVisibility(View.GONE);
                if (playbackStarted && mediaPlayer != null) {
                    // Reading the live position here is how the progress loop's refreshes move the
                    // bar: 45000 ms into a 180000 ms track gives 25.
                    playPosition = mediaPlayer.getCurrentPosition();
                    float seekBarProgress = playPosition * 100.0F / mediaPlayer.getDuration();
                    seekBar.setProgress((int) seekBarProgress);
                    playTimeText.setText(TimeUtils.formatDuration(playPosition));
                } else {
                    // Before the first start, for example while still preparing, the panel shows a
                    // zero position.
                    seekBar.setProgress(0);
                    playTimeText.setText("00:00");
                }
            } else {
                playPanel.setVisibility(View.GONE);
                divider.setVisibility(View.VISIBLE);
            }

            // Listeners are set again on every bind because holders are recycled and each lambda
            // captures this row's music and position.
            bindItemClick(music, position, playButton);

            bindSeekBar(position);
            bindDownloadClick(music, position);
            bindPlayClick(music, position);
            bindSelectClick(music, position);
        }

        // 收藏点击
        private void onCollectClick(boolean selected, LibMusic music, int position, View view) {
            if (selected) {
                removeSelected(music);
            } else {
                addSelected(music);
            }
            if (refreshOnChange) {
                notifyDataSetChanged();
            } else {
                notifyItemChanged(position);
            }
        }

        private void bindPlayClick(LibMusic music, int position) {
            playButton.setOnClickListener(view -> onPlayClick(music, position, view));
        }

        /**
         * Three cases: a playing track pauses; while preparing, a started track resumes, otherwise
         * the player is prepared again from the last recorded playPosition; when idle, only a
         * track that has started once resumes, so after stopPlayback a tap here does nothing.
         */
        private void onPlayClick(LibMusic music, int position, View view) {
            if (playing) {
                pausePlayback();
            } else if (preparing) {
                if (playbackStarted) {
                    resumePlayback(music, position);
                } else {
                    preparePlayer(music, position, playPosition);
                }
            } else {
                if (playbackStarted) {
                    resumePlayback(music, position);
                }
            }
            // Recorded so that a later download success for this track starts it; the row is then
            // redrawn to flip the play icon.
            selectedFilename = music.filename;
            notifyItemChanged(position);
        }

        private void bindSelectClick(LibMusic music, int position) {
            selectButton.setOnClickListener(view -> {
                onSelectClick(music, view);
            });
        }

        private void onSelectClick(LibMusic music, View view) {
            // Free tracks, or any track once pro is unlocked, go to onMusicClick; other tracks go
            // to onVipMusicClick.
            if (music.free || PurchaseManager.proUnlocked) {
                selectedFilename = music.filename;
                if (listener != null) {
                    listener.onMusicClick(music);
                }
            } else {
                if (listener != null) {
                    listener.onVipMusicClick(music);
                }
            }
        }

        private void bindDownloadClick(LibMusic music, int position) {
            downloadButton.setOnClickListener(view -> {
                onDownloadClick(music, position, view);
            });
        }

        private void onDownloadClick(LibMusic music, int position, View view) {
            startDownload(music, position);
        }

        private void startDownload(LibMusic music, int position) {
            // Paid tracks without the unlock are handed to the VIP callback and go no further;
            // allowed tracks become the auto-play target.
            if (music.free || PurchaseManager.proUnlocked) {
                selectedFilename = music.filename;
            } else {
                if (listener != null) {
                    listener.onVipMusicClick(music);
                }
                return;
            }
            // A request is made only in the FAIL state; downloading or downloaded tracks return
            // here without a new request.
            if (EffectResourceManager.getInstance().checkMusicStatus(music.filename) != DownloadState.FAIL) {
                return;
            }
            EffectResourceManager.getInstance().downloadMusic(music.filename, music, (filename, currentSize, totalSize, state) -> onDownloadProgress(music, position, filename, currentSize, totalSize, state)
            );
            // Redraw so the row switches to its progress label.
            notifyItemChanged(position);
        }

        private void onDownloadProgress(LibMusic music, int position, String filename, long currentSize, long totalSize, DownloadState state) {
            // Float math keeps the fraction, where long division would give 0 until the end: 300
            // of 1000 bytes gives 30.
            music.downloadingProgress = (int) (1f * currentSize / totalSize * 100);
            // Rows are refreshed only at multiples of 5% or on a final state, which limits UI
            // posts; the redraw is posted to the UI thread because RecyclerView notifications must
            // run there.
            if (music.downloadingProgress % 5 == 0
                    || state != DownloadState.ING) {
                ThreadUtil.runOnUiThread(() -> refreshItem(position));
            }
            // Auto-play happens only for the track last targeted; setMusicList and releasePlayer
            // set selectedFilename to null, which cancels it.
            if (state == DownloadState.SUCCESS
                    && selectedFilename != null
                    && selectedFilename.equals(music.filename)) {
                ThreadUtil.runOnUiThread(() -> {
                    preparePlayer(music, position, 0);
                    // A full refresh closes the play panel on whichever row played before.
                    refreshAll();
                });
            }
        }

        private void refreshItem(int position) {
            notifyItemChanged(position);
        }

        private void refreshAll() {
            notifyDataSetChanged();
        }

        private void bindItemClick(LibMusic music, int position, View play) {
            itemView.setOnClickListener(view -> onItemClick(music, play, position, view));
        }

        /**
         * Row taps: locked tracks go to the VIP callback; the current track uses the play button's
         * toggle; a downloaded track starts from 0 with a full refresh so the old row's panel
         * closes; otherwise the track is downloaded and starts when it succeeds.
         */
        private void onItemClick(LibMusic music, View play, int position, View view) {
            if (!music.free && !PurchaseManager.proUnlocked) {
                // 不用播放
                if (listener != null) {
                    listener.onVipMusicClick(music);
                }
                return;
            }
            if (isCurrentMusic(music)) {
                play.callOnClick();
            } else {
                if (EffectResourceManager.getInstance().getMusicFile(music.filename).exists()) {
                    // 可以播放
                    preparePlayer(music, position, 0);
                    notifyDataSetChanged();
                } else {
                    // 下载
                    startDownload(music, position);
                }
            }
        }

        private void bindSeekBar(int position) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Dragging pauses a started track; a track that has not started is stopped
                    // entirely, which clears playingMusic.
                    if (playbackStarted) {
                        pausePlayback();
                    } else {
                        stopPlayback();
                    }
                    notifyItemChanged(position);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Progress is read as a percent of the duration: 25 on a 180000 ms track seeks
                    // to 45000 ms. Playback stays paused until play is tapped.
                    float progress = seekBar.getProgress() / 100f;
                    if (playbackStarted && mediaPlayer != null) {
                        mediaPlayer.seekTo((int) (progress * mediaPlayer.getDuration()));
                    }
                }
            });
        }
    }

    /**
     * Matches by filename. If the list changes during the scan, the exception is caught and the
     * track counts as not selected.
     */
    private boolean isSelected(LibMusic music) {
        if (music == null) {
            return false;
        }
        if (selectedList == null) {
            return false;
        }
        try {
            for (LibMusic temp : selectedList) {
                if (temp.filename.equals(music.filename)) {
                    return true;
                }
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void removeSelected(LibMusic music) {
        if (music == null) {
            return;
        }
        if (selectedList == null) {
            return;
        }
        // Only the first match is removed, and the break right after remove is required:
        // continuing the for-each after a removal would throw ConcurrentModificationException.
        for (LibMusic temp : selectedList) {
            if (temp.filename.equals(music.filename)) {
                selectedList.remove(temp);
                break;
            }
        }
    }

    private void addSelected(LibMusic music) {
        if (music == null) {
            return;
        }
        if (selectedList == null) {
            return;
        }
        // There is no duplicate check; onCollectClick adds only after isSelected returned false.
        selectedList.add(music);
        // 收藏列表需要的信息
        music.originalCategory = category == null ? "" : category;
    }

    /**
     * 准备播放，跳转到指定 position
     */
    private void preparePlayer(LibMusic music, int position, int seekTo) {
        if (music == null) {
            return;
        }
        try {
            // Flags are set before the async prepare so that taps during preparation take the
            // preparing branch of onPlayClick.
            playing = false;
            playbackStarted = false;
            preparing = true;

            playingMusic = music;
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            } else {
                try {
                    if (playing) {
                        mediaPlayer.stop();
                    }
                    // reset puts the reused player back into its idle state so setDataSource can
                    // be called again.
                    mediaPlayer.reset();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            File file = EffectResourceManager.getInstance().getMusicFile(music.filename);
            if (!file.exists()) {
                return;
            }
            mediaPlayer.setDataSource(file.getPath());
            mediaPlayer.setOnCompletionListener(this::onPlayCompleted);
            // The seek target and row reach onPrepared through this lambda.
            mediaPlayer.setOnPreparedListener(player -> onPrepared(seekTo, music, position, player));
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepareAsync returns at once; playback begins in onPrepared.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the flags return to idle, leaving no preparation pending.
            playbackStarted = false;
            preparing = false;
        }
    }

    /**
     * playbackStarted stays true, so a later tap resumes the track; the progress loop ends because
     * playing is now false.
     */
    private void onPlayCompleted(MediaPlayer player) {
        playing = false;
        preparing = false;
    }

    /**
     * Seeks to the requested offset (0 for a new track, playPosition when preparing again),
     * starts, marks playback as begun and starts the refresh loop.
     */
    private void onPrepared(int seekTo, LibMusic music, int position, MediaPlayer player) {
        try {
            mediaPlayer.seekTo(seekTo);
            mediaPlayer.start();

            playing = true;
            playbackStarted = true;
            preparing = false;

            startProgressUpdates(music, position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached only after a first start, when paused or completed; it starts a new refresh loop
     * because the earlier one ended when playing went false.
     */
    private void resumePlayback(LibMusic music, int position) {
        try {
            mediaPlayer.start();
            playing = true;
            startProgressUpdates(music, position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pausePlayback() {
        // pause is called only while playing; the flag is cleared either way.
        if (playing) {
            try {
                mediaPlayer.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        playing = false;
    }

    /**
     * Ends playback but keeps the player; clearing playingMusic closes the panel on the next bind
     * and ends the refresh loop.
     */
    public void stopPlayback() {
        if (playing) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        playbackStarted = false;
        playing = false;
        preparing = false;
        playingMusic = null;
    }

    public void releasePlayer() {
        playingMusic = null;
        selectedFilename = null;
        playing = false;

        // The player is detached from the field first, so later prepares create a new one while
        // stop and release run on a background thread.
        MediaPlayer finalPlayer = mediaPlayer;
        mediaPlayer = null;

        ThreadUtil.runBackground(() -> releaseMediaPlayer(finalPlayer));
    }

    private static void releaseMediaPlayer(MediaPlayer finalPlayer) {
        if (finalPlayer != null) {
            try {
                finalPlayer.stop();
                finalPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
                if (finalPlayer != null) {
                    finalPlayer.release();
                }
            }
        }
    }

    public void reset() {
        // Clears flags and playingMusic first, then frees the player.
        stopPlayback();
        releasePlayer();
    }

    /**
     * Same track means the same originalCategory and the same filename, so one file listed under
     * two categories counts as two different rows.
     */
    private boolean isCurrentMusic(LibMusic music) {
        if (music == null) {
            return false;
        }
        try {
            return playingMusic != null
                    && playingMusic.originalCategory != null
                    && playingMusic.originalCategory.equals(music.originalCategory)
                    && playingMusic.filename != null
                    && playingMusic.filename.equals(music.filename);
        } catch (NullPointerException e) {
            return false;
        }
    }

    private void startProgressUpdates(LibMusic music, int position) {
        ThreadUtil.runBackground(() -> keepUpdatingProgress(music, position));
    }

    /**
     * Polls while this track is current and playing; each tick posts a redraw of its row, and bind
     * reads the player's position. Pause, stop, completion, release or a new track ends the loop.
     */
    private void keepUpdatingProgress(LibMusic music, int position) {
        // 每 0.3 秒刷新一次
        while (isCurrentMusic(music) && playing) {
            ThreadUtil.runOnUiThread(() -> notifyItemAt(position));
            try {
                Thread.currentThread().sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyItemAt(int position) {
        notifyItemChanged(position);
    }

    /**
     * onMusicClick picks an allowed track; onVipMusicClick fires when a locked track is tapped,
     * downloaded or selected.
     */
    public interface OnMusicClickListener {
        void onMusicClick(LibMusic music);
        void onVipMusicClick(LibMusic music);
    }


}
