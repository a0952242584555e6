/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The playlist in use lives in the static
 * currentPlaylist. LOAD reads a file and sets it when fresh, EXPAND builds a new playlist from
 * string-array resources on top of it and may then save, and SAVE writes it out. Each step records
 * a PlaylistManagerStatus both in the volatile field and in private shared preferences, so the
 * static helpers can read progress from any context. CANCEL is intercepted in onStartCommand on
 * the main thread, which flags the running loader or expander.
 */
package com.ellador.dewa19;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio470167_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance. LOAD and EXPAND replace it only on success,
     * and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist; // will be both loaded and expanded
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistManagerStatus status= PlaylistManagerStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    /**
     * Loader and expander of the running request. onStartCommand and onDestroy change their state
     * from the main thread to stop work in progress.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    /**
     * Set by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    private void setStatus(final PlaylistManagerStatus status) {
        this.status= status;
        // The preferences file is named after the action prefix without its trailing dot. commit
        // writes before returning, so readStatus sees the new value straight away.
        final SharedPreferences prefs= getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor= prefs.edit();
            if (editor != null) {
                // Key read back by readStatus.
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Only the static playlist is checked; ctx is not used.
     */
    static boolean hasPlaylist(final ContextWrapper ctx) {
        return currentPlaylist != null;
    }

    static PlaylistManagerStatus readStatus(final ContextWrapper ctx) {
        PlaylistManagerStatus result= PlaylistManagerStatus.UNKNOWN;
        final SharedPreferences prefs= ctx.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // With no stored value UNKNOWN is returned. valueOf throws
                // IllegalArgumentException if the stored name matches no constant.
                result= PlaylistManagerStatus.valueOf(
                        prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Like the next two helpers, this reads the persisted status rather than the field, so callers
     * outside the service can use it.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        boolean result= false;
        final PlaylistManagerStatus status= readStatus(ctx);
        if (status != null) {
            result= (status == PlaylistManagerStatus.EXPANDING);
        }
        return result;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        boolean result= false;
        final PlaylistManagerStatus status= readStatus(ctx);
        if (status != null) {
            result= (status == PlaylistManagerStatus.LOADING
                    || status == PlaylistManagerStatus.EXPANDING);
        }
        return result;
    }

    /**
     * An EXPAND with saving enabled passes through SAVING, so both states count here.
     */
    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        boolean result= false;
        final PlaylistManagerStatus status= readStatus(ctx);
        if (status != null) {
            result= (status == PlaylistManagerStatus.SAVING
                    || status == PlaylistManagerStatus.EXPANDING);
        }
        return result;
    }

    // load actions
    private static final String ACTION_LOAD=
            getActionPrefix() + "action.LOAD";
    /**
     * Playlists older than this are reported STALE. A value of 0 turns the age check off, and an
     * intent without the extra gets one day (86400000 ms).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS=
            "com.ellador.dewa19.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // main actions
    private static final String ACTION_EXPAND=
            getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE=
            getActionPrefix() + "action.SAVE";
    /**
     * Not private, so receivers of the broadcasts can read these extras.
     */
    static final String EXTRA_FILENAME=
            "com.ellador.dewa19.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID=
            "com.ellador.dewa19.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID=
            "com.ellador.dewa19.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID=
            "com.ellador.dewa19.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID=
            "com.ellador.dewa19.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING=
            "com.ellador.dewa19.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // broadcast actions
    private static final String ACTION_ERROR_BROADCAST =
            getActionPrefix() + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED_BROADCAST=
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST=
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED_BROADCAST=
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String EXTRA_STATUS =
            "com.ellador.dewa19.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID =
            "com.ellador.dewa19.PlaylistManager.extra.PLAYLIST_ID";

    // cancel
    private static final String ACTION_CANCEL=
            getActionPrefix() + "action.CANCEL";

    /**
     * The max age of 0 means a playlist loaded through this intent is never reported STALE.
     */
    static Intent createLoadIntent(final Context ctx, final String filename)
    {
        final Intent result= new Intent(ACTION_LOAD, null, ctx,
                Audio470167_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * The string names the worker thread.
     */
    public Audio470167_PlaylistManager() { super("Audio470167_PlaylistManager"); }

    @Override public void onCreate() {
        super.onCreate();
        broadcaster= LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // Unless a save is under way, a loader that is still loading or saving is marked
        // CANCELLED. A pending or running expander is cancelled as well.
        if (this.status != PlaylistManagerStatus.SAVING && loader != null &&
                (loader.state == Playlist.Loader.State.LOADING ||
                        loader.state == Playlist.Loader.State.SAVING)) {
            loader.state= Playlist.Loader.State.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.Expander.State.PENDING
                || expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as the intent arrives, so the flags reach work already
        // running on the worker thread. The CANCEL intent still goes through super and later
        // reaches onHandleIntent, which does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled= true;
            if (loader != null) loader.state= Playlist.Loader.State.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action= intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename= intent.
                        getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs=
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename fails at once with ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist= loadPlaylist(filename, maxAgeMillisecs);

                    // Any of the three cancel signals turns the outcome into CANCELLED_LOADING,
                    // even if a playlist was loaded.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                final Intent resultIntent= new Intent();
                                resultIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only for a successful, uncancelled load.
                                currentPlaylist= loadedPlaylist;
                                resultIntent.putExtra(EXTRA_FILENAME, filename);
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcaster.sendBroadcast(resultIntent);
                            }
                        } else {
                            final Intent resultIntent= new Intent();
                            resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left. That is STALE,
                            // NOT_FOUND or ERROR_LOADING, or still LOADING if the loader ended
                            // FAILED without throwing.
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(resultIntent);
                        }

                    } else {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                // EXPAND builds on whatever playlist is current; with none set it fails with
                // ERROR_EXPANDING.
                final Playlist loadedOrExpandedPlaylist=
                        Audio470167_PlaylistManager.currentPlaylist;
                if (loadedOrExpandedPlaylist == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId= loadedOrExpandedPlaylist.id;
                    final int filesResId= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename= intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than the empty string. A null
                    // filename passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    final boolean doSave= !"".equals(filename) ?
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    final Playlist expandedPlaylist;

                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedOrExpandedPlaylist.id);
                        expandedPlaylist= null;
                    } else if (loadedOrExpandedPlaylist != null) {
                        final Resources resources= getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and name and
                            // copies its title, author, category and extras before expanding with
                            // the four resource arrays.
                            expander= new Playlist.Expander(loadedOrExpandedPlaylist.id,
                                    loadedOrExpandedPlaylist.name);
                            if (expander != null) {
                                final String[] files= resources.getStringArray(filesResId),
                                        titles= resources.getStringArray(titlesResId),
                                        descriptions= resources.getStringArray(descriptionsResId),
                                        trackTypes= resources.getStringArray(trackTypesResId);
                                expander.title= loadedOrExpandedPlaylist.title;
                                expander.author= loadedOrExpandedPlaylist.author;
                                expander.category= loadedOrExpandedPlaylist.category;
                                expander.extras= loadedOrExpandedPlaylist.extras;
                                expandedPlaylist= expander.expand
                                        (files, titles, descriptions, trackTypes).getPlaylist();
                            } else expandedPlaylist= null;
                        } else expandedPlaylist= null;
                    } else expandedPlaylist= null;

                    // A cancel during expansion wins over any result.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // AudioService receives the expanded playlist, and this happens before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent resultIntent= new Intent();
                            resultIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only after a successful expansion.
                            currentPlaylist= expandedPlaylist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (doSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                // A null current playlist or filename ends in ERROR_SAVING.
                savePlaylist(Audio470167_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Wraps the playlist in a Loader and writes it through a buffered DataOutputStream into a
     * private app file. The loader state goes SAVING, then DONE or FAILED, and the method
     * broadcasts SAVED or an error. IOExceptions are rethrown from the inner blocks so that the
     * single outer catch reports them.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistManagerStatus.SAVING);
            // Storing the loader in the field exposes the save to CANCEL. onDestroy leaves it
            // alone while the status is SAVING.
            loader= new Playlist.Loader(playlist);
            if (loader != null) {
                try {
                    loader.state = Playlist.Loader.State.SAVING;
                    final DataOutputStream outStream;
                    try {
                        // MODE_PRIVATE replaces any existing file of that name.
                        outStream= new DataOutputStream(
                                new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    } catch (IOException ex) {
                        loader.state = Playlist.Loader.State.FAILED;
                        throw (ex);
                    }
                    try {
                        loader.write(outStream);
                        loader.state = Playlist.Loader.State.DONE;
                    } catch (IOException ex) {
                        loader.state = Playlist.Loader.State.FAILED;
                        throw (ex);
                    } finally {
                        // Flushing and closing happen even after a failed write, and closing even
                        // after a failed flush. An IOException here also reaches the outer catch,
                        // leaving the loader DONE while status becomes ERROR_SAVING.
                        try {
                            outStream.flush();
                        } finally {
                            outStream.close();
                        }
                    }
                    setStatus(PlaylistManagerStatus.SAVED);
                    final Intent resultIntent= new Intent();
                    resultIntent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(resultIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistManagerStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every error goes out under one action with the current status name, so receivers tell causes
     * apart by EXTRA_STATUS. Filename and id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent resultIntent= new Intent();
        resultIntent.setAction(ACTION_ERROR_BROADCAST);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) resultIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(resultIntent);
    }

    /**
     * Returns a Playlist only when the loader finished uncancelled, not FAILED and within
     * maxAgeMillisecs. Otherwise it returns null, with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result= null;
        loader= new Playlist.Loader();
        if (loader != null) {
            try {
                final long timeAtLoadStart= System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && (loader.state != Playlist.Loader.State.FAILED)) {

                    // Example: a start at 1000000 with a timestamp of 900000 gives 100000 ms,
                    // which is fresh under a one-day limit. A timestamp later than the start gives
                    // a negative age, which also counts as STALE.
                    final long timeElapsedSinceExpansion= timeAtLoadStart - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (timeElapsedSinceExpansion < 0 ||
                            timeElapsedSinceExpansion > maxAgeMillisecs)) {
                        setStatus(PlaylistManagerStatus.STALE);
                    } else {
                        result= new Playlist(loader, this);
                        setStatus(PlaylistManagerStatus.FRESH);

                        // AudioService gets the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts.
                        if (result != null) AudioService.onPlaylistLoaded(result);
                    }
                }

            } catch (FileNotFoundException fnfex) {
                // This catch precedes the IOException one because FileNotFoundException is its
                // subclass; a missing file is NOT_FOUND rather than an error.
                setStatus(PlaylistManagerStatus.NOT_FOUND);

            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Every action string and the preferences file name derive from this prefix, so changing it
     * changes both.
     */
    public static String getActionPrefix() {
        return "com.ellador.dewa19.Audio470167.PlaylistManager.";
    }

}
