/*
 * Loads a playlist from a file, expands it with track data from string-array resources and saves
 * it to a file, handling each action Intent in turn on the IntentService worker thread and
 * reporting results as local broadcasts. The working playlist is the static currentPlaylist,
 * replaced by a successful load or expand and read by expand and save, so one of those or
 * setCurrentPlaylist must come first. Every status change is also written to private
 * SharedPreferences for readStatus and the is* helpers. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the running loader and expander.
 */
package com.lanrofen.sortalsafat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrofen.sortalsafat.Playlist.PlaylistExpander;
import com.lanrofen.sortalsafat.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
    
    /**
     * Private preferences file that holds only the last status under KEY_STATUS; writeStatus
     * writes it and readStatus reads it.
     */
    private static final String PREF_NAME = "com.lanrofen.sortalsafat.Audioplayer_1617916920_541b1548f8.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    
    // Accessible actions:
    static final String ACTION_LOAD = "com.lanrofen.sortalsafat.Audioplayer_1617916920_541b1548f8.PlaylistManager.action.LOAD",
    ACTION_SAVE = "com.lanrofen.sortalsafat.Audioplayer_1617916920_541b1548f8.PlaylistManager.action.SAVE",
    ACTION_EXPAND = "com.lanrofen.sortalsafat.Audioplayer_1617916920_541b1548f8.PlaylistManager.action.EXPAND",
    ACTION_CANCEL = "com.lanrofen.sortalsafat.Audioplayer_1617916920_541b1548f8.PlaylistManager.action.CANCEL";
    
    
    // Extras used in actions:
    static String 
    EXTRA_FILENAME = "com.lanrofen.sortalsafat.PlaylistManager.extra.FILENAME",
    EXTRA_TITLES_RES_ID = "com.lanrofen.sortalsafat.PlaylistManager.extra.TITLES_RES_ID", 
    EXTRA_DESCRIPTIONS_RES_ID = "com.lanrofen.sortalsafat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    EXTRA_FILES_RES_ID = "com.lanrofen.sortalsafat.PlaylistManager.extra.FILES_RES_ID",
    EXTRA_TRACK_TYPES_RES_ID =  "com.lanrofen.sortalsafat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
    EXTRA_SAVE_AFTER_EXPANDING = "com.lanrofen.sortalsafat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
    
    EXTRA_MAX_AGE_MILLISECS = "com.lanrofen.sortalsafat.PlaylistManager.extra.MAX_AGE_MILLISECS",
    EXTRA_STATUS = "com.lanrofen.sortalsafat.PlaylistManager.extra.STATUS",
    EXTRA_PLAYLIST_ID = "com.lanrofen.sortalsafat.PlaylistManager.extra.PLAYLIST_ID";
    
    
    // Accessible broadcasts:
    static final String
    BROADCAST_PLAYLIST_LOADED = "com.lanrofen.sortalsafat.Audioplayer_1617916920_541b1548f8.PlaylistManager.broadcast.PLAYLIST_LOADED",
    BROADCAST_PLAYLIST_EXPANDED = "com.lanrofen.sortalsafat.Audioplayer_1617916920_541b1548f8.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
    BROADCAST_PLAYLIST_SAVED = "com.lanrofen.sortalsafat.Audioplayer_1617916920_541b1548f8.PlaylistManager.broadcast.PLAYLIST_SAVED",
    BROADCAST_PLAYLIST_NOT_LOADED = "com.lanrofen.sortalsafat.Audioplayer_1617916920_541b1548f8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
    BROADCAST_ERROR = "com.lanrofen.sortalsafat.Audioplayer_1617916920_541b1548f8.PlaylistManager.broadcast.ERROR";

    
    // Default max age of playlist files for loading
    private static final long LOAD_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
    
    /**
     * Obtained in onCreate; every broadcast from this service goes through it and stays inside the
     * app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load and each save; volatile because onStartCommand and onDestroy read and
     * mark it from the main thread while the worker thread uses it.
     */
    private volatile PlaylistLoader loader;
    /**
     * Set by each expand and not cleared in this class; volatile for the same cross-thread reason
     * as loader.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set by a cancel request in onStartCommand; load checks it after reading, and expand checks
     * it before starting.
     */
    private volatile boolean cancelled;
    /**
     * Last status set here, sent in broadcasts as its name; other components read the persisted
     * copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared across service instances and with other classes through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Returns the text that begins each ACTION_ and BROADCAST_ string, though not the EXTRA_ keys.
     */
    public static String getActionPrefix() {
        return "com.lanrofen.sortalsafat.Audioplayer_1617916920_541b1548f8.PlaylistManager.";
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * The name passed to IntentService labels its worker thread.
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Convenience method for creating an Intent that will load a playlist from
     * a file. This simply creates an Intent with the specified filename as an "extra",
     * with a MAX_AGE_MILLISECS of 0 (meaning whatever playlist is read in is loaded,
     * regardless of its age)
     * 
     * Note: this method simply supplies the (required) Intent, but must still be given to
     * startService to have effect.
     * 
     * @param context Context
     * @param filename Filename of playlist file to be loaded
     * @return Intent that can be given to startService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Runs on the worker thread and dispatches on the action. Each branch writes an in-progress
     * status before doing any work, so readStatus reports it while the work runs. A null intent or
     * any other action is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) { 
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // A missing extra falls back to the 24-hour limit, whereas createLoadIntent passes
                // 0, which loadPlaylist treats as no limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        LOAD_PLAYLIST_MAX_AGE_MILLISECS);
                
                // Rejected before any loader is made; the error broadcast carries status
                // ERROR_LOADING and, when present, the filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
               
                // Do the actual loading
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                                
                // Checked only after loading returns, so a cancel that arrives mid-load discards
                // even a fully read playlist without setting currentPlaylist, although
                // loadPlaylist has already notified AudioService.
                if (cancelled || (loader != null && loader.isCancelled()) 
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // With no cancel, the status sent is whatever loadPlaylist left, such as
                    // NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when the loader ended in
                    // the FAILED state.
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);        
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                } else {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published only on success, so a failed load leaves the previous
                    // currentPlaylist in place.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);
                
                // Read once into a local, so a setCurrentPlaylist call from elsewhere during
                // expansion does not change what is expanded.
                final Playlist playlist = currentPlaylist;
                
                Playlist expandedPlaylist;
                
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                       
                final String playlistId = playlist.playlistId;
                
                // Each id must name a string-array resource: getStringArray throws
                // Resources.NotFoundException for an id that names none, and 0 is the default when
                // an extra is missing.
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs a true SAVE_AFTER_EXPANDING extra and a filename that is not empty;
                // a null filename passes this test but is then rejected by savePlaylist with
                // ERROR_SAVING.
                final boolean save = (!"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false));
                
                // A cancel that was already flagged skips expansion and reports
                // CANCELLED_EXPANDING with the playlist id.
                if (cancelled) {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.playlistId);
                    
                }
                else {
                                        
                    final Resources resources = getResources();
                    
                    if (resources != null) {
                        // Stored in the field before any work, so a cancel from onStartCommand can
                        // reach it while addTracks runs.
                        expander = new PlaylistExpander(playlist.playlistId, 
                                playlist.secsDuration);

                        if (expander != null) {
                            final String[] filenamesArray = resources.getStringArray(filesResId),
                                    trackTitlesArray = resources.getStringArray(titlesResId),
                                    descriptionsArray = resources.getStringArray(descriptionsResId),
                                    typesArray = resources.getStringArray(trackTypesResId);
        
                            // Copied across before addTracks, because the expander constructor
                            // takes only the id and the duration.
                            expander.deltaSecs = playlist.deltaSecs;
                            expander.playtime = playlist.playtime;
                            expander.revs = playlist.revs;
                            expander.rpm = playlist.rpm;
                            
                            expandedPlaylist = expander.addTracks(filenamesArray,
                                    trackTitlesArray, descriptionsArray, typesArray).build();                          
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                }
                
                // Checked before the result is used, so a cancel that lands during addTracks drops
                // the expanded playlist and keeps the loaded one as currentPlaylist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // AudioService hears of the new playlist before currentPlaylist is replaced
                    // and before the broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
                    final Intent returnIntent = new Intent();
                    returnIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    returnIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                    broadcastManager.sendBroadcast(returnIntent);
                    // The save runs after the EXPANDED broadcast, so listeners can see the
                    // expansion before the status moves to SAVING or SAVED.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                // Saves whatever currentPlaylist holds at this moment; a null playlist or a
                // missing filename ends in ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
            
        }
    }
    
    /** 
     * Loads the playlist from the given file and checks that it is not older
     * than the given maximum age.
     * 
     * @param playlistFilename Name of the playlist file to read
     * @param maxAgeMillisecs Maximum age of the playlist file; 0 or less means no limit
     * @return Loaded playlist, or null if none could be loaded or playlist existed but was too old
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        // Stays null on every path except a fresh, successful load; the catch blocks only record a
        // status.
        Playlist playlist = null;
        
        loader = new PlaylistLoader();
        
        if (loader != null) {
            try {                
                // Captured before reading, so the time spent loading does not count toward the
                // file's age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                  
                // A cancelled or FAILED load returns without changing the status, which leaves the
                // caller's LOADING in place.
                if (loader.isCancelled() || PlaylistLoader.LoadState.FAILED == loader.state) {
                    return null;
                }
                
                long lastModifiedAgeMillisecs = currentTimeMillis - loader.lastModifiedMillis;
                
                // Example: with the default limit of 86,400,000 ms, a file last modified 25 hours
                // earlier has an age of 90,000,000 ms and is STALE. A negative age, meaning a
                // modification time later than the captured clock, is also STALE. A limit of 0 or
                // less skips both checks.
                if (maxAgeMillisecs > 0 && (lastModifiedAgeMillisecs < 0 
                        || lastModifiedAgeMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                
                playlist = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);
                
                // AudioService is told here, before onHandleIntent checks for cancellation or sets
                // currentPlaylist.
                AudioService.onPlaylistLoaded(playlist);
        
            } catch(FileNotFoundException e) {
                // Caught before IOException because it is a subclass of it; only a missing file
                // gets NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    } 
    
    /**
     * Writes a playlist through a PlaylistLoader built from it. It broadcasts SAVED with the
     * filename on success, and an error with the filename on bad input or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null ||"".equals(filename)) {
            
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy and cancel requests see this saving loader;
            // onDestroy leaves it alone while the status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    final Intent dataWrittenIntent = new Intent();
                    dataWrittenIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    dataWrittenIntent.addCategory(Intent.CATEGORY_DEFAULT);        
                    dataWrittenIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(dataWrittenIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * Every status change goes through here, keeping the in-memory value and the persisted one in
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }
    
    /**
     * The error broadcast always carries the current status name; the filename and the playlist id
     * are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);        
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
    
    private void writeStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the worker
                // thread continues.
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when no status has been written; valueOf throws IllegalArgumentException for
     * a stored name that matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Lets other components install the playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier request is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Set a flag to cause any loading that is in progress to be cancelled.
            if (loader != null) {
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
            // Set a flag to cause any expanding that's in progress to be cancelled.
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    // We can't assume onDestroy gets called in all cases when service is killed,
    // but here's a stab at it:
    @Override
    public void onDestroy() {
        // Only a loader that is still pending or running is cancelled, and not while the status is
        // SAVING, so a save in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && 
                (PlaylistLoader.LoadState.PENDING == loader.state 
                || PlaylistLoader.LoadState.RUNNING == loader.state)) {
            loader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (PlaylistExpander.ExpandState.PENDING == expander.state 
                    || PlaylistExpander.ExpandState.RUNNING == expander.state)) {
            expander.cancel();
        }
        super.onDestroy();
    }
    

}
