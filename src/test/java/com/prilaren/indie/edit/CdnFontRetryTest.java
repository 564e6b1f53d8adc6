/*
 * Drives the text panel's font list against a local stub server that can be switched off. It
 * checks that a font found only on the server fails to download while the server is unavailable,
 * then downloads and applies on later taps once the server is back. The server is started once for
 * the whole class by the static block, and the @After hook turns it back on so later tests find it
 * up. The waits read state through two helpers: status() asks the resource manager for the font's
 * download state, and bar() finds the progress view of row 3.
 */
package com.prilaren.indie.edit;

import static com.prilaren.indie.edit.EditTesting.field;
import static com.prilaren.indie.edit.EditTesting.item;
import static com.prilaren.indie.edit.EditTesting.tap;
import static com.prilaren.indie.edit.EditTesting.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.indie.activity.EditActivity;
import com.prilaren.indie.activity.panel.TextPanel;
import com.prilaren.indie.config.EffectResourceManager;
import com.prilaren.indie.config.RemoteConfigManager;
import com.prilaren.indie.testing.AppDriver;
import com.prilaren.indie.testing.AppTest;
import com.prilaren.indie.util.FontUtils;
import com.prilaren.indie.util.download.DownloadState;
import com.ryzenrise.indie.cn.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;

import server.StubServer;

/** A text font that is only on the CDN fails while it is down and downloads on a retry. */
@Config(shadows = SeekableExtractor.class)
public class CdnFontRetryTest extends AppTest {

    /**
     * Shared by every test in the class; the test switches it between answering and failing with
     * setAvailable instead of starting a new one.
     */
    static final StubServer SERVER;

    static {
        try {
            SERVER = StubServer.startLocal(new File("stubs/server/data"));
        } catch (IOException e) {
            // A static initializer cannot throw the checked IOException, so a failed start becomes
            // an Error and the class does not load.
            throw new AssertionError(e);
        }
    }

    @After
    public void serverUp() {
        // Runs even after a failed assertion, so the server is never left unavailable for the next
        // test.
        SERVER.setAvailable(true);
    }

    @Test
    public void fontShowsFailureWhileCdnIsDownAndDownloadsOnRetry() {
        EditActivity edit = EditTesting.shootPhotoAndEdit();
        TextPanel panel = field(edit, "textPanel");
        AppDriver.click(edit, R.id.tv_menu_text);
        EditCropTextTest.type("Hello");
        AppDriver.click(edit, R.id.iv_text_font);
        RecyclerView list = edit.findViewById(R.id.rv_text_list);
        // The file should only appear after a successful download, so it must be absent before the
        // first tap.
        File font = new File(RemoteConfigManager.textDir, "Italic.ttf");
        // the shipped font is ready, the CDN's one shows it must be fetched
        assertEquals(View.GONE, item(list, 0).findViewById(R.id.pb_download).getVisibility());
        assertEquals(View.VISIBLE, item(list, 3).findViewById(R.id.pb_download).getVisibility());
        assertFalse(font.exists());

        // With the server down, tapping row 3 must end in FAIL with the bar still shown and not
        // selected, no file written, and the panel keeping its previous font.
        SERVER.setAvailable(false);
        tap(list, 3);
        waitUntil(() -> status() == DownloadState.FAIL && bar(list).getVisibility() == View.VISIBLE
                && !bar(list).isSelected(), 15_000);
        assertFalse(font.exists());
        assertEquals("Mono.ttf", panel.font.fontName);

        SERVER.setAvailable(true);
        tap(list, 3);
        // After the retry, the wait ends when the file has bytes and the bar is gone; only the
        // next tap applies the font.
        waitUntil(() -> font.length() > 0 && bar(list).getVisibility() == View.GONE, 15_000);
        tap(list, 3);
        assertEquals("Italic.ttf", panel.font.fontName);
        // The view's font must be the very instance that loadTypeface returns for the downloaded
        // path.
        assertSame(FontUtils.loadTypeface(font.getPath()), panel.animateTextView.getFont());
    }

    /**
     * The state is looked up by the font's file name.
     */
    private static DownloadState status() {
        return EffectResourceManager.getInstance().checkTextAnimStatus("Italic.ttf");
    }

    /** The new font's download bar, as the list shows it now (call on main). */
    private static View bar(RecyclerView list) {
        // If row 3 has no view holder yet, the list itself is returned so the wait's checks read a
        // real view instead of failing on null.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(3);
        return holder == null ? list : holder.itemView.findViewById(R.id.pb_download);
    }
}
