/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome as a local broadcast. onHandleIntent picks the branch by action and calls loadPlaylist,
 * expandPlaylist or savePlaylist. Each step records progress through setStatus, which writes both
 * a volatile field and SharedPreferences, so other components can query it through readStatus and
 * the isXxx helpers. A successful load or expand is kept in the static currentPlaylist, set just
 * before its broadcast, and EXPAND and SAVE read from it, so one of those must have succeeded
 * first. Cancel requests are handled in onStartCommand on the main thread, which can act while a
 * worker intent is still running.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602781127_6704f16bae_PlaylistManager extends IntentService {
    private static final String TAG = "Audioplayer_1602781127_6704f16bae_PlaylistManager";

    private static final String ACTION_PREFIX = "com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.Audioplayer_1602781127_6704f16bae.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX+ "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX+ "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX+ "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX+ "action.CANCEL";

    /**
     * Extra keys use a shorter prefix than actions and broadcasts, so senders and receivers must
     * use these constants rather than rebuild the strings.
     */
    public static final String EXTRA_PREFIX = "com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.PlaylistManager.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = "com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.Audioplayer_1602781127_6704f16bae.PlaylistManager.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX+"broadcast.ERROR";

    /**
     * Status is stored in this preferences file under PREFERENCES_KEY_STATUS as the enum
     * constant's name.
     */
    public static final String PREFERENCES_FILENAME = "com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.Audioplayer_1602781127_6704f16bae.PlaylistManager";
    public static final String PREFERENCES_KEY_STATUS = "STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Shared by every instance and by other classes in the package; the broadcast helpers set it
     * on the worker thread, and EXPAND and SAVE take their source playlist from it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1602781127_6704f16bae_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never reset, so once a cancel arrives every later intent
     * handled by this instance sees it.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1602781127_6704f16bae_PlaylistManager() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast helpers rely on this manager, which exists before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy cancel
     * them from the main thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    @Override
    public void onDestroy() {
        // A store is cancelled only when no save is under way, so a save that is in progress may
        // still finish; the expander is cancelled whatever the status.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.taskState = Playlist.PlaylistStore.StoreTaskState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // Intents reach onHandleIntent one at a time, so a cancel queued behind a long load
            // would arrive only after that load ended; handling it here marks the running work as
            // cancelled at once.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) playlistStore.taskState = Playlist.PlaylistStore.StoreTaskState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            // LOADING is recorded before the filename is checked, so readers briefly see LOADING
            // even for a request that fails at once.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default maximum age is one day.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A missing or empty name ends with ERROR_LOADING; broadcastError leaves out a null
            // filename.
            if ((filename == null) || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // A cancelled expander left over from an earlier EXPAND in this instance also makes
            // the load count as cancelled.
            if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                // A null result means the store failed, the file was missing, or the data was
                // stale; the not-loaded broadcast carries whichever of those statuses loadPlaylist
                // set, such as STALE.
                if (playlist != null)
                    broadcastPlaylistLoaded(playlist, filename);
                else
                    broadcastPlaylistNotLoaded(filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist from the latest successful load or expand.
            final Playlist sourcePlaylist = getCurrentPlaylist();
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = sourcePlaylist.id;
            // All four ids must name string-array resources, since expandPlaylist passes them
            // straight to getStringArray; the default 0 names none.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off saving; a null one does not, and savePlaylist then
            // rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist expandedPlaylist;
            // When a cancel has already arrived, expansion is skipped and the error is reported
            // right away.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                expandedPlaylist = null;
            } else {
                expandedPlaylist = expandPlaylist(sourcePlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
            }
            // This checks whether the expander was cancelled while expandPlaylist was building the
            // playlist.
            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is told about the expanded playlist before the broadcast makes it
                    // currentPlaylist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    // Saving after expansion moves the status through SAVING to SAVED, or to
                    // ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // With no current playlist, or a missing or empty filename, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Returns the stored playlist only when it loads without failure or cancellation and is fresh
     * enough; every other path returns null with a status explaining why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        // A new store replaces the field on each call, so a cancel always reaches the load now
        // running.
        playlistStore = new Playlist.PlaylistStore();

        Playlist playlist = null;

        if (playlistStore != null) {
            try {
                // The time is read before loading, so the age is measured from the start of the
                // call.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // On cancellation the status is left at LOADING here, and the caller then sets
                // CANCELLED_LOADING.
                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    if (playlistStore.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                final long age = (now - playlistStore.savedAt);
                // A maxAge of zero or less turns the check off. Example: with the one-day default
                // of 86,400,000 ms and a playlist saved two days ago, age is 172,800,000 and the
                // result is STALE with no playlist. A savedAt later than now gives a negative age,
                // which also counts as stale.
                if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before any broadcast is sent.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Requires a non-null playlist and a non-empty filename; anything else falls through to
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the field lets onDestroy see this store, and because status is SAVING it
            // does not cancel it.
            playlistStore = new Playlist.PlaylistStore(playlist);

            if (playlistStore == null) return;

            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Success returns early; every failure path falls through to the shared error
                // report, which includes the filename.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the stored copy are updated together, so readStatus in other components
     * matches what this instance broadcasts.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREFERENCES_KEY_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (sharedPrefs == null) return;
        SharedPreferences.Editor editor = sharedPrefs.edit();
        if (editor == null) return;

        editor.putString(key, status.name());
        // commit writes synchronously, so the stored status is in place before the next step or
        // broadcast runs.
        editor.commit();
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains(PREFERENCES_KEY_STATUS))
            result = PlaylistStatus.valueOf(sharedPrefs.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Builds a new playlist with the source's id and timestamp, taking its name, artwork,
     * description and extras, and tracks from four parallel string-array resources.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist result = null;

        if (playlist == null) return result;

        Resources resources = this.getResources();
        if (resources == null) return result;

        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.timestamp);

        if (playlistExpander != null) {
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] trackTypes = resources.getStringArray(trackTypesResId);

            playlistExpander.name = playlist.name;
            playlistExpander.artwork = playlist.artwork;
            playlistExpander.description = playlist.description;
            playlistExpander.extras = playlist.extras;

            Playlist expandedPlaylist = playlistExpander.setTracks(files, titles, descriptions, trackTypes).build();
            if (expandedPlaylist != null) result = expandedPlaylist;
        }

        return result;
    }

    /**
     * These helpers read the stored status, so any component with a context can call them without
     * a reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1602781127_6704f16bae_PlaylistManager.class
        );
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so this load accepts a saved playlist of
        // any age.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename))
            broadcastPlaylistNotLoaded(filename);
        else {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so a receiver can fetch the playlist through
            // getCurrentPlaylist.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is always present; the filename and playlist id are added only when
        // known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        broadcastManager.sendBroadcast(intent);
    }
}
