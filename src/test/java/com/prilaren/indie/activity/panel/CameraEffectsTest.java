/*
 * Works through the camera screen's effect and filter lists with one app start per test. openList
 * starts the app on its first call, creates the camera surface and opens a list through its
 * toolbar button. Items are found by the text in their name view, with null for the first, unnamed
 * item, and are tapped by position after scrolling to it. Results are read by reflection from the
 * camera view's renderer object and polled through await, since the renderer applies changes on
 * its own thread. awaitSet checks whether a field is set, and awaitRenderer checks it for an exact
 * value.
 */
package com.prilaren.indie.activity.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.indie.activity.MainActivity;
import com.prilaren.indie.activity.VipActivity;
import com.prilaren.indie.config.RemoteConfigManager;
import com.prilaren.indie.media.CameraSurfaces;
import com.prilaren.indie.media.effectview.LomoView1;
import com.prilaren.indie.media.fxsticker.FxStickerView;
import com.prilaren.indie.testing.AppDriver;
import com.prilaren.indie.testing.AppTest;
import com.ryzenrise.indie.cn.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The effect and filter lists of the camera screen, from the app's start, with the shipped
 * config assets.
 */
public class CameraEffectsTest extends AppTest {

    /**
     * Null until the first openList of a test. JUnit builds a new instance for each test, so each
     * test starts the app once.
     */
    private MainActivity main;

    @Test
    public void effectListOpensGroupsAndAppliesEffectsByType() {
        RecyclerView list = openList(R.id.iv_effect, R.id.rv_effects_list);
        // heads puts null first for the none item, then the group heads in list order.
        assertEquals(heads("Trending", "Lomo", "Prism", "Memory", "Sparkle", "Starlight", "Glitch", "Leak", "Butterfly"),
                names(list));
        // Counting the none item as 0, position 5 is the Sparkle head.
        assertEquals(View.VISIBLE, item(list, 5).findViewById(R.id.iv_new).getVisibility());

        tap(list, "Lomo");
        // Tapping a group head expands its items right after it: Lomo 1 and Lomo 2 come before
        // Prism.
        assertEquals(heads("Trending", "Lomo", "Lomo 1", "Lomo 2", "Prism"), names(list).subList(0, 6));
        tap(list, "Lomo 1");
        assertTrue(overlayChild() instanceof LomoView1);
        awaitSet("lutMatrix", true);
        awaitSet("overlayView", true);

        tap(list, "Leak");
        tap(list, "Leak 1");
        // Leak 1 adds no overlay view. It sets the renderer's video decoder, which reads the track
        // registered in openList, and it clears the LUT.
        assertEquals(0, overlayCount());
        awaitSet("videoDecoder", true);
        awaitSet("lutMatrix", false);

        tap(list, "Butterfly");
        tap(list, "Butterfly 1");
        assertTrue(overlayChild() instanceof FxStickerView);

        tap(list, "Sparkle");
        tap(list, "Sparkle 1");
        awaitSet("maskEnabled", true);
        // the sparkle takes the effect's colour
        await(() -> (Boolean) field(renderer("maskFilter"), "tinted") ? true : null);

        // Position 0 is the none item; it removes the overlay and turns the mask off.
        tap(list, 0);
        assertEquals(0, overlayCount());
        awaitSet("maskEnabled", false);
        awaitSet("overlayView", false);
    }

    @Test
    public void filterListSetsAndClearsTheLut() {
        RecyclerView list = openList(R.id.iv_filter, R.id.rv_filters_list);
        assertEquals(heads("Trending", "Basic", "Film"), names(list));
        tap(list, "Film");
        tap(list, "Retro");
        awaitSet("filterTexture", true);
        // A newly chosen filter starts at intensity 0.8.
        awaitRenderer("filterIntensity", 0.8f);

        tap(list, 0);
        awaitSet("filterTexture", false);
    }

    @Test
    public void slidersOfTheSelectedItemCancelAndKeep() {
        RecyclerView filters = openList(R.id.iv_filter, R.id.rv_filters_list);
        tap(filters, "Basic");
        tap(filters, "Cool");
        // A second tap on the already selected item opens its adjust panel.
        tap(filters, "Cool");
        assertTrue(main.findViewById(R.id.rl_filter_adjust).isShown());
        SeekBar strength = main.findViewById(R.id.seekbar_filter);
        // The slider's progress maps to intensity by dividing by 100: progress 30 gives 0.3, and
        // 45 later gives 0.45.
        AppDriver.onMain(() -> strength.setProgress(30));
        awaitRenderer("filterIntensity", 0.3f);
        AppDriver.click(main, R.id.iv_adjust_cancel);
        // Cancel restores the 0.8 the filter had before the slider moved.
        awaitRenderer("filterIntensity", 0.8f);
        assertFalse(main.findViewById(R.id.rl_adjust).isShown());
        tap(filters, "Cool");
        AppDriver.onMain(() -> strength.setProgress(45));
        AppDriver.click(main, R.id.iv_adjust_done);
        // A kept value outlives switching away: Mono gets the default 0.8, and Cool comes back at
        // 0.45.
        tap(filters, "Mono");
        awaitRenderer("filterIntensity", 0.8f);
        tap(filters, "Cool");
        awaitRenderer("filterIntensity", 0.45f);

        RecyclerView effects = openList(R.id.iv_effect, R.id.rv_effects_list);
        tap(effects, "Starlight");
        tap(effects, "Star 1");
        // Star 1 starts at 100 ways, and the quantity slider sets wayCount to its progress
        // directly (40 gives 40).
        awaitRenderer("wayCount", 100);
        tap(effects, "Star 1");
        assertTrue(main.findViewById(R.id.rl_adjust_star_quantity).isShown());
        SeekBar quantity = main.findViewById(R.id.seekbar_star_quantity);
        AppDriver.onMain(() -> quantity.setProgress(40));
        awaitRenderer("wayCount", 40);
        AppDriver.click(main, R.id.iv_adjust_cancel);
        awaitRenderer("wayCount", 100);
        tap(effects, "Star 1");
        AppDriver.onMain(() -> quantity.setProgress(25));
        AppDriver.click(main, R.id.iv_adjust_done);
        // After done at 25, leaving for Glitch 1 and coming back to Star 1 must give 25 again.
        tap(effects, "Glitch");
        tap(effects, "Glitch 1");
        tap(effects, "Starlight");
        tap(effects, "Star 1");
        awaitRenderer("wayCount", 25);
    }

    @Test
    public void swipingMovesThroughEffectsAndFiltersWithToastsAtTheEnds() throws Exception {
        RecyclerView list = openList(R.id.iv_effect, R.id.rv_effects_list);
        // With nothing selected, a right swipe has nothing earlier to go to and shows the
        // first-item tip. Left swipes then step forward, and the test expects Glitch T and then
        // RGB T.
        swipe(1);
        assertEquals("switched_first_tip", toastName());

        swipe(-1);
        assertEquals("Glitch T", selectedName(list));
        swipe(-1);
        assertEquals("RGB T", selectedName(list));
        swipe(1);
        assertEquals("Glitch T", selectedName(list));

        tap(list, "Butterfly");
        tap(list, "Butterfly 1");
        // Butterfly is the last group, so a left swipe from Butterfly 1 shows the last-item tip.
        swipe(-1);
        assertEquals("switched_last_tip", toastName());

        RecyclerView filters = openList(R.id.iv_filter, R.id.rv_filters_list);
        swipe(1);
        assertEquals("switched_first_tip", toastName());
        swipe(-1);
        // In the filters, one left swipe from none selects Warm and sets a filter texture.
        assertEquals("Warm", selectedName(filters));
        awaitSet("filterTexture", true);
        tap(filters, "Film");
        tap(filters, "Retro");
        // Retro under Film is expected to be the last filter, so a left swipe from it shows the
        // last-item tip.
        swipe(-1);
        assertEquals("switched_last_tip", toastName());
    }

    @Test
    public void lockedItemsOpenTheVipPageAndTheSelectionGoesBack() {
        RecyclerView effects = openList(R.id.iv_effect, R.id.rv_effects_list);
        tap(effects, "Glitch");
        tap(effects, "Glitch 1");
        // Glitch 3 is locked, so tapping it opens VipActivity with type 3. Once that page
        // finishes, the selection must be back on Glitch 1.
        tap(effects, "Glitch 3");
        VipActivity vip = AppDriver.waitFor(VipActivity.class);
        assertEquals(3, vip.getIntent().getIntExtra("type", -1));
        AppDriver.onMain(vip::finish);
        AppDriver.waitFor(MainActivity.class);
        assertEquals("Glitch 1", selectedName(effects));

        RecyclerView filters = openList(R.id.iv_filter, R.id.rv_filters_list);
        tap(filters, "Film");
        tap(filters, "Vivid");
        vip = AppDriver.waitFor(VipActivity.class);
        // A locked filter opens the page with type 2. With no earlier filter, the selection goes
        // back to none and the texture is cleared.
        assertEquals(2, vip.getIntent().getIntExtra("type", -1));
        AppDriver.onMain(vip::finish);
        AppDriver.waitFor(MainActivity.class);
        assertNull(selectedName(filters));
        awaitSet("filterTexture", false);
    }

    // ---------------------------------------------------------------------------------------

    private static List<String> heads(String... tags) {
        // The null first entry stands for the none item, which has no name view.
        List<String> names = new ArrayList<>();
        names.add(null);
        for (String tag : tags) names.add(tag);
        return names;
    }

    /** Starts the app (once) and opens a list through its button; waits for its items. */
    private RecyclerView openList(int buttonId, int listId) {
        // The setup before the first start is needed by later taps: the folder for the Butterfly
        // stickers, and a video track for leak_1.mp4 with 16 bytes of samples.
        if (main == null) {
            // Robolectric lists nested asset files flat ("butterfly/b1.png") where a device lists
            // the folder, so the sticker folder is made as the copy on a device makes it.
            new File(RemoteConfigManager.imagesV2EffectsDir, "butterfly").mkdirs();
            // The device's decoder reads the shipped effect video.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(RemoteConfigManager.videoEffectsDir, "leak_1.mp4").getPath()),
                    MediaFormat.createVideoFormat("video/avc", 90, 160), new byte[16]);
            main = AppDriver.startApp();
            // The camera surface is created on the camera view, and the pause lets the screen
            // finish starting.
            CameraSurfaces.create(main.findViewById(R.id.view_camera));
            AppDriver.pause(400);
        }
        // Moving from one list to the other clicks the other button. A button that is already
        // selected is not clicked again.
        if (!main.findViewById(buttonId).isSelected()) {
            AppDriver.click(main, buttonId);
        }
        AppDriver.pause(400);
        RecyclerView list = main.findViewById(listId);
        // await returns the list once its adapter has items; a null return means keep polling.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 ? list : null);
        return list;
    }

    /** The name shown on each item (null for the "none" item). */
    private List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Each name is read by scrolling to its item in turn, so a call also moves the list's
        // scroll position.
        int count = AppDriver.onMain(() -> list.getAdapter().getItemCount());
        for (int i = 0; i < count; i++) {
            TextView name = item(list, i).findViewById(R.id.tv_name);
            // The none item has no tv_name view, which gives it its null entry.
            names.add(name == null ? null : name.getText().toString());
        }
        return names;
    }

    private View item(RecyclerView list, int position) {
        // Scrolling first lets the holder for the position be laid out.
        // findViewHolderForAdapterPosition returns null for positions that are not laid out, which
        // await polls past.
        AppDriver.onMain(() -> list.scrollToPosition(position));
        AppDriver.idle();
        return await(() -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            return holder != null ? holder.itemView : null;
        });
    }

    private void tap(RecyclerView list, int position) {
        AppDriver.click(item(list, position));
        AppDriver.pause(300);
    }

    private void tap(RecyclerView list, String name) {
        // Names are looked up in the list as it is currently expanded, so an item inside a group
        // can be tapped only after its group head has been tapped.
        tap(list, names(list).indexOf(name));
    }

    /** The name of the item whose selection mark shows, or null. */
    private String selectedName(RecyclerView list) {
        List<String> names = names(list);
        // The loop starts at 1 to skip the none item, so a null result means none of the named
        // items is marked.
        for (int i = 1; i < names.size(); i++) {
            View mark = item(list, i).findViewById(R.id.iv_selected);
            if (mark != null && mark.getVisibility() == View.VISIBLE) return names.get(i);
        }
        return null;
    }

    /**
     * A horizontal swipe over the preview: -1 to the left, 1 to the right. The screen reads the
     * wall clock and takes swipes 80 ms apart at the least, as a finger makes them.
     */
    private void swipe(int direction) throws InterruptedException {
        // The 100 ms of real sleep keeps successive swipes more than 80 ms apart on the wall clock
        // that the screen reads.
        Thread.sleep(100);
        View preview = main.findViewById(R.id.view_camera);
        float width = preview.getWidth();
        float y = preview.getHeight() / 2f;
        float x0 = width / 2f;
        long t = SystemClock.uptimeMillis();
        AppDriver.onMain(() -> {
            preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
            // The move covers 0.3 of the preview's width within 50 ms, e.g. 0.3 * 1080 = 324 px on
            // a 1080-wide preview, and the finger lifts at 60 ms.
            preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x0 + direction * width * 0.3f, y, 0));
            preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x0 + direction * width * 0.3f, y, 0));
        });
        AppDriver.pause(300);
    }

    private String toastName() {
        String toast = AppDriver.lastToast();
        // The two tips' texts are mapped back to their resource entry names, so the tests compare
        // names rather than localised text. Any other toast is returned as its text.
        for (int id : new int[]{R.string.switched_first_tip, R.string.switched_last_tip}) {
            if (main.getString(id).equals(toast)) return main.getResources().getResourceEntryName(id);
        }
        return toast;
    }

    private View overlayChild() {
        ViewGroup overlay = main.findViewById(R.id.rl_overlayer);
        return AppDriver.onMain(() -> overlay.getChildAt(0));
    }

    private int overlayCount() {
        ViewGroup overlay = main.findViewById(R.id.rl_overlayer);
        return AppDriver.onMain(overlay::getChildCount);
    }

    private void awaitRenderer(String field, Object expected) {
        // equals compares boxed values, so the expected value must have the field's type: a Float
        // such as 0.8f, or an Integer such as 100.
        await(() -> expected.equals(renderer(field)) ? true : null);
    }

    /**
     * Waits until the renderer's field is set (a non-null object, true, or a texture other than
     * -1) or, with set false, until it is not; the renderer applies the calls on its own thread.
     */
    private void awaitSet(String field, boolean set) {
        await(() -> {
            Object value = renderer(field);
            // A Boolean counts as set when true, an Integer when it is not -1, and any other value
            // when it is non-null. With set false, false, -1 or null passes.
            boolean isSet = value instanceof Boolean ? (Boolean) value
                    : value instanceof Integer ? (Integer) value != -1 : value != null;
            return isSet == set ? true : null;
        });
    }

    private Object renderer(String name) throws Exception {
        // renderer is a field of the camera view, and the named field is read from that object.
        Object renderer = field(main.findViewById(R.id.view_camera), "renderer");
        return field(renderer, name);
    }

    private static Object field(Object target, String name) throws Exception {
        // Walks up from the runtime class, so fields declared in a superclass are found too. It
        // throws only when no class in the chain declares the name.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static <T> T await(Callable<T> condition) {
        // 200 tries with 20 ms pauses wait about 4 s of device time before failing. A null result
        // means keep waiting, so conditions return true or a value once they hold.
        for (int i = 0; i < 200; i++) {
            T value = AppDriver.onMain(condition);
            if (value != null) return value;
            AppDriver.pause(20);
        }
        throw new AssertionError("condition not met");
    }
}
