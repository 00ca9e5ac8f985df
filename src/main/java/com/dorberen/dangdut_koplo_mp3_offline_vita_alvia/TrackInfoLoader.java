/*
 * Each execute call runs one check on a background thread and reports through the Listener on the
 * main thread.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Checks a track's downloaded file (null when the track is not downloaded) off the main thread.
 * A file that is gone is reported as error -1, one that can't be read as -3; onLoaded follows in
 * every case.
 */
public class TrackInfoLoader extends AsyncTask<String, Void, TrackInfo> {
    public interface Listener {
        void onLoaded(TrackInfo info);

        void onError(String message, int code);
    }

    private final Listener listener;
    /**
     * Written in doInBackground and read in onPostExecute; an errorCode of 0 means no problem was
     * found.
     */
    private String errorMessage;
    private int errorCode;

    public TrackInfoLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        // Only the first path is used; null skips both checks.
        if (paths[0] != null) {
            File file = new File(paths[0]);
            // isFile is false for a directory as well as for a missing file, so both give -1.
            if (!file.isFile()) {
                errorCode = -1;
                errorMessage = "No such file: " + file;
            } else if (!file.canRead()) {
                errorCode = -3;
                errorMessage = "Unable to read " + file;
            }
        }
        return new TrackInfo(paths[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (errorCode != 0)
            listener.onError(errorMessage, errorCode);
        listener.onLoaded(info);
    }
}
