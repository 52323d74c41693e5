/*
 * Holds a playlist's id, timing values and tracks, along with two helpers that produce one.
 * PlaylistLoader reads a playlist from an app-private binary file and writes it back in the same
 * field order. PlaylistExpander assembles one from an id, a duration and parallel track arrays.
 * Both helpers check a volatile state for CANCELLED inside their track loops, so setting it stops
 * a loop early. The loader-taking constructor copies whatever the loader holds.
 */
package com.lanrofen.sortalsafat;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Playlist {

    static final class Track {
        final String file, title, description, type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    String playlistId = "";
    int secsDuration;
    int deltaSecs;
    long playtime;
    int revs;
    float rpm;
    final List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    /**
     * Copies the fields and the track references. loader.playlist must already be set, either by a
     * completed load or by the one-argument loader constructor.
     */
    Playlist(PlaylistLoader loader, Context context) {
        final Playlist read = loader.playlist;
        playlistId = read.playlistId;
        secsDuration = read.secsDuration;
        deltaSecs = read.deltaSecs;
        playtime = read.playtime;
        revs = read.revs;
        rpm = read.rpm;
        tracks.addAll(read.tracks);
    }

    /**
     * Reads a playlist from, and writes it to, an app-private file.
     */
    static class PlaylistLoader {

        enum LoadState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        volatile LoadState state = LoadState.PENDING;
        long lastModifiedMillis;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Fields are read in the exact order save writes them. If the load is cancelled mid-loop,
         * the tracks read so far are kept and the playlist is still stored, but state stays
         * CANCELLED. An IOException sets FAILED and leaves the previous playlist in place.
         */
        void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            final Playlist read = new Playlist();
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                read.playlistId = in.readUTF();
                read.secsDuration = in.readInt();
                read.deltaSecs = in.readInt();
                read.playtime = in.readLong();
                read.revs = in.readInt();
                read.rpm = in.readFloat();
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    read.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            lastModifiedMillis = context.getFileStreamPath(filename).lastModified();
            playlist = read;
            if (!isCancelled()) {
                state = LoadState.FINISHED;
            }
        }

        /**
         * Needs playlist set. The track count is written before the tracks so that load knows how
         * many to read.
         */
        void save(Context context, String filename) throws IOException {
            try (DataOutputStream out = new DataOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                out.writeUTF(playlist.playlistId);
                out.writeInt(playlist.secsDuration);
                out.writeInt(playlist.deltaSecs);
                out.writeLong(playlist.playtime);
                out.writeInt(playlist.revs);
                out.writeFloat(playlist.rpm);
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    out.writeUTF(track.file);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.type);
                }
            }
        }
    }

    /**
     * Builds a playlist from the current one's values and the tracks it is given.
     */
    static class PlaylistExpander {

        enum ExpandState { PENDING, RUNNING, FINISHED, CANCELLED }

        volatile ExpandState state = ExpandState.PENDING;
        int deltaSecs;
        long playtime;
        int revs;
        float rpm;
        private final Playlist playlist = new Playlist();

        PlaylistExpander(String playlistId, int secsDuration) {
            playlist.playlistId = playlistId;
            playlist.secsDuration = secsDuration;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * The four arrays are read by the same index, so each must be at least as long as files.
         * It returns this, so calls can be chained and end in build().
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                state = ExpandState.RUNNING;
            }
            // A cancel during the loop leaves only the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        /**
         * The remaining fields are copied from the expander at this point and stay 0 unless set
         * before. The same Playlist is returned on every call, so a later addTracks changes a
         * playlist that was already handed out.
         */
        Playlist build() {
            playlist.deltaSecs = deltaSecs;
            playlist.playtime = playtime;
            playlist.revs = revs;
            playlist.rpm = rpm;
            if (!isCancelled()) {
                state = ExpandState.FINISHED;
            }
            return playlist;
        }
    }

}
