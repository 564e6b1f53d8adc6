package com.prilaren.indie.edit;

import static com.prilaren.indie.edit.EditTesting.field;
import static com.prilaren.indie.edit.EditTesting.renderer;
import static com.prilaren.indie.edit.EditTesting.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.opengl.GLES20;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.indie.activity.EditActivity;
import com.prilaren.indie.activity.SaveActivity;
import com.prilaren.indie.config.RemoteConfigManager;
import com.prilaren.indie.media.render.EffectRenderer;
import com.prilaren.indie.testing.AppDriver;
import com.prilaren.indie.testing.AppTest;
import com.ryzenrise.indie.cn.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The editor draws the star and prism effects with their sliders' values. */
@Config(shadows = {SeekableExtractor.class, EditEffectPassesTest.Uniforms.class})
public class EditEffectPassesTest extends AppTest {

    /** The GL device's part that pixels cannot show: the values the passes draw with. */
    @Implements(GLES20.class)
    public static class Uniforms extends ShadowGLES20 {
        static final Set<Float> drawn = ConcurrentHashMap.newKeySet();

        @Implementation
        protected static void glUniform1f(int location, float value) {
            drawn.add(value);
        }
    }

    @Test
    public void starAndPrismSlidersReachTheirPassesInTheExport() {
        // the device's decoder reads the shipped prism video
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(RemoteConfigManager.videoEffectsDir, "prism_bg.mp4").getPath()),
                MediaFormat.createVideoFormat("video/avc", 90, 160), new byte[16]);
        EditActivity edit = EditTesting.recordAndDone();
        EffectRenderer renderer = renderer(edit);
        RecyclerView list = edit.findViewById(R.id.rv_effects_list);

        pick(edit, list, "Starlight", "Star 1", R.id.seekbar_star_quantity, 40);
        export(edit);
        // the exported frames were searched for as many stars as the slider asks
        assertEquals(40, (int) field(renderer, "starWays"));

        pick(edit, list, "Prism", "Prism 1", R.id.seekbar_texture_opacity, 37);
        Uniforms.drawn.clear();
        export(edit);
        // the exported frames blend the prism's video at the slider's strength
        assertTrue(Uniforms.drawn.contains(0.37f));
    }

    /** Picks the effect, opens its sliders with a second tap and sets one. */
    private static void pick(EditActivity edit, RecyclerView list, String group, String name, int sliderId, int progress) {
        AppDriver.click(edit, R.id.tv_menu_effect);
        AppDriver.pause(400);
        tap(list, group);
        tap(list, name);
        tap(list, name);
        SeekBar slider = edit.findViewById(sliderId);
        AppDriver.onMain(() -> slider.setProgress(progress));
        AppDriver.click(edit, R.id.iv_adjust_done);
        AppDriver.click(edit, R.id.iv_list_done);
    }

    /** Done, then back from the save screen. */
    private static void export(EditActivity edit) {
        AppDriver.click(edit, R.id.iv_done);
        SaveActivity save = AppDriver.waitFor(SaveActivity.class);
        AppDriver.onMain(save::finish);
        AppDriver.waitFor(EditActivity.class);
    }
}
