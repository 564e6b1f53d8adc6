/*
 * Robolectric test that a filter resource held only on the server downloads when its item is
 * tapped, and can be retried after a failed download. It shares FeedbackJobsTest's StubServer and
 * waitUntil, takes the server down to force the failure, and brings it back up after each test.
 * The helpers find list items by the name they show, scrolling each position into view on the main
 * thread before reading it.
 */
package com.prilaren.cdn;

import static com.prilaren.feedback.FeedbackJobsTest.waitUntil;
import static com.prilaren.indie.testing.AppDriver.click;
import static com.prilaren.indie.testing.AppDriver.onMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.feedback.FeedbackJobsTest;
import com.prilaren.indie.config.EffectResourceManager;
import com.prilaren.indie.config.RemoteConfigManager;
import com.prilaren.indie.testing.AppDriver;
import com.prilaren.indie.testing.AppTest;
import com.ryzenrise.indie.cn.R;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import server.StubServer;

/** An effect resource that only the CDN has downloads on demand. */
public class CdnJobsTest extends AppTest {

    /**
     * The same server instance as FeedbackJobsTest, so both classes use one base URL.
     */
    static final StubServer SERVER = FeedbackJobsTest.SERVER;

    @After
    public void serverUp() {
        SERVER.setAvailable(true);
    }

    @Test
    public void filterOnServerDownloadsOnTapAndCanBeTriedAgainAfterFailing() throws Exception {
        Activity main = AppDriver.startApp();
        // Filter URLs are checked only once remote config reports filter_version 2.
        waitUntil(() -> RemoteConfigManager.getInstance().getVersion("filter_version") == 2);
        // URLs are the base plus the folder for filter version 2; dusk.png carries its own ?v=3
        // while cool.png has no query.
        String res = SERVER.getBaseUrl() + "intromaker/filter_v2/";
        assertEquals(res + "dusk.png?v=3", EffectResourceManager.getInstance().getFilterUrl("dusk.png"));
        assertEquals(res + "cool.png", EffectResourceManager.getInstance().getFilterUrl("cool.png"));
        RecyclerView list = filterList(main);
        assertTrue(filterGroup(main, "Film").contains("Dusk"));
        File lut = EffectResourceManager.getInstance().getFilterLutFile("dusk.png");
        assertFalse(lut.exists());

        // With the server down, the tap leaves the progress bar visible but not selected, that is,
        // stopped, with no file and no selection.
        SERVER.setAvailable(false);
        click(item(list, "Dusk"));
        AppDriver.pause(300);
        waitUntil(() -> visibility(list, R.id.pb_download) == View.VISIBLE && !downloading(list));
        assertFalse(lut.exists());
        assertEquals(View.GONE, visibility(list, R.id.iv_selected));

        SERVER.setAvailable(true);
        // The retry succeeds; only once the file exists and the bar is gone does a further tap
        // select Dusk.
        click(item(list, "Dusk"));
        waitUntil(() -> lut.exists() && visibility(list, R.id.pb_download) == View.GONE);
        click(item(list, "Dusk"));
        assertEquals(View.VISIBLE, visibility(list, R.id.iv_selected));
    }

    /** The filter panel of the home screen. */
    static RecyclerView filterList(Activity main) {
        RecyclerView list = main.findViewById(R.id.rv_filters_list);
        // Opens the panel only when it is missing or hidden, since tapping the filter button while
        // it is shown could close it.
        if (list == null || !onMain(list::isShown)) {
            click(main, R.id.iv_filter);
            AppDriver.pause(500);
        }
        return main.findViewById(R.id.rv_filters_list);
    }

    /** Opens the filter group with this tag and returns the names the list's items show. */
    static List<String> filterGroup(Activity main, String tag) throws Exception {
        RecyclerView list = filterList(main);
        // The group tag is itself a list item, so the list must bind it before it can be tapped.
        waitUntil(() -> item(list, tag) != null);
        click(item(list, tag));
        AppDriver.pause(500);
        List<String> names = new ArrayList<>();
        int count = onMain(() -> list.getAdapter().getItemCount());
        for (int i = 0; i < count; i++) {
            names.add(name(list, i));
        }
        return names;
    }

    /** The name the item at position shows, scrolled into view. */
    static String name(RecyclerView list, int position) {
        onMain(() -> list.scrollToPosition(position));
        // Idling after the scroll lets the list bind a holder at that position before it is read.
        AppDriver.idle();
        return onMain(() -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            TextView name = holder == null ? null : holder.itemView.findViewById(R.id.tv_name);
            // Null when no holder is bound or the item has no name view.
            return name == null ? null : name.getText().toString();
        });
    }

    /** The visibility of a view of the Dusk item. */
    private static int visibility(RecyclerView list, int id) {
        View item = item(list, "Dusk");
        return onMain(() -> item.findViewById(id).getVisibility());
    }

    /** Whether the Dusk item's progress bar shows a running download. */
    private static boolean downloading(RecyclerView list) {
        View item = item(list, "Dusk");
        return onMain(() -> item.findViewById(R.id.pb_download).isSelected());
    }

    /** The item of the list that shows this name, scrolled into view, or null. */
    static View item(RecyclerView list, String name) {
        int count = onMain(() -> list.getAdapter().getItemCount());
        for (int i = 0; i < count; i++) {
            if (name.equals(name(list, i))) {
                final int position = i;
                // The holder exists because name() has just scrolled this position into view.
                return onMain(() -> list.findViewHolderForAdapterPosition(position).itemView);
            }
        }
        return null;
    }
}
