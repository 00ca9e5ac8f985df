/*
 * Immutable; year stays the tag's text rather than a number, so a tag that isn't numeric is kept
 * as written.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

/**
 * The tags read from a track's file; a missing tag is null.
 */
public class TrackMetadata {
    public final String artist;
    public final String album;
    public final String year;

    public TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
