package com.lanrofen.sortalsafat;

/**
 * Stand-in for the player's audio service, which is not part of this code: it only keeps
 * the playlist that the playlist manager hands it as the one it plays.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

}
