/*
 * Robolectric tests for AudioCacheService, the FileDownloader it starts, and AudioCacheMap,
 * downloading from a local HttpServer. Each test sends commands straight to onStartCommand, then
 * runs started services with Host.runStartedServices or drains the main looper with idle, and only
 * then checks the cache and the broadcasts. The collector records each AudioCache broadcast in
 * received, stripped to its last part, so tests compare plain names in order. Every service
 * started through startCacheService is kept in services so tearDown can destroy it before the next
 * test.
 */
package com.brivario.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for the extras the service reads, such as FROM_URI and FILENAME.
     */
    private static final String EXTRA = "com.brivario.nissasabyan.extra.";
    /**
     * Prefix of every broadcast the collector accepts; it is cut off before storing.
     */
    private static final String BROADCAST = "com.brivario.nissasabyan.AudioCache.broadcast.";

    private Application app;
    private HttpServer server;
    private String base;
    private final List<String> received = new ArrayList<>();
    /**
     * Controllers a test removes itself, as in savedIndexLoadsInNewInstance, are left out of
     * tearDown.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();

    private final BroadcastReceiver collector = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter only admits actions starting with BROADCAST, so the substring leaves just
            // the name, e.g. DOWNLOADED.
            received.add(intent.getAction().substring(BROADCAST.length()));
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();

        // Paths ending in .html answer as a web page, any other path as audio.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers any path with 200 and the text "body of " plus the path, so a cached file's
        // contents show which URI it came from.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("body of " + path).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The exact body length is sent, so the response is not chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        // Only these six AudioCache broadcasts are collected; FileDownloader's own broadcasts are
        // not.
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent matches only if the filter holds each of its categories, so this admits
        // intents that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(collector, filter);

        // FileDeleteTask runs at once; its result still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // The broadcast manager is process-wide: services of one test must not hear the next.
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(collector);
        // Zero means stop without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void downloadCachesEachUriOnceAndRefusesHtml() throws Exception {
        AudioCacheService service = startCacheService();
        String first = base + "first.mp3";
        String second = base + "second.mp3";

        command(service, "DOWNLOAD", first);
        command(service, "DOWNLOAD", second);
        // Both downloads are queued before either runs.
        Host.runStartedServices();

        for (String uri : new String[] {first, second}) {
            CacheItem item = service.getItem(uri);
            assertTrue(item.pinned);
            assertEquals(CacheItem.State.DOWNLOADED, item.state);
            assertEquals(new File(service.getCacheDirectory()), new File(item.filePath).getParentFile());
            // For first.mp3 this is "body of /first.mp3", the server's answer for that path.
            assertEquals("body of /" + uri.substring(base.length()), read(new File(item.filePath)));
        }
        // Exactly two broadcasts, one for each download, and nothing else yet.
        assertEquals(List.of("DOWNLOADED", "DOWNLOADED"), received);

        command(service, "DOWNLOAD", first);
        idle();
        assertEquals("ALREADY_IN_CACHE", received.get(2));
        // The second request for a cached URI starts no downloader and puts up no foreground
        // notification.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());

        // Nothing to download (as when offline): the notification goes again.
        command(service, "DOWNLOAD", "");
        assertNull(shadowOf(service).getLastForegroundNotification());

        String page = base + "page.html";
        command(service, "DOWNLOAD", page);
        Host.runStartedServices();
        assertEquals(CacheItem.State.ERROR, service.getItem(page).state);
        // Index 3 shows that the empty download added no collected broadcast; the HTML answer ends
        // as an error.
        assertEquals("ERROR", received.get(3));

        // A bound client sees the same cache.
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        String path = bound.getFilePath(first);
        assertTrue(bound.isCached(first));
        assertFalse(bound.isCached(page));
        // getSourceUrl maps a cached file path back to the URI it came from.
        assertEquals(first, bound.getSourceUrl(path));
        assertEquals(first, bound.getItem(first).key);
        // Under Robolectric the cache directory is audio_cache inside java.io.tmpdir.
        assertEquals(new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath(), bound.getCacheDirectory());
    }

    @Test
    public void cancelStopsQueuedDownload() throws Exception {
        AudioCacheService service = startCacheService();
        String uri = base + "cancelled.mp3";

        service.download(uri);
        // Each call starts a FileDownloader intent; they are taken off the shadow in the order
        // sent.
        Intent download = shadowOf(app).getNextStartedService();
        service.cancelDownload(uri);
        Intent cancel = shadowOf(app).getNextStartedService();

        // The cancel reaches the downloader before the queued download comes up.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        // Delivering the cancel as a start command before onHandleIntent reproduces a cancel that
        // arrives while the download still waits in the queue.
        downloader.get().onStartCommand(cancel, 0, 2);
        downloader.get().onHandleIntent(download);
        downloader.destroy();
        // Delivers the posted broadcasts so the service records the cancelled state.
        idle();

        assertEquals(CacheItem.State.CANCELLED, service.getItem(uri).state);
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        AudioCacheService service = startCacheService();
        String uri = base + "deleted.mp3";
        command(service, "DOWNLOAD", uri);
        Host.runStartedServices();
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());

        command(service, "DELETE", uri);
        idle();

        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // Only the last broadcast is checked, since the download before it sent its own.
        assertEquals("DELETED", received.get(received.size() - 1));
    }

    @Test
    public void savedIndexLoadsInNewInstance() throws Exception {
        AudioCacheService first = startCacheService();
        String uri = base + "saved.mp3";
        command(first, "DOWNLOAD", uri);
        Host.runStartedServices();
        String path = first.getFilePath(uri);

        Intent save = new Intent("com.brivario.nissasabyan.AudioCache.action.SAVE_CACHE");
        save.putExtra(EXTRA + "FILENAME", "saved4.json");
        // Start id 3 follows the ids used by startCacheService and command.
        first.onStartCommand(save, 0, 3);
        Host.runStartedServices();
        assertTrue(app.getFileStreamPath("saved4.json").exists());
        assertEquals("SAVED", received.get(received.size() - 1));

        // A new process starts with an empty registry.
        services.remove(0).destroy();
        AudioCacheService.registerCache("saved4.json", null);
        received.clear();

        AudioCacheService second = startCacheService();
        // Loading the saved index sends LOADED and brings back the pinned, downloaded item with
        // its original file path.
        second.switchFile("saved4.json");
        Host.runStartedServices();
        assertEquals(List.of("LOADED"), received);
        CacheItem item = second.getItem(uri);
        assertTrue(item.pinned);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        assertEquals(path, item.filePath);

        Intent load = new Intent("com.brivario.nissasabyan.AudioCache.action.LOAD_CACHE");
        load.putExtra(EXTRA + "FILENAME", "missing4.json");
        // A file that does not exist answers with ERROR after the earlier LOADED.
        second.onStartCommand(load, 0, 2);
        Host.runStartedServices();
        assertEquals(List.of("LOADED", "ERROR"), received);
    }

    @Test
    public void preloadMergesOtherFileAndDeletesIt() throws Exception {
        AudioCacheService service = startCacheService();
        String current = base + "current.mp3";
        command(service, "DOWNLOAD", current);
        Host.runStartedServices();

        String other = base + "other.mp3";
        // The null is the delete callback that mapEvictsLeastRecentUnpinnedAndRoundTrips passes as
        // a lambda.
        AudioCacheMap otherCache = new AudioCacheMap(8, null);
        otherCache.setFilePath(other, "/elsewhere/other");
        otherCache.setPinned(other, true);
        File file = app.getFileStreamPath("preload5.json");
        // Written into the app's files directory, where preload looks it up by name.
        otherCache.write(file);

        service.preload("preload5.json");
        Host.runStartedServices();

        assertTrue(service.isCached(current));
        assertEquals("/elsewhere/other", service.getFilePath(other));
        // After merging, preload deletes the other file and records in preferences, under
        // notfound_ plus its name, that it is gone.
        assertFalse(file.exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_preload5.json", false));
    }

    @Test
    public void downloadForOtherFileIsRecordedThere() throws Exception {
        AudioCacheService service = startCacheService();
        String uri = base + "elsewhere.mp3";

        // Imitates FileDownloader's DOWNLOADED broadcast; AUDIO_CACHE_FILENAME names a cache file
        // other than the one the service has open.
        Intent downloaded = new Intent("com.brivario.nissasabyan.FileDownloader.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra(EXTRA + "FROM_URI", uri);
        downloaded.putExtra(EXTRA + "TO_PATH", "/elsewhere/file");
        downloaded.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other6.json");
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
        idle();
        Host.runStartedServices();

        // The item lands in other6.json, while the service's own map never tracks it.
        CacheItem item = AudioCacheMap.read(app.getFileStreamPath("other6.json"), 8).getItem(uri);
        assertTrue(item.pinned);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        assertEquals("/elsewhere/file", item.filePath);
        assertEquals(List.of("DOWNLOADED"), received);
        assertFalse(service.isTracked(uri));
    }

    @Test
    public void mapEvictsLeastRecentUnpinnedAndRoundTrips() throws Exception {
        List<String> deletes = new ArrayList<>();
        // The callback records each deleted key with its success flag, e.g. "newer true".
        AudioCacheMap map = new AudioCacheMap(3, (uri, path, success) -> deletes.add(uri + " " + success));
        File older = File.createTempFile("older", ".mp3", app.getCacheDir());
        File newer = File.createTempFile("newer", ".mp3", app.getCacheDir());

        map.setPinned("pinned", true);
        map.setFilePath("older", older.getPath());
        map.setFilePath("newer", newer.getPath());
        map.getItem("older");
        // With a limit of 3 the fourth key forces one out: use order is pinned, newer, older
        // (touched by getItem), latest, and pinned is skipped, so newer goes.
        map.setState("latest", CacheItem.State.QUEUED);

        // "pinned" is the eldest, but only unpinned items go; "older" was used after "newer".
        assertEquals(List.of("newer true"), deletes);
        assertFalse(newer.exists());
        assertTrue(map.isTracked("pinned") && map.isTracked("older") && map.isTracked("latest"));

        File saved = new File(app.getFilesDir(), "round.json");
        map.write(saved);
        AudioCacheMap copy = AudioCacheMap.read(saved, 3);

        // The file keeps the use order and the paths: the next item pushes out "older" and its file.
        copy.setState("next", CacheItem.State.QUEUED);
        assertFalse(copy.isTracked("older"));
        // The map read from the file deletes the evicted file too.
        assertFalse(older.exists());
        assertTrue(copy.isCached("pinned"));
        assertEquals(CacheItem.State.QUEUED, copy.getState("latest"));
    }

    private AudioCacheService startCacheService() {
        Intent start = new Intent("com.brivario.nissasabyan.AudioCache.action.START");
        // Start id 1; later commands use 2 or 3.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
        services.add(controller);
        return controller.get();
    }

    private static void command(AudioCacheService service, String action, String fromUri) {
        Intent intent = new Intent("com.brivario.nissasabyan.AudioCache.action." + action);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        // Always start id 2; the tests don't depend on distinct ids per command.
        service.onStartCommand(intent, 0, 2);
    }

    private static void idle() {
        // Runs everything posted to the main looper, such as local broadcasts and task results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
