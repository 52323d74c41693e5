package com.lanrofen.sortalsafat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final byte[] AUDIO = {1, 2, 3, 4, 5};

    private final Application context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String songUri;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
        songUri = uri("/music/song.mp3");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(String action, String extra, String value) {
        Intent intent = new Intent(action, null, context, AudioCacheService.class);
        intent.putExtra(extra, value);
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void download(String fromUri) throws Exception {
        start("com.lanrofen.sortalsafat.AudioCache.action.DOWNLOAD", "com.lanrofen.sortalsafat.extra.FROM_URI", fromUri);
        Services.runNextStarted();
    }

    private CacheController bind() {
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent());
        return binder.getService();
    }

    @Test
    public void downloadWritesFileAndCachesItem() throws Exception {
        List<Intent> downloaded = Services.record("com.lanrofen.sortalsafat.AudioCache.broadcast.DOWNLOADED");
        List<Intent> already = Services.record("com.lanrofen.sortalsafat.AudioCache.broadcast.ALREADY_IN_CACHE");

        download(songUri);

        String path = service.getItemPath(songUri);
        assertEquals(path, downloaded.get(0).getStringExtra("com.lanrofen.sortalsafat.extra.TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(songUri).status);
        assertTrue(service.isCached(songUri));

        start("com.lanrofen.sortalsafat.AudioCache.action.DOWNLOAD", "com.lanrofen.sortalsafat.extra.FROM_URI", songUri);
        Services.await(already);
        assertEquals(path, already.get(0).getStringExtra("com.lanrofen.sortalsafat.extra.TO_PATH"));
        assertNull(shadowOf(context).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void downloadOfWebPageIsRefused() throws Exception {
        List<Intent> errors = Services.record("com.lanrofen.sortalsafat.AudioCache.broadcast.ERROR");
        String pageUri = uri("/index.html");

        download(pageUri);

        assertTrue(errors.get(0).getStringExtra("com.lanrofen.sortalsafat.extra.FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(pageUri).status);
        assertFalse(service.isCached(pageUri));
        assertFalse(new File(service.getItemPath(pageUri)).exists());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        download(songUri);
        String path = service.getItemPath(songUri);
        List<Intent> deleted = Services.record("com.lanrofen.sortalsafat.AudioCache.broadcast.DELETED");

        start("com.lanrofen.sortalsafat.AudioCache.action.DELETE", "com.lanrofen.sortalsafat.extra.FROM_URI", songUri);
        Services.await(deleted);

        assertEquals(songUri, deleted.get(0).getStringExtra("com.lanrofen.sortalsafat.extra.FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(songUri));
    }

    @Test
    public void saveThenLoadBringsItemsBack() throws Exception {
        service.setItemState(songUri, 42, CacheItem.Status.READY);
        service.setItemMerged(songUri, true);
        List<Intent> saved = Services.record("com.lanrofen.sortalsafat.AudioCache.broadcast.SAVED");
        List<Intent> loaded = Services.record("com.lanrofen.sortalsafat.AudioCache.broadcast.LOADED");

        start("com.lanrofen.sortalsafat.AudioCache.action.SAVE_CACHE", "com.lanrofen.sortalsafat.extra.FILENAME", "saved.cache");
        Services.runNextStarted();
        assertEquals("saved.cache", saved.get(0).getStringExtra("com.lanrofen.sortalsafat.extra.FILENAME"));
        assertTrue(context.getFileStreamPath("saved.cache").exists());

        AudioCacheService.registerCache("saved.cache", null);
        service.setCurrentFile("saved.cache", true);
        assertFalse(service.hasItem(songUri));
        Services.runNextStarted();

        assertEquals("saved.cache", loaded.get(0).getStringExtra("com.lanrofen.sortalsafat.extra.FILENAME"));
        assertTrue(service.isCached(songUri));
        assertEquals(42, service.getItem(songUri).size);
    }

    @Test
    public void loadOfMissingOrUnreadableFileBroadcastsError() throws Exception {
        List<Intent> errors = Services.record("com.lanrofen.sortalsafat.AudioCache.broadcast.ERROR");
        try (FileOutputStream out = context.openFileOutput("broken.cache", 0)) {
            out.write(new byte[] {0, 0, 0, 1});
        }

        for (String filename : new String[] {"missing.cache", "broken.cache"}) {
            start("com.lanrofen.sortalsafat.AudioCache.action.LOAD_CACHE", "com.lanrofen.sortalsafat.extra.FILENAME", filename);
            Services.runNextStarted();
        }

        assertEquals(2, errors.size());
    }

    @Test
    public void downloadForFormerCacheFileIsRecordedInThatFile() throws Exception {
        List<Intent> downloaded = Services.record("com.lanrofen.sortalsafat.AudioCache.broadcast.DOWNLOADED");
        service.setCurrentFile("former.cache", false);
        shadowOf(context).clearStartedServices();
        start("com.lanrofen.sortalsafat.AudioCache.action.DOWNLOAD", "com.lanrofen.sortalsafat.extra.FROM_URI", songUri);
        Intent download = shadowOf(context).getNextStartedService();
        service.setCurrentFile("current.cache", false);
        shadowOf(context).clearStartedServices();

        Services.run(FileDownloader.class, download);
        Intent update = shadowOf(context).getNextStartedService();
        assertEquals("former.cache", update.getStringExtra("com.lanrofen.sortalsafat.extra.AUDIO_CACHE_FILENAME"));
        Services.run(AudioCacheUpdater.class, update);

        assertEquals(songUri, downloaded.get(0).getStringExtra("com.lanrofen.sortalsafat.extra.FROM_URI"));
        AudioCacheMap former = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        former.readFrom(context, "former.cache");
        assertTrue(former.isCached(songUri));
        assertEquals(CacheItem.Status.DOWNLOADED, former.getItem(songUri).status);
        assertFalse(service.hasItem(songUri));
    }

    @Test
    public void boundCallerReadsCacheThroughController() throws Exception {
        CacheController cache = bind();

        assertTrue(cache.requestDownload(songUri));
        Services.runNextStarted();

        assertTrue(cache.hasItem(songUri));
        assertTrue(cache.isCached(songUri));
        assertEquals("song.mp3", cache.getItemName(songUri));
        assertTrue(new File(cache.getItemPath(songUri)).exists());
    }

}
