/*
 * Opens the save screen with a SavedMedia for a photo or a video and checks what it shows, saves,
 * shares and where its buttons lead. Some tests take the user's whole path through the camera,
 * pushing frames until the shot appears. Others call openSaveActivity on the home screen directly,
 * with files written by the test. For videos, the player's reported length is registered for the
 * clean file, and the surface callbacks are fired by hand so playback can start. One MainActivity
 * is kept per test so that later screens return to it.
 */
package com.prilaren.indie.savevip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.indie.AppState;
import com.prilaren.indie.bean.Video;
import com.prilaren.indie.activity.MainActivity;
import com.prilaren.indie.activity.SaveActivity;
import com.prilaren.indie.activity.VipActivity;
import com.prilaren.indie.bean.SavedMedia;
import com.prilaren.indie.config.MediaStorage;
import com.prilaren.indie.dialog.InteractDialog;
import com.prilaren.indie.media.CameraSurfaces;
import com.prilaren.indie.media.view.CameraView;
import com.prilaren.indie.testing.AppDriver;
import com.prilaren.indie.testing.AppTest;
import com.prilaren.indie.view.SwitchButton;
import com.ryzenrise.indie.cn.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

/** The save screen, opened with the intent the home screen builds for a finished shot. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveScreenTest extends AppTest {

    /**
     * Set by the first openSaved or shootPhotoAndDone call. Later openSaved calls wait for this
     * screen to be resumed instead of starting the app again.
     */
    private MainActivity main;

    /** A shot as the camera leaves it: the watermarked copy in DCIM/Indie, the clean one in temp. */
    private SaveActivity openSaved(boolean video, int durationMs) throws Exception {
        // The watermarked copy gets a fresh path in the album, a video or photo path to match the
        // media type.
        return openSaved(video, durationMs, video ? MediaStorage.newVideoPath() : MediaStorage.newPhotoPath());
    }

    private SaveActivity openSaved(boolean video, int durationMs, String watermarked) throws Exception {
        // The first call starts the app. Later calls in the same test expect the previous save
        // screen to have returned to the home screen.
        main = main == null ? AppDriver.startApp() : AppDriver.waitFor(MainActivity.class);
        SavedMedia media = new SavedMedia();
        media.isVideo = video;
        media.width = 720;
        media.height = 1280;
        media.hasWatermarkMedia = watermarked;
        // For a video, ".mp4" is added to the temp path, and the player's media info is keyed to
        // that exact path.
        media.noWatermarkMedia = MediaStorage.newTempPhotoPath() + (video ? ".mp4" : "");
        Files.write(new File(media.hasWatermarkMedia).toPath(), "with watermark".getBytes());
        Files.write(new File(media.noWatermarkMedia).toPath(), "clean".getBytes());
        if (video) {
            // plays for a second either way; the length it reports is durationMs
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 10);
            // The length reported on play is set apart from the 1000 ms the player runs, so a zero
            // length can be tested with a player that still plays.
            info.duration = durationMs;
            // The info is registered for the clean file, the one the screen plays.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media.noWatermarkMedia), info);
        }
        AppDriver.onMain(() -> main.openSaveActivity(media));
        return AppDriver.waitFor(SaveActivity.class);
    }

    /** The user's path: home screen, photo mode, shutter, Done on the shot. */
    private SaveActivity shootPhotoAndDone() {
        main = AppDriver.startApp();
        CameraView camera = main.findViewById(R.id.view_camera);
        // Camera surfaces are created by hand, since there is no real preview under test.
        CameraSurfaces.create(camera);
        // Any non-null result ends the wait, so the camera view itself is returned once it has
        // opened.
        until(() -> camera.isCameraOpened() ? camera : null, camera);
        RecyclerView modes = main.findViewById(R.id.view_mode_menu);
        // Item 2 of the mode menu is the photo mode.
        AppDriver.click(AppDriver.onMain(() -> modes.findViewHolderForAdapterPosition(2).itemView));
        AppDriver.click(main, R.id.view_shoot);
        ViewGroup root = main.findViewById(R.id.rl_root);
        // The shot view is the newest child of the root, and it counts only once its picture has a
        // drawable.
        View shot = until(() -> {
            View last = root.getChildAt(root.getChildCount() - 1);
            ImageView picture = last.findViewById(R.id.iv_picture);
            return picture != null && picture.getDrawable() != null ? last : null;
        }, camera);
        AppDriver.click(shot.findViewById(R.id.iv_photo_done));
        return AppDriver.waitFor(SaveActivity.class);
    }

    /** Waits for a result while the camera sends frames (the device's part). */
    private static <T> T until(Callable<T> result, CameraView camera) {
        // Up to 500 rounds of about 40 ms each, roughly 20 s, before giving up.
        for (int i = 0; i < 500; i++) {
            T value = AppDriver.onMain(result);
            if (value != null) return value;
            // Frames are sent only after the camera has opened. Before that, the loop only waits.
            if (AppDriver.onMain(camera::isCameraOpened)) CameraSurfaces.frame(camera);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            AppDriver.pause(20);
        }
        throw new AssertionError("not reached");
    }

    /** The compositor's part: the video surface comes up. */
    private static void surfaceReady(SaveActivity save) {
        AppDriver.onMain(() -> {
            SurfaceView view = save.findViewById(R.id.surface_view);
            // Each callback gets surfaceCreated and then surfaceChanged at 720×1280, the order a
            // real surface gives.
            SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
                cb.surfaceCreated(holder);
                cb.surfaceChanged(holder, 0, 720, 1280);
            }
        });
        // Lets the player start from the callbacks before the tests check it.
        AppDriver.pause(100);
    }

    private static String text(Activity a, int id) {
        return AppDriver.onMain(() -> ((TextView) a.findViewById(id)).getText().toString());
    }

    private static SavedMedia media(SaveActivity save) {
        // The SavedMedia the screen was opened with, read from its intent rather than from its
        // fields.
        return save.getIntent().getParcelableExtra("savedMedia");
    }

    @Test
    public void showsThePhotoOrLoopsTheVideoWithWhereItWasSaved() throws Exception {
        SaveActivity save = shootPhotoAndDone();
        String path = media(save).hasWatermarkMedia;
        assertEquals(View.VISIBLE, (int) AppDriver.onMain(() -> save.findViewById(R.id.iv_picture).getVisibility()));
        // The tip is the image_save_to text followed by the saved path from "DCIM" onward.
        assertEquals(save.getString(R.string.image_save_to) + path.substring(path.indexOf("DCIM")),
                text(save, R.id.tv_save_tip));

        // Back on the photo screen returns to the home screen, where openSaved opens the video.
        AppDriver.onMain(save::onBackPressed);
        SaveActivity video = openSaved(true, 3000);
        assertEquals(View.VISIBLE, (int) AppDriver.onMain(() -> video.findViewById(R.id.surface_view).getVisibility()));
        assertTrue(text(video, R.id.tv_save_tip).startsWith(video.getString(R.string.video_save_to) + "DCIM/Indie/"));
        surfaceReady(video);
        // playing, looped, and no export-failed dialog for a video with a length
        java.lang.reflect.Field field = SaveActivity.class.getDeclaredField("player");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(video);
        // With a length of 3000 ms, the screen plays the video in a loop.
        assertTrue(AppDriver.onMain(() -> player.isPlaying() && player.isLooping()));
        assertTrue(AppDriver.onMain(() -> !(ShadowDialog.getLatestDialog() instanceof InteractDialog)));
    }

    @Test
    public void theBannerRequestReachesTheAdNetwork() throws Exception {
        shootPhotoAndDone();
        AppDriver.pause(900);
        // The banner handler must have logged nothing, which means no error; the log is printed if
        // it did.
        List<ShadowLog.LogItem> banner = ShadowLog.getLogsForTag("BannerAdHandler");
        assertTrue(banner.toString(), banner.isEmpty());
        // The ad loader logs a message starting with "show" once the banner request goes out.
        assertTrue(ShadowLog.getLogsForTag("AdLoader").stream().anyMatch(item -> item.msg.startsWith("show")));
    }

    @Test
    public void saveCopiesTheShownFileIntoTheAlbum() throws Exception {
        SaveActivity save = shootPhotoAndDone();
        File dir = new File(media(save).hasWatermarkMedia).getParentFile();
        int before = dir.list().length;
        AppDriver.click(save, R.id.iv_save);
        // Waits up to 100 pauses of 20 ms for the saved-to-album toast.
        for (int i = 0; i < 100 && !save.getString(R.string.photo_save_to_album).equals(AppDriver.lastToast()); i++) {
            AppDriver.pause(20);
        }
        assertEquals(save.getString(R.string.photo_save_to_album), AppDriver.lastToast());
        File[] files = dir.listFiles();
        // Exactly one new file appears in the album folder.
        assertEquals(before + 1, files.length);
        File newest = files[0];
        // The newest file is the one whose name sorts last.
        for (File f : files) if (f.getName().compareTo(newest.getName()) > 0) newest = f;
        // an unpaid user saves the watermarked copy
        assertArrayEquals(Files.readAllBytes(new File(media(save).hasWatermarkMedia).toPath()),
                Files.readAllBytes(newest.toPath()));
    }

    @Test
    public void shareSendsTheFileThroughTheChooser() throws Exception {
        // this test's own storage (MediaStorage keeps the first test's folder for the whole class)
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Indie/shared.jpg");
        // The folder may not exist yet, and Files.write would fail without it.
        photo.getParentFile().mkdirs();
        SaveActivity save = openSaved(false, 0, photo.getPath());
        AppDriver.click(save, R.id.iv_share);
        // The share goes out as a chooser, and the actual send intent is wrapped inside it.
        Intent chooser = SettingsScreenTest.started(Intent.ACTION_CHOOSER, null);
        assertNotNull(chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through the app's FileProvider as a content URI, not as a file path.
        assertEquals("content", uri.getScheme());
        assertEquals(save.getPackageName() + ".fileprovider", uri.getAuthority());
        // Reading the URI back through the resolver shows that the watermarked copy was shared.
        assertEquals("with watermark", AppDriver.onMain(() -> new java.util.Scanner(
                save.getContentResolver().openInputStream(uri)).useDelimiter("\\A").next()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void homeReturnsToTheCameraAndClearsTheClipsBackLeaves() throws Exception {
        SaveActivity save = openSaved(false, 0);
        // a clip the camera recorded before this save screen
        File clipFile = new File(MediaStorage.newTempPhotoPath() + ".mp4");
        // The clip file is written so the test can check that home deletes it.
        Files.write(clipFile.toPath(), "clip".getBytes());
        Video clip = new Video();
        clip.setPath(clipFile.getPath());
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField("videoClips");
        field.setAccessible(true);
        // The home screen's clip list is reached by reflection and changed on the main thread,
        // where the screen uses it.
        List<Video> clips = (List<Video>) field.get(main);
        AppDriver.onMain(() -> clips.add(clip));

        AppDriver.click(save, R.id.iv_home);
        // Home finishes the save screen at once.
        assertTrue(save.isFinishing());
        AppDriver.waitFor(MainActivity.class);
        // Back on the camera, the clip list is empty and the clip's file is deleted.
        assertTrue(AppDriver.onMain(clips::isEmpty));
        assertFalse(clipFile.exists());

        SaveActivity again = openSaved(false, 0);
        // Back also finishes a second save screen.
        AppDriver.click(again, R.id.iv_back);
        assertTrue(again.isFinishing());
    }

    @Test
    public void watermarkSwitchOpensVipAndAnUnpaidUserKeepsTheWatermark() throws Exception {
        SaveActivity save = shootPhotoAndDone();
        assertEquals(View.VISIBLE, (int) AppDriver.onMain(() -> save.findViewById(R.id.rl_watermark).getVisibility()));
        SwitchButton toggle = save.findViewById(R.id.btn_watermark);
        // For an unpaid user the watermark switch starts on.
        assertTrue(toggle.isToggleOn());
        // Turning the switch off opens the VIP screen rather than removing the watermark.
        AppDriver.click(toggle);
        AppDriver.pause(200);
        VipActivity vip = AppDriver.waitFor(VipActivity.class);
        // The VIP screen is opened with type 1.
        assertEquals(1, vip.getIntent().getIntExtra("type", -1));
        AppDriver.click(vip, R.id.iv_back);
        // Leaving the VIP screen without buying returns a cancelled result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(vip).getResultCode());
        AppDriver.waitFor(SaveActivity.class);
        // After the cancel, the switch is back on, so the watermark stays.
        assertTrue(AppDriver.onMain(toggle::isToggleOn));
        assertTrue(!save.isFinishing());
    }

    @Test
    public void aVideoOfNoLengthOffersToExportAgain() throws Exception {
        // A length of 0 makes the screen treat the export as failed once the surface comes up.
        SaveActivity save = openSaved(true, 0);
        surfaceReady(save);
        InteractDialog failed = AppDriver.onMain(() -> (InteractDialog) ShadowDialog.getLatestDialog());
        assertNotNull(failed);
        // The dialog's action button offers to export again.
        assertEquals(save.getString(R.string.reexport),
                AppDriver.onMain(() -> ((TextView) failed.findViewById(R.id.tv_active)).getText().toString()));
        // The flag is cleared first, so only the click can set it.
        AppState.reexportRequested = false;
        AppDriver.click(failed.findViewById(R.id.tv_active));
        assertTrue(AppState.reexportRequested);
        // Choosing to export again also closes the save screen.
        assertTrue(save.isFinishing());
    }
}
