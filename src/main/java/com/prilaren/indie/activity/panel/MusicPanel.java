/*
 * Runs the video editor's background-music panel, which adds, removes, crops and sets the volume
 * of one Music track laid under the video. The first call to setPanelVisible(true) inflates the
 * panel from a view stub and wires every control. addMusic and loadMusic open an AudioCropper to
 * read the file and a MediaPlayerWrapper to play it, then fill in the crop view. The cropper is
 * handed to a background task that draws the waveform and then destroys it. Opening the panel, the
 * crop sub-panel and the volume sub-panel each snapshot the fields they edit, so that cancel can
 * restore them, and mediaInfo must be set before the panel is first shown.
 */
package com.prilaren.indie.activity.panel;

import android.content.Intent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.prilaren.indie.AppState;
import com.prilaren.indie.activity.EditActivity;
import com.prilaren.indie.activity.MusicActivity;
import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.bean.Music;
import com.prilaren.indie.config.AnalyticsHelper;
import com.prilaren.indie.jni.AudioCropper;
import com.prilaren.indie.media.audio.MediaPlayerWrapper;
import com.prilaren.indie.media.render.EffectRenderer;
import com.prilaren.indie.util.AnimUtils;
import com.prilaren.indie.util.ScreenUtils;
import com.prilaren.indie.util.ToastUtils;
import com.prilaren.indie.view.MusicCropView;
import com.prilaren.utils.ThreadUtil;
import com.ryzenrise.indie.cn.R;

import java.io.File;

public class MusicPanel {

    private static final String TAG = MusicPanel.class.getSimpleName();

    /**
     * Converted from 135 dp to pixels once, when the class loads, and passed as the end size to
     * every expand and collapse animation of the panel and its sub-panels.
     */
    private static final int slideDistance = ScreenUtils.dp2px(135.0f);

    public MediaInfo mediaInfo;
    /**
     * The track attached now, or null when there is none; the crop and volume controls edit this
     * object in place.
     */
    public Music currentMusic;
    /**
     * Used only to set the video's own volume; while it is null, setPlayerVolume does nothing.
     */
    public EffectRenderer mediaController;

    private EditActivity activity;
    private RelativeLayout rootView;

    private RelativeLayout musicPanel;
    private TextView addButton, removeButton, cropButton, volumeButton;
    private ImageView cancelButton, doneButton;

    private MusicCropView cropView;
    private ConstraintLayout menuPanel, cropPanel, volumePanel;

    private SeekBar videoVolumeSeekBar, musicVolumeSeekBar;
    private ImageView videoVolumeIcon, musicVolumeIcon;
    /**
     * Snapshot taken when the volume sub-panel opens, written back by its cancel button.
     */
    private float savedVolume, savedMusicVolume;

    private MediaPlayerWrapper audioPlayer;

    /**
     * Snapshot taken when the crop sub-panel opens, written back by its cancel button.
     */
    private long savedStartTimeUs, savedDurationInVideo;
    /**
     * savedMusic is the same object as currentMusic, not a copy, so its start, duration and volume
     * are stored in separate fields; otherwise later in-place edits would overwrite the values to
     * restore.
     */
    private Music savedMusic;
    private long savedMusicStartUs, savedMusicDurationInVideo;
    private float savedMusicOwnVolume;

    /**
     * Ensures the missing-stub analytics event is sent at most once per instance, however often
     * inflation fails.
     */
    private boolean reportMissing = true;

    public MusicPanel(EditActivity activity, RelativeLayout mRootView) {
        this.activity = activity;
        rootView = mRootView;
    }

    /**
     * Returns true at once after a successful first call. If anything throws while inflating,
     * musicPanel stays null, so the next call tries again.
     */
    private boolean inflatePanel() {
        if (musicPanel != null) {
            return true;
        }

        try {
            ViewStub viewStub = rootView.findViewById(R.id.stub_panel_music);
            viewStub.inflate();
        } catch (Exception e) {
            if (reportMissing) {
                reportMissing = false;
                AnalyticsHelper.logEventWithTwoParams("bug捕获统计", "music_panel_not_found", "1.9.7");
            }

            return false;
        }

        // Views are looked up through rootView because the inflated layout takes the stub's place
        // in that hierarchy.
        musicPanel = rootView.findViewById(R.id.rl_music_panel);
        addButton = rootView.findViewById(R.id.tv_music_add);
        removeButton = rootView.findViewById(R.id.tv_music_remove);
        cropButton = rootView.findViewById(R.id.tv_music_crop);
        volumeButton = rootView.findViewById(R.id.tv_music_volume);
        cancelButton = rootView.findViewById(R.id.iv_music_cancel);
        doneButton = rootView.findViewById(R.id.iv_music_done);
        cropView = rootView.findViewById(R.id.view_music_crop);
        menuPanel = rootView.findViewById(R.id.cl_music_menu_panel);
        cropPanel = rootView.findViewById(R.id.cl_music_crop_panel);
        volumePanel = rootView.findViewById(R.id.cl_music_volume_panel);
        videoVolumeSeekBar = rootView.findViewById(R.id.seekbar_video_volume);
        musicVolumeSeekBar = rootView.findViewById(R.id.seekbar_music_volume);
        videoVolumeIcon = rootView.findViewById(R.id.iv_video_volume);
        musicVolumeIcon = rootView.findViewById(R.id.iv_music_volume);

        // Listeners are attached only after every lookup, since they read these fields; the crop
        // and volume cancel/done buttons are looked up inside their own init methods.
        initCancelListener();
        initDoneListener();
        initAddListener();
        initRemoveListener();
        initCropListener();
        initCropCancelListener();
        initWaveScrollListener();
        initCropDoneListener();
        initVolumeListeners();
        initSeekBars();

        // Reads mediaInfo outside the try block, so mediaInfo must be assigned before the panel is
        // first shown.
        updateButtons(currentMusic == null, mediaInfo.hasAudioTrack);
        return true;
    }

    /**
     * On show, inflates if needed, snapshots the current track and slides the panel in; on hide,
     * slides it out. The result tells whether the panel view exists, so a failed inflation returns
     * false.
     */
    public boolean setPanelVisible(boolean show) {
        if (show) {
            inflatePanel();
            savedMusic = currentMusic;
            if (savedMusic != null) {
                savedMusicStartUs = savedMusic.starTimeUs;
                savedMusicDurationInVideo = savedMusic.durationInVideo;
                savedMusicOwnVolume = savedMusic.volume;
            }
            AnimUtils.expand(musicPanel, 0, slideDistance);
            AnalyticsHelper.logEvent("功能完成_音乐进入");
        } else {
            AnimUtils.collapse(musicPanel, slideDistance, 0);
        }

        return musicPanel != null;
    }

    private void initCancelListener() {
        cancelButton.setOnClickListener(this::onCancelClick);
    }

    /**
     * With no track when the panel opened, cancel simulates a remove click and drops any track
     * added since. Otherwise it restores the saved crop and volume onto the saved track and
     * reloads it, which replaces any other track picked in between.
     */
    private void onCancelClick(View v) {
        setPanelVisible(false);
        activity.setControlsVisible(true);
        if (savedMusic == null) {
            removeButton.callOnClick();
        } else {
            // Playback is paused before the player is swapped by loadMusic and restarted 100 ms
            // later.
            activity.pausePlayback();

            savedMusic.starTimeUs = savedMusicStartUs;
            savedMusic.durationInVideo = savedMusicDurationInVideo;
            savedMusic.volume = savedMusicOwnVolume;
            loadMusic(savedMusic);

            ThreadUtil.postDelayed(this::refreshActivity, 100);
        }
    }

    /**
     * The activity may finish during the 100 ms delay, so playback restarts only if it is still
     * alive.
     */
    private void refreshActivity() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        activity.startPlayback();
    }

    private void initDoneListener() {
        doneButton.setOnClickListener(this::onDoneClick);
    }

    /**
     * Keeps the edits as they are; only the panel-open snapshot is left behind unused.
     */
    private void onDoneClick(View v) {
        setPanelVisible(false);
        activity.setControlsVisible(true);

        AppState.musicCategoryIndex = 1;

        if (currentMusic != null) {
            AnalyticsHelper.logEvent("功能完成_音乐完成");
        }
    }

    /**
     * The first flag means "no track attached". Remove and crop need a track; volume stays on
     * while the video has its own audio. For example, with no track and no video audio, all three
     * are off; with no track but video audio, only volume is on.
     */
    private void updateButtons(boolean removeButtonEnable, boolean videoVolumeEnable) {
        removeButton.setEnabled(!removeButtonEnable);
        cropButton.setEnabled(!removeButtonEnable);
        volumeButton.setEnabled(!removeButtonEnable || videoVolumeEnable);
    }

    private void initRemoveListener() {
        removeButton.setOnClickListener(this::onRemoveClick);
    }

    /**
     * savedMusic is left as it is, so cancelling the panel afterwards can bring the removed track
     * back.
     */
    private void onRemoveClick(View v) {
        pausePlayer();
        releasePlayer();
        currentMusic = null;

        updateButtons(true, mediaInfo.hasAudioTrack);
    }

    private void initAddListener() {
        addButton.setOnClickListener(this::onAddClick);
    }

    private void onAddClick(View v) {
        openMusicPicker();
    }

    /**
     * Returns without effect if the file is missing or the panel was never inflated (cropView
     * null). Unlike loadMusic, it resets the crop to the track's start at full volume and then
     * opens the crop sub-panel.
     */
    public void addMusic(Music music) {
        if (music == null || !new File(music.path).exists() || mediaInfo == null || cropView == null || cropButton == null) {
            return;
        }

        if (music.libMusicCategory != null && music.libMusicName != null) {
            String eventName = String.format("音乐资源_%s_%s_添加", music.libMusicCategory, music.libMusicName);
            AnalyticsHelper.logUserEvent(eventName, "2.1.0");
        }

        // The old player is dropped first, so a failed load leaves no track playing.
        releasePlayer();

        AudioCropper cropper = null;
        try {
            cropper = new AudioCropper(music.path);
            // A cropper already marked destroyed right after construction is treated as a file
            // that could not be loaded.
            if (cropper.isDestroy()) {
                releaseCropper(cropper);
                releasePlayer();
                ToastUtils.showShortToast("The file load failed");
                return;
            }

            audioPlayer = new MediaPlayerWrapper(music.path);

            // The cropper's duration is scaled by one million into microseconds, e.g. 3.5 becomes
            // 3,500,000.
            music.durationUs = (long) (cropper.getDuration() * 1000000.0);
            music.starTimeUs = 0;
            // The music covers at most the cut video. For example, a 200 s track under a 30 s cut
            // gives durationInVideo 30,000,000 µs.
            music.durationInVideo = Math.min(music.durationUs, mediaInfo.getCutDuration());
            music.startInVideoUs = 0;
            music.volume = 1.0f;

            currentMusic = music;

            setPlayerVolume(mediaInfo.volume);
            // Seek bar progress is volume times 100, truncated by the cast; 0.75 becomes 75.
            videoVolumeSeekBar.setProgress((int) (mediaInfo.volume * 100));
            musicVolumeSeekBar.setProgress((int) (currentMusic.volume * 100));

            cropView.setMedia(mediaInfo, currentMusic);

            updateButtons(false, mediaInfo.hasAudioTrack);

            // From here the waveform task owns the cropper and destroys it when done.
            requestWaveform(cropper);

            // Clicking crop in code also takes the crop snapshot that onCropClick stores.
            cropButton.callOnClick();
        } catch (Exception e) {
            e.printStackTrace();

            releaseCropper(cropper);
            releasePlayer();
            ToastUtils.showShortToast("The file load failed");
        }
    }

    /**
     * Restores a track whose crop and volume are already set, so these are kept, and the crop
     * panel is not opened. A null track or missing file clears currentMusic after the old player
     * is released.
     */
    public void loadMusic(Music music) {
        releasePlayer();

        AudioCropper cropper = null;

        if (music == null || !new File(music.path).exists()) {
            currentMusic = null;
            return;
        }

        try {
            cropper = new AudioCropper(music.path);
            if (cropper.isDestroy()) {
                releaseCropper(cropper);
                releasePlayer();
                ToastUtils.showShortToast("The file load failed");
                return;
            }

            audioPlayer = new MediaPlayerWrapper(music.path);

            currentMusic = music;

            setPlayerVolume(mediaInfo.volume);
            // The track's own volume goes to its player; the video volume is set through
            // mediaController just above.
            audioPlayer.setVolume(music.volume);
            videoVolumeSeekBar.setProgress((int) (mediaInfo.volume * 100));
            musicVolumeSeekBar.setProgress((int) (currentMusic.volume * 100));

            cropView.setMedia(mediaInfo, currentMusic);

            updateButtons(false, mediaInfo.hasAudioTrack);

            requestWaveform(cropper);
        } catch (Exception e) {
            e.printStackTrace();

            releaseCropper(cropper);
            releasePlayer();
            ToastUtils.showShortToast("The file load failed");
        }
    }

    public void releaseCropper(AudioCropper cropper) {
        if (cropper != null) {
            cropper.destroy();
        }
    }

    /**
     * Clearing the field makes repeated calls do nothing and lets other methods' null checks see
     * that no track is playing.
     */
    public void releasePlayer() {
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * Moves decoding off the calling thread, since reading the whole track's PCM can take a while.
     */
    private void postWaveform(AudioCropper cropper, Object dataPointCount) {
        ThreadUtil.runBackground(() -> updateWaveform(cropper, dataPointCount));
    }

    // The waveform is decoded once the crop view reports how many samples it needs.
    private void requestWaveform(AudioCropper cropper) {
        cropView.requestPosition(dataPointCount -> postWaveform(cropper, dataPointCount));
    }

    /**
     * Runs on a background thread. It bails out if the cropper is gone, there is no track, the
     * activity is invalid or the view asked for zero points. Otherwise it reads the whole track,
     * from 0 to durationUs, reduced to the requested number of samples.
     */
    private void updateWaveform(AudioCropper cropper, Object dataPointCount) {
        try {
            if (cropper == null || cropper.isDestroy() || currentMusic == null || currentMusic.durationUs <= 0) {
                return;
            }

            if (dataPointCount == null || (int) dataPointCount == 0
                    || activity == null || activity.isActivityInvalid()) {
                return;
            }

            short[] data = cropper.getPCMArray(0L, currentMusic.durationUs, (int) dataPointCount);
            if (data == null) {
                // A null result becomes a one-sample array, so the crop view always receives an
                // array.
                data = new short[1];
            }
            cropView.onWaveData(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cropper exists only to produce the waveform, so it is destroyed once this
            // attempt ends.
            if (cropper != null && !cropper.isDestroy()) {
                releaseCropper(cropper);
            }
        }
    }

    /**
     * Uses stop rather than a pause, and resumePlayer starts again from the crop start, not from
     * where playback stopped.
     */
    private void pausePlayer() {
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
    }

    /**
     * Only restarts when a track exists and its player is idle, so a second resume while playing
     * does not restart it.
     */
    private void resumePlayer() {
        if (audioPlayer != null && !audioPlayer.isPlaying() && currentMusic != null) {
            audioPlayer.play(currentMusic.starTimeUs);
        }
    }

    public void onResume() {
        resumePlayer();
    }

    public void onPause() {
        pausePlayer();
    }

    public void onStop() {
        pausePlayer();
    }

    public void onHide() {
        pausePlayer();
    }

    /**
     * Exactly one of the menu and crop sub-panels is shown: the one expanded replaces the other,
     * which is set to GONE.
     */
    private void showCropPanel(boolean show) {
        if (show) {
            AnimUtils.expand(cropPanel, 0, slideDistance);
            menuPanel.setVisibility(View.GONE);
        } else {
            AnimUtils.expand(menuPanel, 0, slideDistance);
            cropPanel.setVisibility(View.GONE);
        }
    }

    private void initCropListener() {
        cropButton.setOnClickListener(this::onCropClick);
    }

    /**
     * Does nothing without a track. Otherwise it snapshots start and duration so that crop cancel
     * can revert the drag.
     */
    private void onCropClick(View v) {
        if (currentMusic == null) {
            return;
        }

        showCropPanel(true);
        savedStartTimeUs = currentMusic.starTimeUs;
        savedDurationInVideo = currentMusic.durationInVideo;
    }

    private void initCropCancelListener() {
        rootView.findViewById(R.id.iv_music_crop_cancel).setOnClickListener(this::onCropCancelClick);
    }

    private void onCropCancelClick(View v) {
        // Only the start is compared, because dragging the waveform changes starTimeUs alone; an
        // unchanged start means nothing needs reverting.
        if (currentMusic == null || currentMusic.starTimeUs == savedStartTimeUs) {
            showCropPanel(false);
            return;
        }

        // The crop view is moved back to the saved start before the fields are restored, and
        // playback is then paused and resumed.
        cropView.setProgress(savedStartTimeUs, currentMusic.durationUs);
        showCropPanel(false);
        currentMusic.starTimeUs = savedStartTimeUs;
        currentMusic.durationInVideo = savedDurationInVideo;

        activity.pauseAndResume();
    }

    private void initCropDoneListener() {
        rootView.findViewById(R.id.iv_music_crop_done).setOnClickListener(this::onCropDoneClick);
    }

    private void onCropDoneClick(View v) {
        showCropPanel(false);
    }

    private void initWaveScrollListener() {
        cropView.setWaveScrollListener(new MusicCropView.WaveScrollListener() {
            @Override
            public void onDragStart() {
                activity.pausePlayback();
            }

            @Override
            public void onScroll(float progress) {
            }

            @Override
            public void onScrollEnd(float progress) {
                if (currentMusic != null) {
                    // Progress is a fraction of the whole track. For example, with a 60 s track,
                    // 30 s in the video and progress 0.8, the start becomes 48 s; 48 + 30 exceeds
                    // 60, so it is pulled back to 30 s.
                    currentMusic.starTimeUs = (long) (progress * currentMusic.durationUs);
                    // keep the selected range inside the music track
                    if (currentMusic.starTimeUs + currentMusic.durationInVideo > currentMusic.durationUs) {
                        currentMusic.starTimeUs = currentMusic.durationUs - currentMusic.durationInVideo;
                    }
                    // Floors the start at zero for the case where durationInVideo is longer than
                    // the track and the clamp above goes negative.
                    currentMusic.starTimeUs = Math.max(0, currentMusic.starTimeUs);
                }

                // Restarts playback whether or not a track is set, matching the pause in
                // onDragStart.
                activity.startPlayback();
            }
        });
    }

    private void initVolumeListeners() {
        volumeButton.setOnClickListener(this::onVolumeClick);
        rootView.findViewById(R.id.iv_music_volume_cancel).setOnClickListener(this::onVolumeCancel);
        rootView.findViewById(R.id.iv_music_volume_done).setOnClickListener(this::onVolumeDone);
    }

    /**
     * Snapshots both volumes, using 1.0 for the music when no track exists. It shows 0 and
     * disables the video bar when the video has no audio, and does the same for the music bar when
     * no track exists.
     */
    private void onVolumeClick(View v) {
        showVolumePanel(true);

        savedVolume = mediaInfo.volume;
        savedMusicVolume = currentMusic != null ? currentMusic.volume : 1.0f;

        videoVolumeSeekBar.setProgress(mediaInfo.hasAudioTrack ? (int) (mediaInfo.volume * 100) : 0);
        musicVolumeSeekBar.setProgress(currentMusic != null ? (int) (currentMusic.volume * 100) : 0);

        videoVolumeSeekBar.setEnabled(mediaInfo.hasAudioTrack);
        videoVolumeIcon.setEnabled(mediaInfo.hasAudioTrack);
        musicVolumeSeekBar.setEnabled(currentMusic != null);
        musicVolumeIcon.setEnabled(currentMusic != null);
    }

    /**
     * Restores both players, both bars and both model fields from the snapshot, undoing every drag
     * made since the sub-panel opened.
     */
    private void onVolumeCancel(View v) {
        showVolumePanel(false);

        setPlayerVolume(savedVolume);
        if (audioPlayer != null) {
            audioPlayer.setVolume(savedMusicVolume);
        }
        videoVolumeSeekBar.setProgress((int) (savedVolume * 100));
        musicVolumeSeekBar.setProgress((int) (savedMusicVolume * 100));
        mediaInfo.volume = savedVolume;
        if (currentMusic != null) {
            currentMusic.volume = savedMusicVolume;
        }
    }

    private void onVolumeDone(View v) {
        showVolumePanel(false);
    }

    public void setPlayerVolume(float volume) {
        if (mediaController == null) {
            return;
        }
        mediaController.setVolume(volume);
    }

    /**
     * Both listeners act only on user drags, so the setProgress calls in load and cancel never
     * write back into the model. Progress is divided by 100; 40 becomes 0.4.
     */
    private void initSeekBars() {
        videoVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mediaInfo != null) {
                    float volume = 1f * progress / 100;
                    setPlayerVolume(volume);
                    mediaInfo.volume = volume;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        musicVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && currentMusic != null) {
                    float volume = 1f * progress / 100;

                    currentMusic.volume = volume;

                    if (audioPlayer != null) {
                        audioPlayer.setVolume(volume);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Works like showCropPanel, swapping the menu for the volume sub-panel.
     */
    private void showVolumePanel(boolean show) {
        if (show) {
            AnimUtils.expand(volumePanel, 0, slideDistance);
            menuPanel.setVisibility(View.GONE);
        } else {
            AnimUtils.expand(menuPanel, 0, slideDistance);
            volumePanel.setVisibility(View.GONE);
        }
    }

    /**
     * Request code 100 identifies this pick when the activity receives the result.
     */
    private void openMusicPicker() {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, MusicActivity.class);
        activity.startActivityForResult(intent, 100);
    }

    /**
     * Frees only the player; a cropper is destroyed by its waveform task.
     */
    public void release() {
        releasePlayer();
    }

    public void onTimeRange(long startTimeUs, long durationUs, long startTime, long totalDuration) {
    }
}
