/*
 * Keeps the most recently loaded or expanded playlist in a static field; both callbacks simply
 * replace it, so the last call wins.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

/**
 * Told by the playlist managers of each playlist they load or expand, and keeps it. Nothing in
 * this app plays audio yet.
 */
public final class AudioService {
    static Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
