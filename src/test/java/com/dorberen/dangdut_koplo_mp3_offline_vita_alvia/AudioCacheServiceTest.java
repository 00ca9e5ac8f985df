/*
 * Exercises AudioCacheService end to end against a local test server: downloads, errors,
 * cancellation, deletion, saving and loading the cache file, merging, and the least-recently-used
 * map behind it. Each test drives the service through Host, which runs the services the app starts
 * and records the broadcasts it sends, so the assertions read the broadcast order, the files on
 * disk and the items the service holds.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the service uses.
     */
    static final String P = "com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.";
    private static TestServer server;
    /**
     * Records all eight broadcast kinds so tests can assert their full order.
     */
    private final Host host = new Host(P + "AudioCache.broadcast.DOWNLOADING", P + "AudioCache.broadcast.DOWNLOADED",
            P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.DELETED",
            P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED",
            P + "AudioCache.broadcast.STATUS_CHANGE");
    /**
     * The one running instance that both started intents and binds reach.
     */
    private final AudioCacheService service = host.service(AudioCacheService.class);

    @BeforeClass
    public static void startServer() throws Exception {
        server = new TestServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * An explicit intent to AudioCacheService with the URL in the FROM_URI extra; actions that
     * take no URL pass null.
     */
    private Intent request(String action, String url) {
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url);
    }

    private String downloaded(String path) {
        String url = server.url(path);
        // Settling runs the download and each service it starts in turn, so the file is complete
        // on return.
        host.start(request("DOWNLOAD", url));
        host.settle();
        return url;
    }

    @Test
    public void downloadStoresTheFileAutoplaysAnswersAlreadyInCacheOnARepeatAndFetchesAgainWithOverwrite() throws Exception {
        String url = server.url("/song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.start(request("DOWNLOAD", url).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        host.settle();

        // Two status changes come before DOWNLOADING and one before DOWNLOADED.
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"), host.actions());
        File file = new File(service.getItemPath(url));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(TestServer.SONG, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(url).state);
        // The autoplay PendingIntent fires as an ordinary broadcast, recorded by the shadow
        // application rather than by Host.
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // Cleared so the repeat's broadcasts are asserted on their own.
        host.broadcasts.clear();
        host.start(request("DOWNLOAD", url));
        // Checked before settling: a file already cached makes the service start no downloader at
        // all.
        assertNull(shadowOf(host.app).getNextStartedService());
        host.settle();
        assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), host.actions());
        assertTrue("the repeat leaves no download counted", shadowOf(service).isForegroundStopped());

        // The file is cut to one byte, so getting the song's bytes back proves OVERWRITE fetched
        // it again.
        Files.write(file.toPath(), new byte[] {1});
        host.start(request("DOWNLOAD", url).putExtra(P + "extra.OVERWRITE", true));
        host.settle();
        assertArrayEquals(TestServer.SONG, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void withoutAConnectionNothingIsQueued() {
        // With no active network, download returns false and leaves no queued intent, item or
        // foreground notification.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(server.url("/song.mp3")));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertFalse(service.hasItem(server.url("/song.mp3")));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aNotFoundOrAnHtmlAnswerIsAnErrorAndLeavesNoFile() {
        // One path the server doesn't find and one it answers with a page; neither may leave the
        // final file or its .part file.
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            String url = downloaded(path);
            assertEquals(path, CacheItem.CacheStatus.ERROR, service.getCacheItem(url).state);
            assertFalse(path, new File(service.getItemPath(url)).exists());
            assertFalse(path, new File(service.getItemPath(url) + ".part").exists());
        }
        assertTrue(host.actions().contains("ERROR"));
    }

    @Test
    public void aRunningDownloadNotifiesProgressAndCancelDownloadEndsIt() throws Exception {
        String url = server.url("/slow.mp3");
        assertTrue(service.download(url));
        Intent request = shadowOf(host.app).getNextStartedService();
        // The downloader blocks while it streams, so it runs on its own thread; Host.start would
        // build, run and destroy it in one call.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        host.await(() -> host.actions().contains("DOWNLOADING"));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for a progress notification whose maximum is 500.
        host.await(() -> {
            Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return progress != null && progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 500;
        });

        service.cancelDownload(url);
        // The cancel intent goes straight to the same downloader instance while the worker is
        // still inside onHandleIntent.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // Bounds the wait for the worker to five seconds.
        worker.join(5000);
        host.await(() -> service.getCacheItem(url).state == CacheItem.CacheStatus.CANCELLED);
        // Cancelling removes both the partial and the final file.
        assertFalse(new File(service.getItemPath(url) + ".part").exists());
        assertFalse(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = downloaded("/song.mp3");
        String path = service.getItemPath(url);
        host.start(request("DELETE", url));
        // Waits, settling between checks, until DELETED has been broadcast.
        host.await(() -> host.actions().contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(service.containsItem(url));
    }

    @Test
    public void aSavedCacheFileIsLoadedBackByANewService() {
        host.start(request("SAVE_CACHE", null).putExtra(P + "extra.FILENAME", "saved").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        assertNull("nothing changed, nothing saved", shadowOf(host.app).getNextStartedService());
        String url = downloaded("/song.mp3");
        host.start(request("SAVE_CACHE", null).putExtra(P + "extra.FILENAME", "saved").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        host.settle();
        assertTrue(host.actions().contains("SAVED"));
        // Registering null for this name leaves the next service nothing held in memory, so it has
        // to read the file.
        AudioCacheService.registerCache("saved", null); // as in a new process

        // A second Host in the same test shares this application and records only LOADED.
        Host next = new Host(P + "AudioCache.broadcast.LOADED");
        AudioCacheService loaded = next.service(AudioCacheService.class);
        assertFalse(loaded.containsItem(url));
        next.start(request("LOAD_CACHE", null).putExtra(P + "extra.FILENAME", "saved"));
        next.settle();
        assertEquals(Arrays.asList("LOADED"), next.actions());
        assertTrue(loaded.containsItem(url));
        // The loaded item keeps the path the first service assigned.
        assertEquals(service.getItemPath(url), loaded.getItemPath(url));
    }

    @Test
    public void itemsHeldBeforeTheFirstCacheFileIsSelectedAreKept() {
        // The flag is set while no cache file is selected; selecting one must keep the item.
        service.setItemFlag("key", true);
        service.selectCache("unnamed_items");
        host.settle();
        assertTrue(service.containsItem("key"));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIntoTheCurrentOne() throws Exception {
        String url = downloaded("/song.mp3");
        // Capacity 10 and no eviction listener; saved under the name other with one item the
        // service doesn't hold.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("http://other/a.mp3", "/other/a.mp3");
        other.setFlag("http://other/a.mp3", true);
        other.save(host.app, "other");

        service.mergeAndDelete("other");
        // The merge runs in a started service, and the file disappears once it has been folded in.
        host.await(() -> !host.app.getFileStreamPath("other").exists());
        assertTrue(service.containsItem("http://other/a.mp3"));
        assertTrue(service.containsItem(url));
        service.mergeAndDelete("other");
        assertNull("a merged file is not asked for again", shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        service.selectCache("first");
        host.settle();
        String url = server.url("/song.mp3");
        // The download intent is queued while first is selected and held back until second is
        // selected.
        service.download(url);
        Intent request = shadowOf(host.app).getNextStartedService();
        service.selectCache("second");
        host.settle();
        host.start(request);
        host.settle();

        // The result lands in first, both in memory and in its saved file, and not in the cache
        // now selected.
        assertTrue(AudioCacheService.findCache("first").contains(url));
        assertFalse(service.containsItem(url));
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(host.app, "first");
        assertTrue(saved.contains(url));
        assertTrue(host.actions().contains("DOWNLOADED"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundCallersReadAndSetItems() {
        // The calls a bound client would make, reached through the LocalBinder's getService.
        AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        bound.setItemSizeAndState("key", 42, CacheItem.CacheStatus.QUEUED);
        bound.setItemFlag("key", true);
        CacheItem item = bound.getCacheItem("key");
        assertEquals(42, item.size);
        assertTrue(bound.hasItem("key"));
        assertTrue(bound.containsItem("key"));
        // The status change is a local broadcast, delivered only once the main looper runs.
        host.settle();
        Intent statusChange = host.broadcasts.get(0);
        assertEquals("QUEUED", statusChange.getStringExtra(P + "extra.STATUS"));
        assertEquals("key", statusChange.getStringExtra(P + "extra.FILE"));
    }

    @Test
    public void theMapDropsItsLeastRecentlyUsedEntryPastItsSizeAndDeletesTheFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener gets each evicted key, its path and whether the file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + (result ? " deleted" : "")));
        for (String key : new String[] {"a", "b", "c"}) {
            File file = File.createTempFile("track" + key, ".mp3");
            map.setPath(key, file.getPath());
            if (key.equals("b"))
                map.getItem("a"); // a is used again, so b is the eldest
        }
        // Adding c takes the map past two entries, so b, the least recently used, is evicted and
        // its file deleted.
        assertEquals(Arrays.asList("b deleted"), deleted);
        assertFalse(map.hasEntry("b"));
        assertTrue(map.hasEntry("a"));
        // getKey is the reverse lookup from a path to its key.
        assertEquals("c", map.getKey(map.getPath("c")));
    }
}
