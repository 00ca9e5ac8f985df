/*
 * Builds the track grid in code, then loads the playlist through the playlist manager service and
 * learns the result by local broadcast. If no playlist file exists, it asks the manager to build
 * one from four string arrays and save it. The audio cache is loaded at creation, bound between
 * onStart and onStop for lookups, and saved on every stop. A tap sends a DOWNLOAD request to
 * AudioCacheService. A long press shows dialog 3, reads the track's tags from its cached file when
 * there is one, and ends in dialog 2 or an error toast.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

import static com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.Audioplayer_1602781127_6704f16bae_PlaylistManager.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the playlist's tracks in a grid. The playlist is loaded from its file, or made
 * from the app's string arrays when there is none. Tapping a track downloads it into the audio
 * cache; a long press shows its info (dialog 2, after dialog 3 while it loads).
 */
public class Audioplayer_Main extends AppCompatActivity implements ServiceConnection {
    /**
     * The playlist manager gets this one name for both loading and saving the playlist.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    /**
     * The audio cache is loaded, saved and downloaded into under this name; every cache intent
     * from this screen carries it as FILENAME.
     */
    static final String CACHE_FILENAME = "audio_cache";
    static final int COLUMNS = 2;
    private static final String PREFIX = "com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.";

    /**
     * Set by TrackInfoListener.onError and checked by showTrackInfo; it is cleared at the start of
     * each info request.
     */
    String trackInfoError;
    /**
     * The info fields are filled just before dialog 2 is shown, and onCreateDialog reads infoTitle
     * and infoText when it builds that dialog.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean infoDialogShown;
    private String infoText;
    /**
     * Non-null only while tags are being read; releaseMetadataRetriever frees it and resets it to
     * null.
     */
    private MediaMetadataRetriever metadataRetriever;

    final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter trackAdapter = new TrackAdapter();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
    private ColumnGridLayoutManager gridLayoutManager;
    private AudioCacheService cacheService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView trackGrid = new RecyclerView(this);
        gridLayoutManager = new ColumnGridLayoutManager(this, COLUMNS);
        trackGrid.setLayoutManager(gridLayoutManager);
        trackGrid.setAdapter(trackAdapter);
        setContentView(trackGrid);

        // The receiver is registered before the load service starts, so the LOADED or NOT_LOADED
        // broadcast cannot arrive unheard.
        IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
        filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(this, PLAYLIST_FILENAME));
        // The cache load is requested once per activity creation, under the LOAD_CACHE action.
        startService(cacheIntent("LOAD_CACHE"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding here and unbinding in onStop keeps cacheService non-null only while the screen
        // is started and the connection is up.
        bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
    }

    /** back from the settings screen: the grid follows its setting */
    @Override
    protected void onRestart() {
        super.onRestart();
        gridLayoutManager.setSpanCount(gridLayoutManager.computeSpanCount(COLUMNS));
    }

    @Override
    protected void onStop() {
        // Every stop requests a save of the cache, flagged ONLY_IF_CHANGED, before the service is
        // unbound.
        startService(cacheIntent("SAVE_CACHE").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        unbindService(this);
        // onServiceDisconnected is not called for an ordinary unbind, so the reference is cleared
        // here.
        cacheService = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Binding within the same process hands back the Binder object itself, which is why it can
        // be cast to LocalBinder.
        cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        cacheService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.menu_settings, Menu.NONE, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_settings)
            return super.onOptionsItemSelected(item);
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }

    private Intent cacheIntent(String action) {
        // Every cache action is addressed explicitly to AudioCacheService and names
        // CACHE_FILENAME; for example, cacheIntent("DOWNLOAD") has the action PREFIX +
        // "AudioCache.action.DOWNLOAD".
        return new Intent(PREFIX + "AudioCache.action." + action, null, this, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FILENAME", CACHE_FILENAME);
    }

    void downloadTrack(AudioItem item) {
        startService(cacheIntent("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", item.file));
    }

    void requestTrackInfo(AudioItem item) {
        trackInfoError = null;
        // The progress dialog goes up first, and each outcome of showTrackInfo removes dialog 3
        // again.
        showDialog(3);
        // The path is null when the service is not bound or the track is not downloaded yet.
        String path = cacheService != null && cacheService.containsItem(item.file)
                ? cacheService.getItemPath(item.file) : null;
        new TrackInfoLoader(new TrackInfoListener(item)).execute(path);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and then reused, so the title and message are
        // fixed at creation; dismissInfoDialog removes dialog 2 so that it is rebuilt.
        if (id == 2)
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /** the tags of a downloaded track, else its title and description; a failure to read, a toast */
    private void showTrackInfo(AudioItem item, TrackInfo info) {
        // An error kept by onError takes precedence over any info the loader returned.
        if (trackInfoError != null) {
            runOnUiThread(new TrackInfoErrorRunnable());
        } else if (info.path == null) {
            // With no cached file there are no tags to read, so only the title and description are
            // shown.
            runOnUiThread(new TitleAndDescriptionRunnable(item));
        } else {
            metadataRetriever = new MediaMetadataRetriever();
            try {
                // setDataSource reports an unreadable file with a RuntimeException such as
                // IllegalArgumentException; the retriever is freed and the error toast is shown.
                metadataRetriever.setDataSource(info.path);
            } catch (RuntimeException e) {
                releaseMetadataRetriever();
                runOnUiThread(new TrackInfoErrorRunnable());
                return;
            }
            // This call is direct rather than posted with runOnUiThread, so TrackTagsCallback runs
            // on the thread that called showTrackInfo.
            new TrackTagsCallback(item).onMetadata(new TrackMetadata(
                    metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)));
        }
    }

    private void buildInfoText() {
        StringBuilder text = new StringBuilder();
        // Null and empty parts are skipped and the rest are joined by newlines. For example,
        // artist A, an empty album and description B give A and B on two lines, with the trailing
        // newline removed by trim.
        for (String line : new String[] {infoArtist, infoAlbum, infoYear, infoComment, infoDescription})
            if (line != null && line.length() > 0)
                text.append(line).append('\n');
        infoText = text.toString().trim();
    }

    /** an info dialog shown before is built again with the new info */
    private void dismissInfoDialog() {
        removeDialog(2);
    }

    private void releaseMetadataRetriever() {
        if (metadataRetriever != null) {
            try {
                // MediaMetadataRetriever.release declares IOException on newer API levels, hence
                // the catch; the field is cleared either way.
                metadataRetriever.release();
            } catch (IOException e) {
                // released all the same
            }
            metadataRetriever = null;
        }
    }

    /**
     * Forwards loaded track info to the activity for the item it was created with.
     */
    final class TrackInfoListener implements TrackInfoLoader.Listener {
        final AudioItem item;

        TrackInfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackInfo info) {
            showTrackInfo(item, info);
        }

        @Override
        public final void onError(String message, int code) {
            // only the messages of result codes -3 and -1 are kept
            if ((code == -3) || (code == -1)) {
                trackInfoError = message;
            }
        }
    }

    /**
     * Fills the activity's info fields for one item and then shows dialog 2.
     */
    final class TrackTagsCallback implements TrackMetadataCallback {
        final AudioItem item;

        TrackTagsCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata metadata) {
            // The progress dialog and any earlier info dialog are removed first, so dialog 2 is
            // built anew from the fields set below.
            removeDialog(3);
            dismissInfoDialog();
            infoTitle = item.title;
            // A null metadata argument blanks the tag fields instead of leaving the previous
            // track's values.
            if (metadata != null) {
                infoArtist = metadata.artist;
                infoAlbum = metadata.album;
                infoYear = metadata.year;
            } else {
                infoArtist = "";
                infoAlbum = "";
                infoYear = "";
            }
            infoComment = "";
            infoDescription = item.description;
            buildInfoText();
            // The flag and every info field are set before showDialog(2) is called.
            infoDialogShown = true;
            // The retriever is freed once its values have been copied into the fields.
            releaseMetadataRetriever();
            showDialog(2);
        }
    }

    /**
     * Shows the info dialog with only the item's title and description, blanking every metadata
     * field.
     */
    final class TitleAndDescriptionRunnable implements Runnable {
        final AudioItem item;

        TitleAndDescriptionRunnable(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void run() {
            // Removes the same dialogs and frees the retriever as TrackTagsCallback does, so both
            // paths leave the activity in the same state.
            removeDialog(3);
            dismissInfoDialog();
            releaseMetadataRetriever();
            infoTitle = item.title;
            infoArtist = "";
            infoAlbum = "";
            infoYear = "";
            infoComment = "";
            infoDescription = item.description;
            buildInfoText();
            infoDialogShown = true;
            showDialog(2);
        }
    }

    /**
     * Dismisses dialog 3 and shows a long toast saying the track info could not be read.
     */
    final class TrackInfoErrorRunnable implements Runnable {
        @Override
        public final void run() {
            removeDialog(3);
            Toast.makeText(Audioplayer_Main.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the playlist manager's broadcasts: NOT_LOADED starts building a playlist, while
     * LOADED or EXPANDED copy the current playlist's tracks into the grid.
     */
    class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // no saved playlist: make it from the app's track list and save it
                setCurrentPlaylist(new Playlist(getPackageName(), System.currentTimeMillis()));
                startService(new Intent(ACTION_EXPAND, null, Audioplayer_Main.this, Audioplayer_1602781127_6704f16bae_PlaylistManager.class)
                        .putExtra(EXTRA_FILES_RES_ID, R.array.track_files)
                        .putExtra(EXTRA_TITLES_RES_ID, R.array.track_titles)
                        .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                        .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                        .putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME)
                        .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
            } else {
                // The list is replaced, not appended to, so a LOADED followed by an EXPANDED
                // leaves one copy of each track.
                tracks.clear();
                tracks.addAll(getCurrentPlaylist().tracks);
                trackAdapter.notifyDataSetChanged();
            }
        }
    }

    class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // simple_list_item_1 has a TextView as its root, which the cast in onBindViewHolder
            // relies on.
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            ((TextView) holder.itemView).setText(tracks.get(position).title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TrackHolder(View view) {
            super(view);
            // One holder listens for both gestures and looks up its track by adapter position at
            // the time of the event.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            downloadTrack(tracks.get(getAdapterPosition()));
        }

        @Override
        public boolean onLongClick(View view) {
            requestTrackInfo(tracks.get(getAdapterPosition()));
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
}
