/*
 * Robolectric tests of the album screen, reached from the camera screen's gallery button. Each
 * test writes pictures and videos into the emulated external storage with chosen modification
 * times, and registers with ShadowMediaMetadataRetriever what the decoder reports for each video.
 * The tests then tap through the UI with AppDriver, reading views on the main thread, and check
 * the MediaInfo extra of the intents the album starts. openAlbum waits for the loading dialog to
 * close, pick returns the photo-or-video choice a tap opens, and openedWith polls the started
 * intents past a given index.
 */
package com.prilaren.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.album.loading.LoadingDialog2;
import com.prilaren.indie.activity.AlbumActivity;
import com.prilaren.indie.activity.EditActivity;
import com.prilaren.indie.activity.VideoCropActivity;
import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.dialog.RouteDialog;
import com.prilaren.indie.media.MediaType;
import com.prilaren.indie.testing.AppDriver;
import com.prilaren.indie.testing.AppTest;
import com.ryzenrise.indie.cn.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** The album, from the camera screen's gallery button. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumJobsTest extends AppTest {

    @Test
    public void albumListsDeviceMediaByFolder() throws Exception {
        Activity main = AppDriver.startApp();
        AlbumActivity album = openAlbum(main);
        // No files exist yet, so both lists start empty; the files are written afterwards and the
        // album reopened so that it loads them.
        assertEquals(0, rows(album, R.id.rv_folders).size());
        assertEquals(0, rows(album, R.id.rv_photos).size());
        AppDriver.click(album, R.id.iv_back);

        image("DCIM/Camera/a.jpg", 40, 30, 1);
        image("DCIM/Camera/b.png", 30, 40, 2);
        // Ages 1 to 4 make the video the newest, so it is row 0 and its 4000 ms shows as 00:04;
        // the GIF in Download appears in neither the grid nor the folder list, which is why four
        // files give three rows.
        image("Download/anim.gif", 10, 10, 3);
        video("Movies/clip.mp4", 4, 3, 4000, 4);
        album = openAlbum(main);
        assertEquals("All", text(album, R.id.tv_title));
        assertEquals(3, rows(album, R.id.rv_photos).size());
        assertEquals("00:04", text(rows(album, R.id.rv_photos).get(0), R.id.rv_duration));

        AppDriver.click(album, R.id.tv_title);
        assertEquals(View.VISIBLE, visibility(album, R.id.ll_folders_panel));
        List<View> folders = rows(album, R.id.rv_folders);
        assertEquals(3, folders.size());
        // Name and count are compared as one joined string, so the expected value covers both
        // views at once.
        assertEquals("All(3)", text(folders.get(0), R.id.tv_name) + text(folders.get(0), R.id.tv_count));
        assertEquals("Camera(2)", text(folders.get(1), R.id.tv_name) + text(folders.get(1), R.id.tv_count));
        assertEquals("Movies(1)", text(folders.get(2), R.id.tv_name) + text(folders.get(2), R.id.tv_count));
        AppDriver.click(folders.get(1));
        // Gives the album time to reload the grid for the chosen folder and hide the folder panel.
        AppDriver.pause(300);
        assertEquals("Camera", text(album, R.id.tv_title));
        assertEquals(2, rows(album, R.id.rv_photos).size());
        assertEquals(View.GONE, visibility(album, R.id.ll_folders_panel));

        // the camera menu asks for the camera, and the grant goes on to the capture (no camera app)
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // An effectively final copy of album, which is reassigned above, so the lambdas below can
        // capture it.
        AlbumActivity asking = album;
        AppDriver.click(asking, R.id.tv_take_photo);
        String[] asked = AppDriver.onMain(() -> shadowOf(asking).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Request code 1 with an all-zero results array, since PERMISSION_GRANTED is 0, delivers
        // the grant by hand; with no camera app installed the album answers with the
        // camera-not-found toast.
        AppDriver.onMain(() -> asking.onRequestPermissionsResult(1, asked, new int[asked.length]));
        assertEquals(asking.getString(R.string.album_camera_not_found), AppDriver.lastToast());
    }

    @Test
    public void pickedImageOpensEditorAsPhotoOrVideo() throws Exception {
        File small = image("DCIM/Camera/small.png", 40, 30, 1);
        // big is newer (age 2), so it sits at position 0 and small at position 1.
        File big = image("DCIM/Camera/big.jpg", 2400, 1800, 2);
        Activity main = AppDriver.startApp();
        AlbumActivity album = openAlbum(main);
        RouteDialog route = pick(album, 0);
        // Snapshot of the started-intent count, so openedWith only matches intents started by the
        // tap below.
        int since = startedCount();
        AppDriver.click(route.findViewById(R.id.iv_menu_photo));
        MediaInfo photo = openedWith(EditActivity.class, since);
        assertEquals(MediaType.IMAGE, photo.mediaType);
        // The photo route hands over a different, scaled file: 2400x1800 becomes 1440x1080,
        // keeping 4:3 with the long side at 1440.
        assertNotEquals(big.getPath(), photo.mediaPath);
        assertEquals(1440, photo.width);
        assertEquals(1080, photo.height);
        assertTrue(AppDriver.onMain(album::isFinishing));
        EditActivity editor = AppDriver.waitFor(EditActivity.class);
        // Closing the editor returns to the camera screen, so the gallery button can open a new
        // album.
        AppDriver.onMain(editor::finish);
        AppDriver.waitFor(main.getClass());

        album = openAlbum(main);
        route = pick(album, 1);
        since = startedCount();
        AppDriver.click(route.findViewById(R.id.iv_menu_video));
        MediaInfo video = openedWith(EditActivity.class, since);
        // The video route keeps the original file and width and turns the still into a 5 s clip,
        // 5,000,000 µs, that ends at its own length.
        assertEquals(MediaType.IMAGE_VIDEO, video.mediaType);
        assertEquals(small.getPath(), video.mediaPath);
        assertEquals(40, video.width);
        assertEquals(5_000_000L, video.durationUs);
        assertEquals(5_000_000L, video.endTimeUs);
    }

    @Test
    public void pickedVideoOpensCropWithItsMetadata() throws Exception {
        File clip = video("Movies/clip.mp4", 1280, 720, 12_345, 1);
        // Rotation and audio are registered for the same path on top of the size and duration set
        // by video(), so the crop screen gets 12,345 ms as 12,345,000 µs.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        AlbumActivity album = openAlbum(AppDriver.startApp());
        // A video row goes straight to the crop screen without a route choice; since 0 is enough
        // because no earlier intent starts that screen.
        AppDriver.click(rows(album, R.id.rv_photos).get(0));
        MediaInfo info = openedWith(VideoCropActivity.class, 0);
        assertEquals(MediaType.VIDEO, info.mediaType);
        assertEquals(clip.getPath(), info.mediaPath);
        assertEquals(1280, info.width);
        assertEquals(720, info.height);
        assertEquals(12_345_000L, info.durationUs);
        assertEquals(12_345_000L, info.endTimeUs);
        assertEquals(90, info.rotation);
        assertTrue(info.hasAudioTrack);
    }

    @Test
    public void missingFileResetsThePick() throws Exception {
        // Ages 0, 1 and 2 give the row order kept, gone, other.
        image("DCIM/Camera/other.png", 40, 30, 0);
        File gone = image("DCIM/Camera/gone.png", 40, 30, 1);
        File kept = image("DCIM/Camera/kept.png", 40, 30, 2);
        AlbumActivity album = openAlbum(AppDriver.startApp());
        // The file vanishes after the list has loaded, so its row still shows, but tapping it must
        // open no route choice.
        assertTrue(gone.delete());
        AppDriver.click(rows(album, R.id.rv_photos).get(1));
        assertFalse(AppDriver.onMain(() -> latestDialog() instanceof RouteDialog));

        RouteDialog route = pick(album, 0);
        // This time the file vanishes after the choice opened: the photo route then fails with a
        // toast, starts no editor, leaves the album open, and another row can still be picked.
        assertTrue(kept.delete());
        AppDriver.click(route.findViewById(R.id.iv_menu_photo));
        waitUntil(() -> "Extract metadata fail".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Extract metadata fail", AppDriver.lastToast());
        assertNull(started(EditActivity.class, 0));
        assertFalse(AppDriver.onMain(album::isFinishing));
        pick(album, 2);
    }

    /** Taps the camera screen's gallery button and waits for the album it opens to load. */
    private static AlbumActivity openAlbum(Activity main) {
        // Waits for the album activity, then until no loading dialog shows, then 100 ms more so
        // the rows get bound.
        AppDriver.click(main, R.id.iv_menu_gallery);
        AlbumActivity album = AppDriver.waitFor(AlbumActivity.class);
        waitUntil(() -> !loading());
        AppDriver.pause(100);
        return album;
    }

    /** Lets the device run until the condition (checked on the main thread) holds, at most 10 s. */
    private static void waitUntil(Callable<Boolean> condition) {
        // Gives up silently after 10 s; the caller's next assertion then reports the failure.
        long end = System.currentTimeMillis() + 10_000;
        while (!AppDriver.onMain(condition) && System.currentTimeMillis() < end) {
            try {
                // A real-time sleep plus AppDriver.pause lets background work finish and the main
                // looper run before the condition is checked again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            AppDriver.pause(20);
        }
    }

    private static boolean loading() {
        // Loading means any LoadingDialog2 among the shown dialogs is still showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof LoadingDialog2 && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** Taps a picture and returns the photo-or-video choice it opens. */
    private static RouteDialog pick(AlbumActivity album, int position) {
        AppDriver.click(rows(album, R.id.rv_photos).get(position));
        // Lets the dialog appear before the latest dialog is read.
        AppDriver.pause(50);
        Dialog dialog = AppDriver.onMain(AlbumJobsTest::latestDialog);
        assertTrue(dialog instanceof RouteDialog && dialog.isShowing());
        return (RouteDialog) dialog;
    }

    private static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed latest dialog counts as none, so instanceof checks on it fail.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The media the album handed to the given screen, started after the first {@code since} intents. */
    private static MediaInfo openedWith(Class<? extends Activity> screen, int since) {
        // Polls inside waitUntil, which already runs the check on the main thread; started then
        // reads the intent once more through onMain.
        waitUntil(() -> startedIntent(screen, since) != null);
        Intent intent = started(screen, since);
        assertNotNull(intent);
        return intent.getParcelableExtra("mediaInfo");
    }

    private static Intent started(Class<? extends Activity> screen, int since) {
        return AppDriver.onMain(() -> startedIntent(screen, since));
    }

    private static Intent startedIntent(Class<? extends Activity> screen, int since) {
        List<Intent> intents = AppDriver.startedIntents();
        // Scans from index since and returns the first intent whose explicit component is the
        // given class; intents without a component are skipped.
        for (int i = since; i < intents.size(); i++) {
            Intent intent = intents.get(i);
            if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static int startedCount() {
        return AppDriver.onMain(() -> AppDriver.startedIntents().size());
    }

    private static List<View> rows(Activity activity, int recyclerId) {
        return AppDriver.onMain(() -> {
            RecyclerView recycler = activity.findViewById(recyclerId);
            List<View> views = new ArrayList<>();
            // One entry per adapter item, null where no view holder is bound, so the size is the
            // item count even for rows off screen.
            for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
                views.add(holder == null ? null : holder.itemView);
            }
            return views;
        });
    }

    private static int visibility(Activity activity, int id) {
        return AppDriver.onMain(() -> activity.findViewById(id).getVisibility());
    }

    private static String text(Activity activity, int id) {
        return AppDriver.onMain(() -> ((TextView) activity.findViewById(id)).getText().toString());
    }

    private static String text(View row, int id) {
        return AppDriver.onMain(() -> ((TextView) row.findViewById(id)).getText().toString());
    }

    /** A picture on the device's storage; age orders the files, newest last. */
    private static File image(String path, int width, int height, int age) throws Exception {
        File file = deviceFile(path);
        // The format follows the extension; anything other than .jpg or .gif is written as PNG.
        String format = path.endsWith(".jpg") ? "jpg" : path.endsWith(".gif") ? "gif" : "png";
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, file);
        // A fixed base time plus age seconds, so a larger age means a newer file.
        file.setLastModified(1_700_000_000_000L + age * 1000L);
        return file;
    }

    /** A video on the device's storage, with what the device's decoder reads from it. */
    private static File video(String path, int width, int height, int durationMs, int age) throws Exception {
        File file = deviceFile(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content is never decoded; the retriever answers from the metadata registered
            // below for this path.
            out.write(new byte[64]);
        }
        file.setLastModified(1_700_000_000_000L + age * 1000L);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
        // Values are registered as strings, and the duration in milliseconds.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        return file;
    }

    private static File deviceFile(String path) {
        // The folders are created so that ImageIO or the output stream can write the file.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        return file;
    }
}
