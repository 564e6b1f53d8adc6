/*
 * Drives the edit screen's crop and text panels through clicks, taps and drags. It checks the
 * results in the effect renderer's private fields, in the views and in the activities that open.
 * The crop test sets ratio, blur, rotation, flip, background colour and placement. It then checks
 * that Cancel restores what the panel opened with, and that a rotation confirmed with Done
 * outlasts a later Cancel. The text test types, moves, styles, animates, discards and finally
 * keeps a text, then exports and waits for the renderer's text layer to hold a bitmap. The font
 * retry test also calls type right after opening the text panel.
 */
package com.prilaren.indie.edit;

import static com.prilaren.indie.edit.EditTesting.drag;
import static com.prilaren.indie.edit.EditTesting.field;
import static com.prilaren.indie.edit.EditTesting.renderer;
import static com.prilaren.indie.edit.EditTesting.tap;
import static com.prilaren.indie.edit.EditTesting.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.indie.activity.EditActivity;
import com.prilaren.indie.activity.SaveActivity;
import com.prilaren.indie.activity.VipActivity;
import com.prilaren.indie.activity.panel.TextPanel;
import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.dialog.TextInputDialog;
import com.prilaren.indie.media.animtext.TypeTextView;
import com.prilaren.indie.media.gl.GlUtil;
import com.prilaren.indie.media.render.EffectRenderer;
import com.prilaren.indie.testing.AppDriver;
import com.prilaren.indie.testing.AppTest;
import com.prilaren.indie.view.OkStickerView;
import com.ryzenrise.indie.cn.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The crop panel and the text panel of the edit screen. */
@Config(shadows = SeekableExtractor.class)
public class EditCropTextTest extends AppTest {

    @Test
    public void cropRatioTurnFlipColourBlurAndMoveThenCancelRestoresAndDoneKeeps() {
        EditActivity edit = EditTesting.shootPhotoAndEdit();
        EffectRenderer renderer = renderer(edit);
        View surface = edit.findViewById(R.id.sv_video);
        AppDriver.click(edit, R.id.tv_menu_crop);
        AppDriver.pause(400);
        RecyclerView list = edit.findViewById(R.id.rv_list_crop);

        // 1:1 (source, 9:16, 3:4, 4:3, 1:1, 16:9): a square frame over a blurred copy
        tap(list, 4);
        // The ratio shows only in the surface view's size after layout, so the test waits for a
        // square instead of asserting at once.
        waitUntil(() -> surface.getWidth() == surface.getHeight(), 15_000);
        assertTrue(field(renderer, "useBackgroundBlur"));
        SeekBar blur = edit.findViewById(R.id.seekbar_bg_blur);
        // Calls the listener directly with fromUser true, as a drag by the user would; progress 80
        // must become a blurStrength of 0.8, that is 80 / 100.
        AppDriver.onMain(() -> shadowOf(blur).getOnSeekBarChangeListener().onProgressChanged(blur, 80, true));
        assertEquals(0.8f, (float) field(renderer, "blurStrength"), 0.001f);

        AppDriver.click(edit, R.id.iv_transpose_menu);
        AppDriver.click(edit, R.id.tv_transpose_rotate);
        AppDriver.click(edit, R.id.tv_transpose_flip_horizontal);
        // One rotate click gives 90 degrees and one flip click sets the horizontal flip.
        assertEquals(90, (int) field(renderer, "rotation"));
        assertTrue(field(renderer, "flipHorizontal"));

        AppDriver.click(edit, R.id.iv_bgcolor_menu);
        // With the colour menu open, the same list shows colours; row 3 must set backgroundMode 1
        // with the red #E53935 and switch the blur off.
        tap(list, 3);
        assertEquals(1, (int) field(renderer, "backgroundMode"));
        assertEquals(Color.parseColor("#E53935"), (int) field(renderer, "backgroundColor"));
        assertFalse(field(renderer, "useBackgroundBlur"));

        // Drags from (100, 100) by 60 px right and 0 down; element 12 of the column-major 4x4
        // vertex matrix is the x translation, so a move right makes it positive.
        drag(edit.findViewById(R.id.touch_view), 100, 100, 60, 0);
        assertTrue(renderer.getVertexMatrix()[12] > 0);

        // Cancel: back to the frame, turn and placement the panel opened with
        AppDriver.click(edit, R.id.iv_crop_cancel);
        // Compared with zero tolerance, so any leftover offset from the drag fails.
        assertArrayEquals(GlUtil.IDENTITY_MATRIX, renderer.getVertexMatrix(), 0f);
        assertEquals(0, (int) field(renderer, "rotation"));
        assertFalse(field(renderer, "flipHorizontal"));
        assertEquals(0, (int) field(renderer, "backgroundMode"));
        // The source ratio comes from the MediaInfo in the intent; 0.02 of slack covers the
        // rounding of the surface size to whole pixels.
        float source = ((MediaInfo) edit.getIntent().getParcelableExtra("mediaInfo")).getSizeRatio();
        waitUntil(() -> Math.abs(surface.getWidth() * 1f / surface.getHeight() - source) < 0.02f, 15_000);
        assertEquals(View.GONE, edit.findViewById(R.id.cl_crop_panel).getVisibility());

        // Done: the turn stays, also past a later Cancel
        AppDriver.click(edit, R.id.tv_menu_crop);
        AppDriver.pause(400);
        AppDriver.click(edit, R.id.iv_transpose_menu);
        AppDriver.click(edit, R.id.tv_transpose_rotate);
        // Done commits the 90 degree turn, so reopening the panel and cancelling must return to
        // 90, not to 0.
        AppDriver.click(edit, R.id.iv_crop_done);
        AppDriver.click(edit, R.id.tv_menu_crop);
        AppDriver.pause(400);
        AppDriver.click(edit, R.id.iv_crop_cancel);
        assertEquals(90, (int) field(renderer, "rotation"));
    }

    @Test
    public void textIsTypedPlacedMovedStyledAnimatedDeletedAndKept() {
        // animations end at once (the developer option): the animation previews tick forever,
        // which would keep the main looper from ever being idle
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale",
                ReflectionHelpers.ClassParameter.from(float.class, 0f));
        EditActivity edit = EditTesting.recordAndDone();
        TextPanel panel = field(edit, "textPanel");
        AppDriver.click(edit, R.id.tv_menu_text);
        type("Hello");
        assertEquals("Hello", panel.animateTextView.getText());
        FrameLayout layer = edit.findViewById(R.id.fl_text);
        // The newest sticker is the layer's last child, and it must wrap the panel's text view as
        // its first child.
        OkStickerView sticker = (OkStickerView) layer.getChildAt(layer.getChildCount() - 1);
        assertSame(panel.animateTextView, sticker.getChildAt(0));
        float x = sticker.getX();
        drag(sticker, sticker.getWidth() / 2f, sticker.getHeight() / 2f, 40, 30);
        // A drag of 40 right and 30 down; only x is checked, with 1 px slack.
        assertEquals(x + 40, sticker.getX(), 1f);

        RecyclerView list = edit.findViewById(R.id.rv_text_list);
        // In the font list row 2 is locked: the tap must open the VIP screen with type 7, and row
        // 1 then applies Serif.ttf.
        tap(list, 2);
        assertVipOpened(7);
        tap(list, 1);
        assertEquals("Serif.ttf", panel.font.fontName);
        // The colour and animation buttons refill the same list, so rows 1 and 2 mean something
        // different after each click.
        AppDriver.click(edit, R.id.iv_text_color);
        tap(list, 2);
        assertEquals(Color.parseColor("#FFD23C"), panel.animateTextView.getTextColor());
        AppDriver.click(edit, R.id.iv_anim_text);
        tap(list, 2);
        assertVipOpened(8);
        tap(list, 1);
        // Picking an animation replaces the text view with a TypeTextView, which must still hold
        // the typed text.
        assertTrue(panel.animateTextView instanceof TypeTextView);
        assertEquals("Hello", panel.animateTextView.getText());

        // Cancel discards the text; the sticker's delete icon too
        AppDriver.click(edit, R.id.iv_text_cancel);
        assertNull(panel.animateTextView);
        AppDriver.click(edit, R.id.tv_menu_text);
        type("Bye");
        OkStickerView second = (OkStickerView) layer.getChildAt(layer.getChildCount() - 1);
        // The point (5, 5), near the sticker's top-left corner, is where the test expects the
        // delete icon to be hit.
        tapAt(second, 5, 5);
        assertNull(panel.animateTextView);

        // Done keeps it, and the export takes the text layer
        AppDriver.click(edit, R.id.tv_menu_text);
        type("Kept");
        AppDriver.click(edit, R.id.iv_text_done);
        assertEquals("Kept", panel.animateTextView.getText());
        assertEquals(View.GONE, edit.findViewById(R.id.cl_text_panel).getVisibility());
        AppDriver.click(edit, R.id.iv_done);
        AppDriver.pause(600);
        // The text layer is read from the renderer after the export has started; its bitmap is
        // polled every millisecond for up to 15 s.
        Object textLayer = field(renderer(edit), "textLayer");
        long end = System.currentTimeMillis() + 15_000;
        while (field(textLayer, "bitmap") == null && System.currentTimeMillis() < end) {
            SystemClock.sleep(1);
        }
        assertNotNull("the text layer is drawn into the exported frames", field(textLayer, "bitmap"));
        AppDriver.waitFor(SaveActivity.class);
    }

    /** Types into the text dialog and taps its Done. */
    static void type(String text) {
        // The text dialog is taken as the latest dialog shown; reading it and setting the text
        // both run on the main thread.
        TextInputDialog input = AppDriver.onMain(() -> (TextInputDialog) ShadowDialog.getLatestDialog());
        EditText field = input.findViewById(R.id.et_input);
        AppDriver.onMain(() -> field.setText(text));
        AppDriver.click(input.findViewById(R.id.iv_done));
    }

    /**
     * Sends a DOWN and, 10 ms later, an UP at the same point in the view's own coordinates, then
     * idles so the click's effects are in place before the next assertion.
     */
    private static void tapAt(View view, float x, float y) {
        AppDriver.onMain(() -> {
            long t = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        });
        AppDriver.idle();
    }

    /**
     * Checks the "type" extra (a missing one reads -1), closes the VIP screen and waits until the
     * edit screen is back.
     */
    private static void assertVipOpened(int type) {
        VipActivity vip = AppDriver.waitFor(VipActivity.class);
        assertEquals(type, vip.getIntent().getIntExtra("type", -1));
        AppDriver.onMain(vip::finish);
        AppDriver.waitFor(EditActivity.class);
    }
}
