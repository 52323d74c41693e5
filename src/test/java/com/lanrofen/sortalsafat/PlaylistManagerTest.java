package com.lanrofen.sortalsafat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The current playlist is static and outlives a test, so each test starts from this
        // one-track, 300-second playlist.
        PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("mix", 300)
                        .addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"audio"})
                        .build());
    }

    /**
     * Names the component explicitly so Services.run can build the service from it.
     */
    private static Intent intent(String action, String filename) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), PlaylistManager.class);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        return intent;
    }

    private void save(String filename) throws Exception {
        // Recording starts before the run, or the broadcast would be missed.
        List<Intent> saved = Services.record(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        Services.run(PlaylistManager.class, intent(PlaylistManager.ACTION_SAVE, filename));
        assertEquals(filename, saved.get(0).getStringExtra(PlaylistManager.EXTRA_FILENAME));
    }

    private PlaylistStatus status() {
        return PlaylistManager.readStatus(context);
    }

    /**
     * Lists collect every broadcast of a test, so only the newest entry reflects the step just
     * run.
     */
    private String lastStatusOf(List<Intent> received) {
        return received.get(received.size() - 1).getStringExtra(PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void loadMakesSavedPlaylistCurrent() throws Exception {
        save("saved.playlist");
        // Cleared so that only the load can set the current playlist again.
        PlaylistManager.setCurrentPlaylist(null);
        List<Intent> loaded = Services.record(PlaylistManager.BROADCAST_PLAYLIST_LOADED);

        Services.run(PlaylistManager.class, PlaylistManager.createLoadIntent(context, "saved.playlist"));

        assertEquals("mix", loaded.get(0).getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals(300, current.secsDuration);
        assertEquals("A", current.tracks.get(0).title);
        // Loading also hands the same instance to AudioService.
        assertSame(current, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadRefusesMissingStaleUnreadableAndUnnamedFiles() throws Exception {
        List<Intent> notLoaded = Services.record(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        List<Intent> errors = Services.record(PlaylistManager.BROADCAST_ERROR);

        Services.run(PlaylistManager.class, PlaylistManager.createLoadIntent(context, "missing.playlist"));
        assertEquals("NOT_FOUND", lastStatusOf(notLoaded));

        save("old.playlist");
        // Backdates the file by 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, an age that must be
        // reported as STALE.
        assertTrue(context.getFileStreamPath("old.playlist").setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L));
        // Builds the intent by hand to cover ACTION_LOAD without createLoadIntent.
        Services.run(PlaylistManager.class, intent(PlaylistManager.ACTION_LOAD, "old.playlist"));
        assertEquals("STALE", lastStatusOf(notLoaded));

        // A single byte cannot be read as a saved playlist.
        try (FileOutputStream out = context.openFileOutput("broken.playlist", 0)) {
            out.write(1);
        }
        Services.run(PlaylistManager.class, PlaylistManager.createLoadIntent(context, "broken.playlist"));
        assertEquals("ERROR_LOADING", lastStatusOf(notLoaded));

        // An empty name is reported on the error broadcast, not on the not-loaded one.
        Services.run(PlaylistManager.class, PlaylistManager.createLoadIntent(context, ""));
        assertEquals("ERROR_LOADING", lastStatusOf(errors));
    }

    @Test
    public void expandAddsOneTrackPerArrayEntryAndSaves() throws Exception {
        List<Intent> expanded = Services.record(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        List<Intent> saved = Services.record(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        Intent expand = intent(PlaylistManager.ACTION_EXPAND, "expanded.playlist");
        expand.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        expand.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        expand.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        expand.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        expand.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);

        Services.run(PlaylistManager.class, expand);

        assertEquals("mix", expanded.get(0).getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        String[] titles = context.getResources().getStringArray(R.array.playlist_titles);
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals(titles.length, current.tracks.size());
        assertSame(current, AudioService.playlist);
        // Saving after expanding must happen exactly once.
        assertEquals(1, saved.size());

        // Reloading shows the saved file holds every expanded track, down to the last title.
        Services.run(PlaylistManager.class, PlaylistManager.createLoadIntent(context, "expanded.playlist"));
        current = PlaylistManager.getCurrentPlaylist();
        assertEquals(titles.length, current.tracks.size());
        assertEquals(titles[titles.length - 1], current.tracks.get(titles.length - 1).title);
    }

    @Test
    public void saveWithoutCurrentPlaylistFails() throws Exception {
        PlaylistManager.setCurrentPlaylist(null);
        List<Intent> errors = Services.record(PlaylistManager.BROADCAST_ERROR);

        Services.run(PlaylistManager.class, intent(PlaylistManager.ACTION_SAVE, "none.playlist"));

        assertEquals("ERROR_SAVING", lastStatusOf(errors));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelStopsServiceAndCancelsLoadingAtWork() throws Exception {
        save("cancelled.playlist");
        List<Intent> errors = Services.record(PlaylistManager.BROADCAST_ERROR);
        // The cancel intent gets start id 1 and the load start id 2, so cancel arrives first.
        ServiceController<PlaylistManager> controller = Robolectric.buildService(
                PlaylistManager.class, intent(PlaylistManager.ACTION_CANCEL, null)).create();

        controller.startCommand(0, 1);
        controller.withIntent(PlaylistManager.createLoadIntent(context, "cancelled.playlist"))
                .startCommand(0, 2);
        // The load is cancelled on a background thread, so the main looper has to be run until its
        // error arrives.
        Services.await(errors);

        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals("CANCELLED_LOADING", lastStatusOf(errors));
        shadowOf(Looper.getMainLooper()).idle();
    }

}
