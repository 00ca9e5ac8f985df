/*
 * Stored by name, so renaming or removing a constant leaves earlier saved values without a match.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

/**
 * The playlist managers' status, persisted by name in their shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
