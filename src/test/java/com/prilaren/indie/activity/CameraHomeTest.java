/*
 * Runs the camera home screen from app start. It covers the camera permission flow, photos taken
 * with the timer and with touch-to-shoot, saving with a watermark, the top menus, the first-launch
 * intro and guide, tap-to-focus, pinch zoom and mode switching. Stores are cleared before each
 * test. Tests give the preview a surface with CameraSurfaces.create, and awaitShot pushes frames
 * with CameraSurfaces.frame until a photo appears. Private fields inside the camera view are read
 * by name through CameraHomeTesting.field. awaitStarted and back follow the screens the app opens
 * over the camera and return to it.
 */
package com.prilaren.indie.activity;

import static com.prilaren.indie.activity.CameraHomeTesting.openCamera;
import static com.prilaren.indie.activity.CameraHomeTesting.selectMode;
import static com.prilaren.indie.activity.CameraHomeTesting.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.providers.media.MediaProvider;
import com.prilaren.indie.config.PurchaseManager;
import com.prilaren.indie.dialog.GuideDialog;
import com.prilaren.indie.util.ScreenUtils;
import com.prilaren.indie.wx.WxBillingHelper;
import android.view.View;
import android.widget.ImageView;

import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.bean.SavedMedia;
import com.prilaren.indie.media.CameraSurfaces;
import com.prilaren.indie.media.MediaType;
import com.prilaren.indie.testing.AppDriver;
import com.prilaren.indie.testing.AppTest;
import com.ryzenrise.indie.cn.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** The camera home screen's photo jobs and menus, from the app's start. */
public class CameraHomeTest extends AppTest {

    @Before
    public void freshStores() {
        CameraHomeTesting.forgetStores();
    }

    @Test
    public void opensAfterTheSplashAndStartsThePreviewOnceCameraIsGranted() {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions start denied so the app has to ask, and the check below expects the
        // request to use code 2.
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity main = AppDriver.startApp();
        CameraSurfaces.create(main.cameraView);
        CameraHomeTesting.until(() -> Shadows.shadowOf(main).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(main).getLastRequestedPermission();
        assertEquals(2, request.requestCode);

        // The shadow grants the permissions before the result is delivered, so any later
        // permission check agrees with the result the activity is given.
        Shadows.shadowOf(app).grantPermissions(request.requestedPermissions);
        AppDriver.onMain(() -> main.onRequestPermissionsResult(2, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}));
        CameraHomeTesting.until(() -> main.cameraView.isCameraOpened()
                && main.operationPanel.isShown() && main.effectIv.isSelected());
    }

    @Test
    public void withoutCameraPermissionItAsksOnceThenOnlyToasts() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity main = AppDriver.startApp();
        CameraSurfaces.create(main.cameraView);
        CameraHomeTesting.until(() -> Shadows.shadowOf(main).getLastRequestedPermission() != null);
        String[] asked = Shadows.shadowOf(main).getLastRequestedPermission().requestedPermissions;
        AppDriver.onMain(() -> main.onRequestPermissionsResult(2, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED}));
        // The first refusal shows one toast. Pressing the shutter afterwards shows the settings
        // hint instead of asking again.
        assertEquals("没有相机权限", AppDriver.lastToast());
        AppDriver.click(main.recordShutterView);
        assertEquals("没有相机权限，请在设置中开启", AppDriver.lastToast());

        AppDriver.onMain(main::finish);
        CameraHomeTesting.until(main::isDestroyed);
        // A fresh start after the refusal must not ask again. No request is recorded within 500
        // ms, and the camera stays closed.
        MainActivity again = AppDriver.startApp();
        CameraSurfaces.create(again.cameraView);
        AppDriver.pause(500);
        assertNull(Shadows.shadowOf(again).getLastRequestedPermission());
        assertFalse(AppDriver.onMain(() -> again.cameraView.isCameraOpened()));
    }

    @Test
    public void takePhotoWithTimerAndTouchThenDeleteDoneAndEdit() throws Exception {
        MainActivity main = openCamera();
        // In mode 2 the shoot shutter is visible and the record shutter is gone.
        selectMode(main, 2);
        assertEquals(View.VISIBLE, (int) AppDriver.onMain(() -> main.shootShutterView.getVisibility()));
        assertEquals(View.GONE, (int) AppDriver.onMain(() -> main.recordShutterView.getVisibility()));

        // 3 s timer: the countdown shows, then the frame is taken
        AppDriver.click(main, R.id.iv_menu_more);
        AppDriver.click(main, R.id.tv_menu_timer);
        AppDriver.click(main.shootShutterView);
        // The countdown must show 3 before awaitShot feeds the frames that complete the shot.
        CameraHomeTesting.until(() -> "3".contentEquals(main.shootingTimeTv.getText()));
        View shot = awaitShot(main);
        AppDriver.click(shot.findViewById(R.id.iv_photo_delete));
        // Delete must detach the overlay from its parent.
        assertFalse(AppDriver.onMain(() -> shot.getParent() != null));

        // timer back to off (7 s, then 0), touch-to-shoot on: a tap on the preview shoots
        AppDriver.click(main, R.id.tv_menu_timer);
        AppDriver.click(main, R.id.tv_menu_timer);
        AppDriver.click(main, R.id.tv_menu_touch);
        tap(main.cameraView, 100, 100);
        awaitShot(main);
        // shot is the overlay from the first photo. Clicking its buttons again relies on the same
        // view being shown for later photos.
        AppDriver.click(shot.findViewById(R.id.iv_photo_done));
        Intent save = awaitStarted(SaveActivity.class);
        SavedMedia saved = save.getParcelableExtra("savedMedia");
        // The kept file must sit in DCIM/Indie.
        File kept = new File(saved.hasWatermarkMedia);
        assertEquals("Indie", kept.getParentFile().getName());
        assertEquals("DCIM", kept.getParentFile().getParentFile().getName());
        // not unlocked: a watermarked copy was written beside the plain one, and that is kept
        File[] temps = new File(saved.noWatermarkMedia).getParentFile().listFiles((d, n) -> n.endsWith(".jpg"));
        // The temp folder must hold exactly two jpgs. The one that is not noWatermarkMedia is the
        // watermarked copy and must equal the kept file byte for byte.
        assertEquals(2, temps.length);
        File marked = temps[0].getPath().equals(saved.noWatermarkMedia) ? temps[1] : temps[0];
        assertArrayEquals(Files.readAllBytes(marked.toPath()), Files.readAllBytes(kept.toPath()));

        back(SaveActivity.class);
        tap(main.cameraView, 100, 100);
        awaitShot(main);
        // Edit must open EditActivity with an image MediaInfo whose file exists.
        AppDriver.click(shot.findViewById(R.id.iv_shot_edit));
        Intent edit = awaitStarted(EditActivity.class);
        MediaInfo info = edit.getParcelableExtra("mediaInfo");
        assertEquals(MediaType.IMAGE, info.mediaType);
        assertTrue(new File(info.mediaPath).exists());
    }

    @Test
    public void topMenuRatioFlashSwitchSettingsVipGalleryAndFirstLaunchGuide() throws Exception {
        // Registers a MediaStore provider and writes one 8×8 PNG to DCIM/Camera, so the device has
        // a picture in its gallery.
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/a.png");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // a first launch of a user who accepted the agreement: through the intro to the camera
        AppDriver.onMain(() -> WxBillingHelper.getInstance().acceptAgreement());
        AppDriver.launch();
        Dialog intro = AppDriver.onMain(ShadowDialog::getLatestDialog);
        // Each intro page is found by its text, and its button is clicked in the order of the
        // three splash texts.
        for (int text : new int[]{R.string.splash_text1, R.string.splash_text2, R.string.splash_text3}) {
            AppDriver.click(introButton(intro, intro.getContext().getString(text)));
        }
        MainActivity main = AppDriver.waitFor(MainActivity.class);
        // The guide dialog appears after the camera screen opens. The gallery button is already 23
        // dp wide at that point.
        CameraHomeTesting.until(() -> ShadowDialog.getLatestDialog() instanceof GuideDialog);
        Dialog guide = AppDriver.onMain(ShadowDialog::getLatestDialog);
        assertEquals(ScreenUtils.dp2px(23), (int) AppDriver.onMain(() -> main.galleryIv.getLayoutParams().width));
        AppDriver.click(guide.findViewById(R.id.tv_done));
        assertFalse(AppDriver.onMain(guide::isShowing));

        CameraSurfaces.create(main.cameraView);
        CameraHomeTesting.until(() -> main.cameraView.isCameraOpened());
        AppDriver.click(main, R.id.iv_menu_ratio);
        RecyclerView ratios = main.findViewById(R.id.rv_ratios);
        AppDriver.pause(500);
        // The ratio list holds six entries, and position 4 makes the camera frame square.
        assertEquals(6, (int) AppDriver.onMain(() -> ratios.getAdapter().getItemCount()));
        AppDriver.click(AppDriver.onMain(() -> ratios.findViewHolderForAdapterPosition(4).itemView));
        CameraHomeTesting.until(() -> main.cameraFl.getWidth() == main.cameraFl.getHeight());

        AppDriver.click(main, R.id.iv_menu_more);
        AppDriver.click(main, R.id.tv_menu_flash);
        // The controller and its Camera are private fields read by name, so renaming either field
        // breaks this test.
        Camera camera = CameraHomeTesting.field(CameraHomeTesting.field(main.cameraView, "cameraController"), "camera");
        // The flash item in the more menu sets the torch mode.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        AppDriver.click(main, R.id.iv_menu_switch);
        Object controller = CameraHomeTesting.field(main.cameraView, "cameraController");
        CameraHomeTesting.until(() -> ((com.prilaren.indie.media.camera.CameraController) controller).isFrontCamera());
        // After the switch to the front camera, the flash item is no longer selected.
        assertFalse(AppDriver.onMain(() -> main.findViewById(R.id.tv_menu_flash).isSelected()));

        AppDriver.click(main, R.id.iv_menu_setting);
        back(SettingActivity.class);
        AppDriver.click(main, R.id.iv_menu_vip);
        // VIP from the top menu starts VipActivity with type 9.
        assertEquals(9, awaitStarted(VipActivity.class).getIntExtra("type", 0));
        // paidPlan is static, so it is reset in finally. Otherwise every later test would start
        // with it still set.
        PurchaseManager.paidPlan = true;
        try {
            back(VipActivity.class);
            assertEquals(View.GONE, (int) AppDriver.onMain(() -> main.vipIv.getVisibility()));
        } finally {
            PurchaseManager.paidPlan = false;
        }
    }

    @Test
    public void tapFocusesPinchZoomsWithinOneToEightAndModeMenuSwitches() {
        MainActivity main = openCamera();
        Camera camera = CameraHomeTesting.field(CameraHomeTesting.field(main.cameraView, "cameraController"), "camera");
        // The shadowed camera parameters report support for one focus area.
        Shadows.shadowOf(camera.getParameters()).setMaxNumFocusAreas(1);
        // a tap focuses around the tapped point of the screen, turned onto the sensor
        DisplayMetrics screen = main.getResources().getDisplayMetrics();
        tap(main.cameraView, screen.widthPixels / 2f, screen.heightPixels / 2f);
        CameraHomeTesting.until(() -> camera.getParameters().getFocusAreas() != null);
        // A tap at the screen centre gives a 200-wide square around 0,0 in the -1000..1000 focus
        // range.
        assertEquals(new Rect(-100, -100, 100, 100), camera.getParameters().getFocusAreas().get(0).rect);
        CameraHomeTesting.sleep(1000);
        tap(main.cameraView, 0, 0);
        // The top-left tap gives x -1000..-800 and y 800..1000. The screen corner lands at that
        // sensor corner, and the square is kept inside the range.
        assertEquals(new Rect(-1000, 800, -800, 1000), camera.getParameters().getFocusAreas().get(0).rect);

        // Element 0 of the renderer's camera transform is read as the zoom. The wide pinch must
        // end at 4, and pinching in from 100 to 25 px must bring it back to 1.
        float[] transform = CameraHomeTesting.field(CameraHomeTesting.field(main.cameraView, "renderer"), "cameraTransform");
        pinch(main.cameraView, 50, 100, 200, 400, 1600, 25, 200);
        CameraHomeTesting.until(() -> transform[0] == 4f);
        pinch(main.cameraView, 100, 25);
        CameraHomeTesting.until(() -> transform[0] == 1f);

        selectMode(main, 2);
        // Mode 2 shows only the shoot shutter, and mode 1 shows only the record shutter.
        assertTrue(AppDriver.onMain(() -> main.shootShutterView.isShown() && !main.recordShutterView.isShown()));
        selectMode(main, 1);
        assertTrue(AppDriver.onMain(() -> main.recordShutterView.isShown() && !main.shootShutterView.isShown()));
    }

    /**
     * Two fingers down at the given spread, then moved to each further spread (a frame apart, as
     * a finger moves), then lifted.
     */
    private static void pinch(View view, float... spreads) {
        long t = SystemClock.uptimeMillis();
        // One finger goes down first. The second then joins as pointer index 1, which is shifted
        // into the action bits with ACTION_POINTER_INDEX_SHIFT.
        touch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        touch(view, twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), spreads[0]));
        for (int i = 1; i < spreads.length; i++) {
            touch(view, twoFingers(t, MotionEvent.ACTION_MOVE, spreads[i]));
        }
        // The second finger lifts at the last spread, which ends the pinch.
        touch(view, twoFingers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), spreads[spreads.length - 1]));
    }

    private static void touch(View view, MotionEvent event) {
        AppDriver.onMain(() -> view.dispatchTouchEvent(event));
        // Each event is followed by a 50 ms sleep and an idle of the main looper before the next
        // one is sent.
        CameraHomeTesting.sleep(50);
        AppDriver.idle();
    }

    private static MotionEvent twoFingers(long t, int action, float spread) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            // Finger 0 stays at x 10 and finger 1 sits at 10 + spread, both at y 10. A spread of
            // 400 puts them 400 px apart.
            coords[i].x = 10 + i * spread;
            coords[i].y = 10;
        }
        // Two pointers with no meta or button state, x and y precision 1, and zero device id, edge
        // flags, source and flags.
        return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static View introButton(Dialog intro, String pageText) {
        return AppDriver.onMain(() -> {
            ViewGroup pager = intro.findViewById(R.id.view_pager);
            // The pager's children are its pages, and the page whose text matches supplies the
            // button. An unknown text fails the test.
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                if (pageText.contentEquals(((TextView) page.findViewById(R.id.tv_text)).getText())) {
                    return page.findViewById(R.id.tv_button);
                }
            }
            throw new AssertionError("no page " + pageText);
        });
    }

    /** Camera frames come in until the shot overlay shows a picture; returns the overlay. */
    static View awaitShot(MainActivity main) {
        Callable<View> overlay = () -> {
            // The shot overlay is taken to be the root view's last child. It counts only once its
            // picture has a drawable.
            View last = main.rootView.getChildAt(main.rootView.getChildCount() - 1);
            ImageView picture = last.findViewById(R.id.iv_picture);
            return picture != null && picture.getDrawable() != null ? last : null;
        };
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            View shot = AppDriver.onMain(overlay);
            if (shot != null) {
                return shot;
            }
            // Each round feeds one frame to the preview, then waits 20 ms of real time and 20 ms
            // on the device, for up to 20 s.
            CameraSurfaces.frame(main.cameraView);
            CameraHomeTesting.sleep(20);
            AppDriver.pause(20);
        }
        throw new AssertionError("no picture shown");
    }

    /** Waits until the app starts the screen; returns the intent it used. */
    static Intent awaitStarted(Class<?> screen) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            Intent found = AppDriver.onMain(() -> {
                for (Intent intent : AppDriver.startedIntents()) {
                    if (intent.getComponent().getClassName().equals(screen.getName())) {
                        return intent;
                    }
                }
                return null;
            });
            if (found != null) {
                // The matched intent is removed, so a later wait for the same screen needs a new
                // start.
                AppDriver.startedIntents().remove(found);
                return found;
            }
            CameraHomeTesting.sleep(20);
            AppDriver.pause(20);
        }
        throw new AssertionError(screen.getSimpleName() + " not started");
    }

    /** The user goes back from the screen that was opened over the camera. */
    private static void back(Class<?> screen) {
        // Waits until that screen is resumed, finishes it, then waits for the camera home to come
        // back.
        CameraHomeTesting.until(() -> screen.isInstance(AppDriver.resumedActivity()));
        AppDriver.onMain(() -> AppDriver.resumedActivity().finish());
        AppDriver.waitFor(MainActivity.class);
    }
}
