/*
 * Holds a playlist's fields and tracks, plus the two jobs that produce one: PlaylistStore writes
 * it as JSON text to a private file and reads it back, and PlaylistExpander assembles it from
 * parallel arrays. Both extend Task, whose state starts PENDING, becomes RUNNING in start and ends
 * DONE, FAILED or CANCELLED. Each job checks the state before every track, so a CANCELLED written
 * by another thread stops the work at the next track and gives no result.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistStore reads and writes it as a private file of the app (JSON);
 * PlaylistExpander builds one from string arrays. Both can be cancelled from another thread.
 */
public class Playlist {
    public final String id;
    public final long timestamp;
    public String name;
    public String description;
    public String artwork;
    public String extras;
    /**
     * Filled in place by load and build; the field is final, so the list object is never replaced.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, long timestamp) {
        this.id = id;
        this.timestamp = timestamp;
    }

    abstract static class Task {
        /**
         * Volatile, so a state written on one thread is seen at the worker's next check.
         */
        public volatile PlaylistStore.StoreTaskState taskState = PlaylistStore.StoreTaskState.PENDING;

        public boolean isPending() {
            return taskState == PlaylistStore.StoreTaskState.PENDING;
        }

        public boolean isRunning() {
            return taskState == PlaylistStore.StoreTaskState.RUNNING;
        }

        public boolean isCancelled() {
            return taskState == PlaylistStore.StoreTaskState.CANCELLED;
        }

        /** RUNNING unless cancelled already */
        boolean start() {
            // Only a job cancelled before it began is refused; a job that ended DONE or FAILED can
            // start again.
            if (isCancelled()) return false;
            taskState = PlaylistStore.StoreTaskState.RUNNING;
            return true;
        }
    }

    public static class PlaylistStore extends Task {
        public enum StoreTaskState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** when the file read by load was saved */
        public long savedAt;
        /**
         * Set by the second constructor for save, or by a load that succeeds; a failed or
         * cancelled load leaves it unchanged.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isFailed() {
            return taskState == StoreTaskState.FAILED;
        }

        /** FileNotFoundException when there is no such file, IOException when it can't be read */
        public void load(Context context, String filename) throws IOException {
            // A job cancelled before it started returns with no error and no playlist, unlike
            // save, which throws.
            if (!start()) return;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) != -1; )
                    bytes.write(buffer, 0, count);
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist result = new Playlist(json.getString("id"), json.getLong("timestamp"));
                // An absent key comes back null; save drops null fields the same way, since
                // putting a null value into a JSONObject removes the key.
                result.name = json.optString("name", null);
                result.description = json.optString("description", null);
                result.artwork = json.optString("artwork", null);
                result.extras = json.optString("extras", null);
                // Unlike the fields above, the tracks array and all four strings of every track
                // are required; a missing one throws JSONException, which is rethrown as
                // IOException.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // Cancelled mid-way: the state stays CANCELLED, the finally leaves it alone,
                    // and playlist and savedAt keep their earlier values.
                    if (isCancelled()) return;
                    JSONObject track = tracks.getJSONObject(i);
                    result.tracks.add(new AudioItem(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("type")));
                }
                // Milliseconds of the file's last change, set only after parsing succeeded.
                savedAt = context.getFileStreamPath(filename).lastModified();
                playlist = result;
                taskState = StoreTaskState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // A job still RUNNING here was ended by an exception, so it becomes FAILED; DONE
                // and CANCELLED stay as they are.
                if (isRunning()) taskState = StoreTaskState.FAILED;
            }
        }

        /** the playlist that load read */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            // A cancelled save throws rather than returning quietly, so a skipped write can't pass
            // for a finished one.
            if (!start()) throw new InterruptedIOException("cancelled");
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                // Needs a playlist, given to the constructor or read by an earlier load; no
                // cancellation is checked while writing.
                for (AudioItem item : playlist.tracks)
                    tracks.put(new JSONObject().put("file", item.file).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                JSONObject json = new JSONObject().put("id", playlist.id).put("timestamp", playlist.timestamp)
                        .put("name", playlist.name).put("description", playlist.description)
                        .put("artwork", playlist.artwork).put("extras", playlist.extras).put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
                taskState = StoreTaskState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (isRunning()) taskState = StoreTaskState.FAILED;
            }
        }
    }

    /** Builds a playlist with the given id and timestamp from the tracks' string arrays. */
    public static class PlaylistExpander extends Task {
        public String name;
        public String artwork;
        public String description;
        public String extras;
        private final String id;
        private final long timestamp;
        private String[] files, titles, descriptions, trackTypes;

        public PlaylistExpander(String id, long timestamp) {
            this.id = id;
            this.timestamp = timestamp;
        }

        /**
         * Keeps the arrays as given; index i of each makes track i, so titles, descriptions and
         * trackTypes need at least files.length entries, and this must run before build.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** null when cancelled */
        public Playlist build() {
            // The four metadata fields are copied when build runs, so set them before calling it.
            if (!start()) return null;
            Playlist playlist = new Playlist(id, timestamp);
            playlist.name = name;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.extras = extras;
            for (int i = 0; i < files.length; i++) {
                // A cancel during the loop drops the partly filled playlist.
                if (isCancelled()) return null;
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // A later cancel still changes the state but doesn't take back the returned playlist.
            taskState = PlaylistStore.StoreTaskState.DONE;
            return playlist;
        }

        public void cancel() {
            taskState = PlaylistStore.StoreTaskState.CANCELLED;
        }
    }
}
