/*
 * Immutable; TrackInfoLoader passes the path through unchanged, even when its check of the file
 * failed.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

/**
 * What TrackInfoLoader found of a track: its downloaded file, or a null path when it has none.
 */
public class TrackInfo {
    public final String path;

    public TrackInfo(String path) {
        this.path = path;
    }
}
