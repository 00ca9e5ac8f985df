/*
 * Runs the same playlist scenarios against both manager services, one run per constructor
 * parameter. The small helpers hide which manager's static API is in use. Each test sends intents
 * built from that manager's action prefix, runs them through Host, and then checks three things:
 * the static current playlist, the stored status, and the actions of the broadcasts that Host
 * recorded. The current playlist is static state, so each test sets it before relying on it.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Both playlist managers do the same jobs under their own names. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are this fixed prefix plus a name for both managers, while actions and broadcasts
     * use each manager's own prefix from getActionPrefix.
     */
    private static final String EXTRA = "com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.PlaylistManager.extra.";
    private final boolean core;
    private final String prefix;
    private final Host host;

    /**
     * The name pattern {0} labels each run with the manager's class name, and each array holds the
     * single constructor argument.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[] {"Audioplayer_1602781127_6704f16bae_PlaylistManager"},
                new Object[] {"Audioplayer_Core_PlaylistManager"});
    }

    public PlaylistManagerTest(String manager) {
        // Any name other than the Core manager's selects the other manager, so the two strings in
        // managers() must match these checks exactly.
        core = manager.equals("Audioplayer_Core_PlaylistManager");
        prefix = core ? Audioplayer_Core_PlaylistManager.getActionPrefix()
                : Audioplayer_1602781127_6704f16bae_PlaylistManager.getActionPrefix();
        // The five broadcast actions are the prefix plus "broadcast." plus a name, and the tests
        // later compare host.actions() with those names alone.
        host = new Host(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
    }

    private Intent intent(String action) {
        // For example, LOAD becomes prefix + "action.LOAD", and the explicit class aims the intent
        // at the manager under test.
        return new Intent(prefix + "action." + action, null, host.app,
                core ? Audioplayer_Core_PlaylistManager.class : Audioplayer_1602781127_6704f16bae_PlaylistManager.class);
    }

    /**
     * Settling after the start lets the assertions that follow see the finished job, its status
     * and its broadcasts.
     */
    private void run(Intent intent) {
        host.start(intent);
        host.settle();
    }

    private Playlist current() {
        return core ? Audioplayer_Core_PlaylistManager.getPlaylist()
                : Audioplayer_1602781127_6704f16bae_PlaylistManager.getCurrentPlaylist();
    }

    private void setCurrent(Playlist playlist) {
        if (core)
            Audioplayer_Core_PlaylistManager.setPlaylist(playlist);
        else
            Audioplayer_1602781127_6704f16bae_PlaylistManager.setCurrentPlaylist(playlist);
    }

    private PlaylistStatus status() {
        return core ? Audioplayer_Core_PlaylistManager.getStatus(host.app)
                : Audioplayer_1602781127_6704f16bae_PlaylistManager.readStatus(host.app);
    }

    private boolean busyLoading() {
        return core ? Audioplayer_Core_PlaylistManager.isBusyLoading(host.app)
                : Audioplayer_1602781127_6704f16bae_PlaylistManager.isLoadingOrExpanding(host.app);
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.tracks)
            titles.add(item.title);
        return titles;
    }

    /**
     * Leaves the two-track playlist "list" (titles A and B) current and saved under filename, so
     * the broadcasts of every caller begin with PLAYLIST_SAVED.
     */
    private Playlist saved(String filename) {
        Playlist playlist = new Playlist("list", 7);
        playlist.tracks.add(new AudioItem("http://localhost/a.mp3", "A", "first", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("http://localhost/b.mp3", "B", "second", "audio/mpeg"));
        setCurrent(playlist);
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", filename));
        assertEquals(PlaylistStatus.SAVED, status());
        return playlist;
    }

    @Test
    public void aSavedPlaylistLoadsBackFresh() {
        saved("list.json");
        // Clearing the current playlist means the titles and id checked after LOAD can only have
        // come from the file.
        setCurrent(null);
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "list.json"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), host.actions());
        assertEquals(Arrays.asList("A", "B"), titles(current()));
        assertEquals("list", current().id);
        assertEquals(PlaylistStatus.FRESH, status());
        assertFalse(busyLoading());
    }

    @Test
    public void anOldFileIsStaleAndAMissingOneNotFound() {
        saved("old.json");
        // Backdates the file by 2 × 86400000 ms (two days), which is enough for LOAD to report
        // STALE; the exact age limit is not pinned here.
        host.app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        assertEquals(PlaylistStatus.STALE, status());
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        // A stale file and a missing one both broadcast PLAYLIST_NOT_LOADED and differ only in the
        // STATUS extra at indexes 1 and 2; index 0 comes from saved.
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), host.actions());
        assertEquals("STALE", host.broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", host.broadcasts.get(2).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandMakesThePlaylistFromStringArraysAndSavesIt() {
        // The id "app" must survive the expand, as the check on id below shows.
        setCurrent(new Playlist("app", 3));
        run(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "expanded.json"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), host.actions());
        assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.track_titles)), titles(current()));
        assertEquals("app", current().id);
        // Uses identity rather than equality, so the service must hold the very object that the
        // manager made current.
        assertSame("the audio service gets the expanded playlist", current(), AudioService.playlist);
        // Checking index 1 shows that the file array maps onto AudioItem.file in order.
        assertEquals(host.app.getResources().getStringArray(R.array.track_files)[1], current().tracks.get(1).file);
        assertTrue(host.app.getFileStreamPath("expanded.json").exists());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void saveWithoutAPlaylistOrAFileNameFails() {
        // Two failing cases: first no current playlist, then a playlist but no FILENAME extra;
        // each gives an ERROR broadcast and writes no file.
        setCurrent(null);
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        setCurrent(new Playlist("app", 3));
        run(intent("SAVE"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals(Arrays.asList("ERROR", "ERROR"), host.actions());
        assertFalse(host.app.getFileStreamPath("none.json").exists());
    }

    @Test
    public void cancelEndsALoadOrAnExpand() {
        saved("cancel.json");
        for (Intent job : new Intent[] {intent("LOAD").putExtra(EXTRA + "FILENAME", "cancel.json"), intent("EXPAND")}) {
            // The service is created without running its job, CANCEL arrives through
            // onStartCommand, and only then does handleIntent run the job, so the job meets the
            // cancel.
            IntentServiceController<? extends IntentService> manager = core
                    ? Robolectric.buildIntentService(Audioplayer_Core_PlaylistManager.class, job).create()
                    : Robolectric.buildIntentService(Audioplayer_1602781127_6704f16bae_PlaylistManager.class, job).create();
            manager.get().onStartCommand(intent("CANCEL"), 0, 1);
            manager.handleIntent();
            host.settle();
        }
        // The status keeps only the last outcome, which is the EXPAND run; the LOAD run's
        // CANCELLED_LOADING shows up only in broadcast 1.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR", "ERROR"), host.actions());
        assertEquals("CANCELLED_LOADING", host.broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        // The cancelled jobs left the two-track playlist from saved as the current one.
        assertEquals(2, current().tracks.size());
    }
}
