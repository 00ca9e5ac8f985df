/*
 * Drives the main activity under Robolectric: the track grid and its column count, a tap that
 * downloads a track, saving the cache on leaving, and the info shown on a long press. Each test
 * starts the activity through start, which settles Host, so the playlist has been expanded and
 * saved before any assertion. The download helper puts the track's file in place so nothing is
 * fetched.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    static final String P = "com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.";
    /**
     * Records no broadcasts; it only runs the services the activity starts.
     */
    final Host host = new Host();
    final AudioCacheService cache = host.service(AudioCacheService.class);
    /**
     * The track file entries, which are also the keys the cache stores items under.
     */
    final String[] files = host.app.getResources().getStringArray(R.array.track_files);

    ActivityController<Audioplayer_Main> start() {
        // setup takes the activity through create, start and resume; settling then lets the
        // services it started finish.
        ActivityController<Audioplayer_Main> main = Robolectric.buildActivity(Audioplayer_Main.class).setup();
        host.settle();
        return main;
    }

    static RecyclerView grid(Audioplayer_Main main) {
        // The grid is the first view set as the activity's content.
        return (RecyclerView) main.<android.view.ViewGroup>findViewById(android.R.id.content).getChildAt(0);
    }

    static int columns(Audioplayer_Main main) {
        return ((GridLayoutManager) grid(main).getLayoutManager()).getSpanCount();
    }

    /** a tap on the track, whose file is put in place before the downloader runs, so it fetches nothing */
    Intent download(Audioplayer_Main main, int track) throws IOException {
        grid(main).getChildAt(track).performClick();
        Intent download = shadowOf(host.app).getNextStartedService();
        // The service handles the request first, so getItemPath can give the path to write;
        // settling afterwards runs what it started.
        host.start(download);
        Files.write(new File(cache.getItemPath(files[track])).toPath(), new byte[] {1, 2, 3});
        host.settle();
        return download;
    }

    void longPress(Audioplayer_Main main, int track) throws InterruptedException {
        // Reset so the wait below can't be satisfied by an earlier press.
        main.infoDialogShown = false;
        grid(main).getChildAt(track).performLongClick();
        // Either a dialog or a toast ends the wait, since a failed lookup shows a toast instead of
        // a dialog.
        host.await(() -> main.infoDialogShown || ShadowToast.getLatestToast() != null);
    }

    @Test
    public void theScreenListsThePlaylistsTracksInAGridWiderOnAWideScreen() {
        Audioplayer_Main phone = start().get();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < grid(phone).getChildCount(); i++)
            shown.add(((TextView) grid(phone).getChildAt(i)).getText().toString());
        assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.track_titles)), shown);
        assertEquals(Audioplayer_Main.COLUMNS, columns(phone));
        assertTrue("saved after expanding", host.app.getFileStreamPath(Audioplayer_Main.PLAYLIST_FILENAME).exists());

        // A 1024dp-wide configuration; the next activity built must pick more columns than
        // COLUMNS.
        RuntimeEnvironment.setQualifiers("w1024dp-h768dp");
        Audioplayer_Main tablet = start().get();
        assertEquals(3, grid(tablet).getChildCount());
        assertTrue(columns(tablet) > Audioplayer_Main.COLUMNS);
        int widened = columns(tablet);
        android.view.ViewGroup content = tablet.findViewById(android.R.id.content);
        RecyclerView grid = grid(tablet);
        content.removeView(grid);
        content.addView(grid); // attached again, as when paging
        // The widened count must survive re-attachment and not fall back to COLUMNS.
        assertEquals(widened, columns(tablet));
    }

    @Test
    public void aTapDownloadsTheTrackAndLeavingSavesTheCache() throws IOException {
        ActivityController<Audioplayer_Main> main = start();
        Intent download = download(main.get(), 1);
        assertEquals(P + "AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals(files[1], download.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(cache.containsItem(files[1]));

        // Pausing and stopping asks for a cache save, made only if something changed.
        main.pause().stop();
        Intent save = shadowOf(host.app).getNextStartedService();
        assertEquals(P + "AudioCache.action.SAVE_CACHE", save.getAction());
        assertTrue(save.getBooleanExtra(P + "extra.ONLY_IF_CHANGED", false));
        // The intent was taken off the queue above, so it has to be started by hand before
        // settling.
        host.start(save);
        host.settle();
        assertTrue(host.app.getFileStreamPath(Audioplayer_Main.CACHE_FILENAME).exists());
    }

    @Test
    public void aLongPressShowsTheTagsOfADownloadedTrackElseItsTitleAndDescription() throws Exception {
        Audioplayer_Main main = start().get();
        download(main, 0);
        // Registers tags for the downloaded path with the shadow retriever, so reading that file
        // returns them.
        DataSource source = DataSource.toDataSource(cache.getItemPath(files[0]));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Vita Alvia");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Koplo");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        longPress(main, 0);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Track One", shadowOf(info).getTitle());
        // Artist, album, year and the track's description, one per line.
        assertEquals("Vita Alvia\nKoplo\n2020\nThe first track", shadowOf(info).getMessage());

        // Track 1 isn't downloaded in this test, so only its description is shown.
        longPress(main, 1);
        info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Track Two", shadowOf(info).getTitle());
        assertEquals("The second track", shadowOf(info).getMessage());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aTrackWhoseFileCantBeReadGetsAToast() throws Exception {
        Audioplayer_Main main = start().get();
        download(main, 2);
        // The retriever throws for this file, as it would for one that isn't audio.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cache.getItemPath(files[2])),
                new IllegalArgumentException("not audio"));
        longPress(main, 2);
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        download(main, 1);
        // Deleted after the download, so TrackInfoLoader's file check fails with -1.
        new File(cache.getItemPath(files[1])).delete();
        // Clears the toast from track 2 so the wait needs a new one.
        ShadowToast.reset();
        longPress(main, 1);
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The activity keeps the loader's error message.
        assertTrue(main.trackInfoError.startsWith("No such file"));
    }
}
