/*
 * Checks that config files served by the shared stub server replace the shipped ones only when the
 * server answers. With the server down, the filter version stays 1 and the Film group has no Dusk
 * filter. With the server up, the filter and video versions reach 2 while the shader version stays
 * 1, and both Dusk and the leak_2 effect appear. The server object is the one CdnJobsTest holds,
 * so its availability is state shared across test classes.
 */
package com.prilaren.cdn;

import static com.prilaren.cdn.CdnJobsTest.filterGroup;
import static com.prilaren.feedback.FeedbackJobsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.prilaren.indie.bean.Effect;
import com.prilaren.indie.config.RemoteConfigManager;
import com.prilaren.indie.testing.AppDriver;
import com.prilaren.indie.testing.AppTest;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import server.StubServer;

/** The config files that the CDN has in a newer version replace the shipped ones. */
public class RemoteConfigJobTest extends AppTest {

    static final StubServer SERVER = CdnJobsTest.SERVER;

    /**
     * Runs after every test, including a failed one, so the shared server is not left unavailable
     * for the tests that follow.
     */
    @After
    public void serverUp() {
        SERVER.setAvailable(true);
    }

    @Test
    public void newerConfigsReplaceShippedOnesOnlyWhenServerAnswers() throws Exception {
        SERVER.setAvailable(false);
        Activity offline = AppDriver.startApp();
        AppDriver.pause(1000);
        assertEquals(1, RemoteConfigManager.getInstance().getVersion("filter_version"));
        assertFalse(filterGroup(offline, "Film").contains("Dusk"));

        SERVER.setAvailable(true);
        Activity main = AppDriver.startApp();
        waitUntil(() -> RemoteConfigManager.getInstance().getVersion("filter_version") == 2
                && RemoteConfigManager.getInstance().getVersion("video_version") == 2);
        assertEquals(1, RemoteConfigManager.getInstance().getVersion("shader_version"));
        assertTrue(filterGroup(main, "Film").contains("Dusk"));
        List<String> effects = new ArrayList<>();
        for (Effect e : RemoteConfigManager.getInstance().getEffects()) {
            effects.add(e.fileName);
        }
        assertTrue(effects.contains("leak_2"));
    }
}
