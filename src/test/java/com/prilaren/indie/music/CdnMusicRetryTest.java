/*
 * Drives the music library against a stub server that the test can make unavailable. With the
 * server down, a download tap leaves the row showing download and writes no file. With it up
 * again, a second tap downloads the file and shows select. The server is shared by the class and
 * is put back up after each test, so a failing test does not leave it down for later ones.
 */
package com.prilaren.indie.music;

import static com.prilaren.indie.music.MusicTesting.openEditor;
import static com.prilaren.indie.music.MusicTesting.openLibrary;
import static com.prilaren.indie.music.MusicTesting.row;
import static com.prilaren.indie.music.MusicTesting.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.indie.activity.EditActivity;
import com.prilaren.indie.activity.MusicActivity;
import com.prilaren.indie.testing.AppDriver;
import com.prilaren.indie.testing.AppTest;
import com.ryzenrise.indie.cn.R;

import org.junit.After;
import org.junit.Test;

import java.io.File;

import server.StubServer;

/** A library track that is only on the CDN fails while it is down and downloads on a retry. */
public class CdnMusicRetryTest extends AppTest {

    static final StubServer SERVER = MusicTesting.server();

    @After
    public void serverUp() {
        SERVER.setAvailable(true);
    }

    @Test
    public void libraryTrackShowsFailureWhileCdnIsDownAndDownloadsOnRetry() throws Exception {
        MusicTesting.playableAudio();
        // The device's clip is a 3 s, 320x240 video whose audio encoder passes data through, with
        // amplitudes 1, 1, 1.
        MusicTesting.deviceVideo(320, 240, 3_000_000, (in, out) -> out.put(in), 1, 1, 1);
        EditActivity edit = openEditor();
        MusicActivity library = openLibrary(edit);
        RecyclerView musics = library.findViewById(R.id.rv_musics);
        // Category row 2 is opened; its first track is saved as musics/calm_lake.m4a under the
        // app's files folder.
        AppDriver.click(row(library.findViewById(R.id.rv_categories), 2));
        File track = new File(library.getFilesDir(), "musics/calm_lake.m4a");

        SERVER.setAvailable(false);
        AppDriver.click(row(musics, 0).findViewById(R.id.iv_download));
        AppDriver.pause(300);
        // The failed download must bring the download button back, with select still hidden and no
        // file written.
        waitUntil(() -> row(musics, 0).findViewById(R.id.iv_download).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(musics, 0).findViewById(R.id.iv_select).getVisibility());
        assertFalse(track.exists());

        SERVER.setAvailable(true);
        AppDriver.click(row(musics, 0).findViewById(R.id.iv_download));
        // Success needs both a nonempty file and the select button shown.
        waitUntil(() -> track.length() > 0 && row(musics, 0).findViewById(R.id.iv_select).getVisibility() == View.VISIBLE);
    }
}
