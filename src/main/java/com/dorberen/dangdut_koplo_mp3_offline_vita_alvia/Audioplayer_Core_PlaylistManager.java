/*
 * Runs playlist work one request at a time on the IntentService worker thread. It loads a saved
 * playlist from a file, rebuilds the current playlist with tracks taken from string-array
 * resources, and saves a playlist back to a file. Each step records a status both in a field and
 * in private shared preferences, so other components can poll it through the static helpers.
 * Results go out as local broadcasts that carry the file name, the playlist id or the status name.
 * The current playlist sits in a static field shared with package code, and AudioService is told
 * of each loaded or expanded playlist.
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

public class Audioplayer_Core_PlaylistManager extends IntentService {
  private static final String PKG = "com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.Audioplayer_1602776366_cb015f8317";
  /**
   * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it so
   * receivers can match these names.
   */
  private static final String ACTION_PREFIX = PKG + ".PlaylistManager.";
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  /**
   * All broadcasts go through LocalBroadcastManager, so only receivers registered in this process
   * get them.
   */
  private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String ACTION_PLAYLIST_NOT_LOADED =
    ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED =
    ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  public static final String EXTRA_FILENAME =
    "com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS =
    "com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID =
    "com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS =
    "com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.PlaylistManager.extra.STATUS";
  /**
   * Private preferences file that holds the last status name under STATUS_KEY; getStatus reads it
   * back from any ContextWrapper.
   */
  private static final String STATUS_PREFS = "com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.Audioplayer_1602776366_cb015f8317.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";
  
  /**
   * Volatile because onStartCommand writes cancellation into these on the main thread while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistStore playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private LocalBroadcastManager broadcaster;
  /**
   * Nothing in this class resets this flag, so once set it stays true for the rest of this service
   * instance.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so the playlist outlives each service instance; setPlaylist and getPlaylist let
   * package code read and replace it.
   */
  private static Playlist currentPlaylist;
  
  public Audioplayer_Core_PlaylistManager() {
    super("Audioplayer_1602776366_cb015f8317_PlaylistManager");
  }
  
  static void setPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getPlaylist() {
    return currentPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A store that is still pending or running is marked cancelled, except while the status is
    // SAVING, so a write in progress is not flagged.
    if (status != PlaylistStatus.SAVING && playlistStore != null
        && (playlistStore.isPending() || playlistStore.isRunning()))
      playlistStore.taskState = Playlist.PlaylistStore.StoreTaskState.CANCELLED;
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
      playlistExpander.cancel();
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancel is handled here because onHandleIntent takes intents in order, and a queued CANCEL
    // would only be seen after the current load or expand had finished.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistStore != null)
        playlistStore.taskState = Playlist.PlaylistStore.StoreTaskState.CANCELLED;
      if (playlistExpander != null)
        playlistExpander.cancel();
      stopSelf();
    }
    // The cancel intent is still passed to super and queued, and onHandleIntent then does nothing
    // with it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // defaults to one day
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        // A null or empty name skips the read and is reported as ERROR_LOADING.
        if (fileName != null && !"".equals(fileName)) {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // Cancellation is checked before the result, so a playlist that was read before the
          // cancel arrived is dropped and only an error broadcast is sent.
          if (cancelled
            || (playlistStore != null && playlistStore.isCancelled())
            || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(fileName, null);
          }
          else if (playlist == null) {
            // Here the status is whatever loadPlaylist set, such as NOT_FOUND, STALE or
            // ERROR_LOADING, and receivers get it in EXTRA_STATUS to tell why.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcaster.sendBroadcast(broadcastIntent);
          }
          else if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced only on a successful load; the status stays FRESH as
            // loadPlaylist set it.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(fileName, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          String playlistId = playlist.id;
          // All four extras must hold string-array resource IDs whose arrays are passed together
          // to setTracks.
          int filesResId =
            intent.getIntExtra(
                "com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.PlaylistManager.extra.FILES_RES_ID",
                0);
          int titlesResId =
            intent.getIntExtra(
                "com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.PlaylistManager.extra.TITLES_RES_ID",
                0);
          int descriptionsResId =
            intent.getIntExtra(
                "com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                0);
          int trackTypesResId =
            intent.getIntExtra(
                "com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                0);
          String fileName = intent.getStringExtra(EXTRA_FILENAME);
          // A null file name makes the "".equals test false, so the flag alone decides;
          // savePlaylist then rejects the null name and reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(fileName)
            && intent.getBooleanExtra(
                "com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                false);
          Playlist newPlaylist = null;
          // Early cancel: nothing is built, and the !cancelled test below keeps a second error
          // broadcast from being sent.
          if (cancelled) {
            newPlaylist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlist.id);
          }
          else if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
              // The expander starts from the current id and timestamp and copies name,
              // description, extras and artwork, so only the tracks change.
              playlistExpander =
                new Playlist.PlaylistExpander(playlist.id, playlist.timestamp);
              if (playlistExpander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                playlistExpander.description = playlist.description;
                playlistExpander.name = playlist.name;
                playlistExpander.extras = playlist.extras;
                playlistExpander.artwork = playlist.artwork;
                newPlaylist = playlistExpander.setTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel that reached the expander during the build wins over any playlist it
          // returned.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          }
          else if (newPlaylist == null && !cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          }
          else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is notified before the broadcast goes out and before the shared
            // playlist is replaced.
            AudioService.onPlaylistExpanded(newPlaylist);
            if (newPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = newPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
            // Saving runs in the same worker call, so EXPANDED is followed by SAVING and then
            // SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(newPlaylist, fileName);
            }
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // If no playlist is current, savePlaylist reports ERROR_SAVING with an error broadcast.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }
  
  /**
   * Keeps the new store in playlistStore so a cancel can reach it; returns the playlist only when
   * the read succeeds and is fresh, otherwise null with the status set.
   */
  private Playlist loadPlaylist(String fileName, long maxAge) {
    playlistStore = new Playlist.PlaylistStore();
    Playlist playlist = null;
    if (playlistStore != null) {
      try {
        // Taken before the read, so age is measured from when the load began.
        long now = System.currentTimeMillis();
        playlistStore.load(this, fileName);
        // A cancelled read sets no status here; the caller reports CANCELLED_LOADING.
        if (playlistStore.isCancelled() || playlistStore.isFailed()) {
          // nothing was read
          if (playlistStore.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        }
        else {
          long age = now - playlistStore.savedAt;
          // A maxAge of zero or less turns the check off. With the one-day default of 86,400,000
          // ms, a file saved 90,000,000 ms ago is STALE, and so is a negative age, where savedAt
          // is later than now.
          if (maxAge > 0 && (age < 0 || age > maxAge)) setStatus(PlaylistStatus.STALE);
          else {
            playlist = playlistStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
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
   * Needs a playlist and a non-empty name; success returns early after the SAVED broadcast, and
   * every other path falls through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      setStatus(PlaylistStatus.SAVING);
      playlistStore = new Playlist.PlaylistStore(playlist);
      if (playlistStore == null) {
        return;
      }
      try {
        playlistStore.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(fileName);
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(fileName, null);
  }

  /**
   * Field and preferences are updated together, so the broadcasts and getStatus callers see the
   * same value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    persistStatus(STATUS_KEY, status);
  }
  
  private void persistStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so the value is stored before setStatus returns.
        editor.commit();
      }
    }
  }
  
  /**
   * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if the
   * stored name matches no PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(STATUS_KEY)) {
        status =
          PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }
  
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isBusyLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    // EXPANDING counts as busy here and in isBusySaving, since an expand can end with a save.
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isBusySaving(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  static Intent createLoadIntent(Context context, String auxFileName) {
    Intent intent =
      new Intent(
          ACTION_LOAD,
          null,
          context,
          Audioplayer_Core_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, auxFileName);
    // A max age of 0 turns off the staleness check, so a saved file of any age is accepted.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  private void sendSavedBroadcast(String fileName) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    broadcaster.sendBroadcast(broadcastIntent);
  }

  private void sendErrorBroadcast(String fileName, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name is always included; file name and playlist id are added only when non-null.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null)
      broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    if (playlistId != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(broadcastIntent);
  }
  
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
}
