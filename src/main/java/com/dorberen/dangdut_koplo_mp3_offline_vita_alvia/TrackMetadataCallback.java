/*
 * Receives one track's tags as a single TrackMetadata value.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

public interface TrackMetadataCallback {
    void onMetadata(TrackMetadata metadata);
}
