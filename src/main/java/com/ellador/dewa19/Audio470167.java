/*
 * Shows an audio playlist in a list with transport controls and drives playback through a bound
 * AudioService, mostly by sending it start intents, while a bound AudioCacheService records and
 * performs per-track downloads. The playlist comes from Audio470167_PlaylistManager, either from
 * its saved file or built from resource arrays, and PlaylistManagerReceiver adopts each loaded or
 * expanded playlist and hands it to the player. onStart binds both services and registers the
 * local receivers, and onStop undoes all of it. AudioServiceReceiver keeps the seek bar, times,
 * title and play or pause buttons in step, but only while the player is on this screen's playlist.
 * Shuffle and repeat modes live in shared preferences and are copied onto both the screen's and
 * the player's playlist. A track's context menu opens a metadata dialog filled by background
 * tasks, sets the track as a ringtone, notification or alarm sound after the needed permissions,
 * shares it, or controls its download.
 */
package com.ellador.dewa19;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Handles clicks on the transport buttons itself, and receives row taps and context-menu
 * population from PlaylistAdapter, which refreshPlaylistAdapter creates with this activity as both
 * listeners.
 */
public class Audio470167 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialogs shown with showDialog: DIALOG_TRACK_INFO holds the metadata text
     * view, and DIALOG_GETTING_TRACK_INFO is the indeterminate progress shown while a metadata
     * task runs. Both are built in onCreateDialog and filled or started in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids: each menu item carries its action in the group id and the track
     * index in the item id, and onContextItemSelected switches on the group. populateContextMenu
     * adds items in groups 6, 1, 2, 3 and 4, and onContextItemSelected also dispatches the row
     * actions in groups 11 to 19.
     */
    private static final int RINGTONE_MENU_ITEM_GROUP = 1;
    private static final int NOTIFICATION_MENU_ITEM_GROUP = 2;
    private static final int ALARM_MENU_ITEM_GROUP = 3;
    private static final int SHARE_MENU_ITEM_GROUP = 4;
    private static final int TRACK_INFO_ITEM_GROUP = 6;
    private static final int AUTOCACHE_NOTIFY_PLAY_ROW_POPUP_ITEM_GROUP = 11;
    private static final int CACHE_ROW_POPUP_ITEM_GROUP = 12;
    private static final int STOP_CACHE_ROW_POPUP_ITEM_GROUP = 13;
    private static final int PLAY_ROW_POPUP_ITEM_GROUP = 14;
    private static final int NOTIFY_PLAY_ROW_POPUP_ITEM_GROUP = 15;
    private static final int PAUSE_ROW_POPUP_ITEM_GROUP = 16;
    private static final int STOP_ROW_POPUP_ITEM_GROUP = 17;
    private static final int REWIND_ROW_POPUP_ITEM_GROUP = 18;
    private static final int DELETE_ROW_POPUP_ITEM_GROUP = 19;

    /**
     * Keys in the com.ellador.dewa19.AudioActivity preferences; the stored values are enum
     * constant names.
     */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * Stores the Playlist.ShuffleMode constant name. getShuffleMode reads it with SEQUENTIAL as
     * the default, and setShuffleMode writes it.
     */
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";

    /**
     * Set from the binder in serviceConnection and cleared only in onDestroy, so it can still be
     * non-null while unbound after onStop; callers check it for null before use.
     */
    private AudioService audioService;
    /**
     * True from the cache service's connection callback until onStop unbinds or the service
     * disconnects; onStart binds only while it is false.
     */
    private boolean cacheBound;
    /**
     * Used for cache records and download requests; when it is null, the row actions send
     * equivalent intents to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. It is replaced by the manager's playlist on load or expand
     * broadcasts, and by the service's own instance when the service already plays the same
     * playlist, so both then share one current index.
     */
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Local broadcasts stay within this app; onStart registers the three receivers on this manager
     * and onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Uri of a live stream whose HTML metadata fetch gave no TrackMetadata. differsFromLastHtml
     * then skips another fetch for it, and it is kept in the saved state under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is open. It gates updateTrackInfoViews and the
     * scroll-offset save, and the dialog's OK button and cancel clear it.
     */
    boolean trackInfoShowing;
    private View trackInfoView;
    /**
     * Texts for the track info dialog, written by showTrackInfo and saved in onSaveInstanceState
     * so a recreated activity can show the same dialog content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's description. It is captured on save and applied after
     * layout by updateTrackInfoViews.
     */
    int trackInfoScrollY;
    /**
     * The metadata task in flight and the track it is for. Cancelling the progress dialog or
     * onDestroy cancels the task, and a non-null pendingItem is saved so the fetch can start again
     * after recreation.
     */
    MetadataTask pendingTask;
    AudioItem pendingItem;
    private AudioCacheControl playbackHolder;
    /**
     * Last text passed to setTrackTitle. It is saved and restored, and compared with the no_track
     * string to tell whether a real title is showing.
     */
    private String statusText;
    /**
     * When true, track 0 is played once both the playlist and the service are ready;
     * serviceConnection and refreshPlaylistAdapter clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * The refresh menu item, kept only while the menu contains it, so startRefreshAnimation can
     * set a progress action view on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh action belongs in the options menu. It is true for expandable playlists,
     * which are the ones the playlist manager reloads or expands.
     */
    private boolean actionRefreshNeeded;
    /**
     * Set when a refresh spinner was requested before the menu item existed. onCreateOptionsMenu
     * then starts the spinner and clears the flag, and the flag is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Background task that reconciles cache records with files and player state. It starts after
     * the cache service connects or the adapter is refreshed, and onStop cancels it.
     */
    private PlaylistCacheTask cacheSyncTask;
    private boolean retainedInstance;
    /**
     * Whether the playlist can be expanded. It decides between loading a file and building from
     * resources, and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Index of this activity's class in the activity_000_classes array, used to look up the parent
     * title for share messages; it is -1 until onCreate finds it, or when no entry matches.
     */
    int parentIndex = -1;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean defaultEnabled = true;
    /**
     * The sound action waiting on a permission, with the track it applies to: request code 1 is
     * ringtone, 2 notification and 3 alarm. Both are -1 when nothing waits, and each end of the
     * permission flow resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused, so a new shuffle or repeat message replaces the text of the toast already showing
     * instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Starting tints only; applyThemeColors overwrites both in onCreate and again when the toolbar
     * swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true between the audio service's connect callback and onStop or a
     * disconnect. bindRequested is true from bindService until onStop, so onStart does not bind
     * twice while a bind is pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gates for the context-menu entries and the share icon; onContextItemSelected checks the same
     * flags again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareIconEnabled = true;
    /**
     * Visibility to apply on the next blink; progressHider inverts it on each run.
     */
    private boolean progressBlinkOn = false;
    /**
     * Created with the activity on the main thread, so its posts run there. showTrackInfo and the
     * metadata error path use it to leave the current dialog callback before changing dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation, read once in onCreate.
     */
    private int rotation = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * Track to play once the service connects, taken from the launching intent's "AutoPlayTrack"
     * extra. -1 means none, and it is reset to -1 after the first play.
     */
    private int autoPlayTrack = -1;
    // Blinks the current time while playback is paused.
    private DelayedRunnable progressHider = new DelayedRunnable(new Runnable() {
        @Override
        public final void run() {
            // A run does nothing until setCurrentTime has looked up currentTimeView. Each run then
            // applies progressBlinkOn and inverts it, so successive runs alternate between hidden
            // and shown.
            if (currentTimeView != null) {
                if (progressBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                progressBlinkOn = !progressBlinkOn;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time from the service. It reposts itself every 1000 ms
     * only while the service reports playing, so pausing or stopping ends the loop without
     * removing callbacks; updatePlaybackUi starts it.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // A position of -1 means the player has none. setProgress clamps it to the bar's
                // minimum, and the label shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };
    /**
     * Only drags by the user are handled. The player seeks only when it is playing this screen's
     * playlist, while the elapsed label follows the thumb either way.
     */
    private SeekBar.OnSeekBarChangeListener seekbarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
                // Dragging the progress slider.
                if (isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
            // We don't need to do anything when the user starts dragging the progress slider.
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
            // We don't need to do anything when the user stops dragging the progress slider.
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio470167_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lowercases the type to give "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array that onCreate searches to compute parentIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The shared checker decides from this activity and the "material" token passed with it.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Sets up views and controls, computes parentIndex, restores saved dialog and refresh state,
     * and then obtains the playlist from the manager, a file or resources before theming the
     * controls. Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio470167_activity_title);

        // The controls come from a ViewStub. With NO_ID as the inflated id, the inflated root
        // keeps the id from its own layout, and the stub is hidden when inflation yields nothing.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up once and kept. Every control is optional in the layout, so each
        // listener is set only when its view is found.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, which is used here and in many other methods
        // without a null check. A fixed size lets the list skip relayout when rows change.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Searches activity_000_classes for this class: each entry is prefixed with the package
        // name and compared with the runtime class name. With package p, an entry "Audio470167"
        // matches p.Audio470167 and gives its index; no match leaves -1.
        if (parentIndex == -1) {
            int matchIndex = -1;
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String myClassName = getClass().getName();
            String commonPrefix = getPackageName() + ".";
            for (int classIndex = 0, classCount = activityClassNames.length;
                 classIndex < classCount; ++classIndex) {
                String className = commonPrefix + activityClassNames[classIndex];
                if (myClassName.equals(className)) {
                    matchIndex = classIndex;
                    break;
                }
            }
            parentIndex = matchIndex;
        }

        boolean showingTrackInfo = false;
        boolean waitForService = false;
        // Every key read here is written by onSaveInstanceState and must match it exactly.
        if (savedState != null) {
            // Activity is being restored after being destroyed.
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = showingTrackInfo;
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            // A non-null restored item means a metadata fetch was running. pendingItem is kept so
            // onPrepareDialog can start the fetch again when the progress dialog is shown once
            // more.
            waitForService = pendingItem != null;
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            // Restoring the title text here keeps the last status visible before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The saved refresh flags take priority: the manager branch below recomputes them only
            // when there is no saved state.
            refreshAnimating = savedState.getBoolean("StartProgressWhenActionReady");
            actionRefreshNeeded = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // Index of a track to start playing once the service connects, or -1.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        // Start by making sure the tracks and other playlist metadata are loaded. The PlaylistManager service loads
        // the playlist from file, or expands it from the activity's resource arrays. If that has not been done yet,
        // the PlaylistManagerReceiver continues the setup once the playlist is loaded or expanded.
        autoPlayPending = false;
        // There are three cases. With no playlist in the manager, an expandable playlist is loaded
        // from file, and any other playlist is built now from resources. When the manager already
        // has a playlist, the screen takes it and sets up the refresh state here.
        if (!Audio470167_PlaylistManager.hasPlaylist(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                actionRefreshNeeded = true;
                // A fresh start accepts a playlist file with a maximum age of 86,400,000 ms (24
                // hours). A restore with the track info dialog open or a fetch pending passes 0
                // instead. The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
                // broadcast.
                loadPlaylist(!showingTrackInfo && !waitForService ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the four parallel resource
                // arrays, with the stored shuffle and repeat modes, so the list can show at once
                // without waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Audio470167/playlist_899216_636870_470167";
                expander.state = Playlist.PlaylistExpander.ExpanderState.RESOURCE;
                Resources res = getResources();
                expander.setTrackArrays(res.getStringArray(R.array.Audio470167_track_files),
                        res.getStringArray(R.array.Audio470167_track_titles),
                        res.getStringArray(R.array.Audio470167_track_descriptions),
                        res.getStringArray(R.array.Audio470167_track_types));
                expander.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Without saved state, this is a new instance over a playlist the manager still holds,
            // so the expandable and refresh flags are recomputed. After a restore, the saved
            // values read above are kept.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                actionRefreshNeeded = playlistExpandable;
            }
            // The screen was recreated: it takes the manager's playlist, as the receivers do.
            playlist = Audio470167_PlaylistManager.getCurrentPlaylist();
            refreshPlaylistAdapter();
            // An expansion still running shows the spinner, which PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status stops.
            if (Audio470167_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the toolbar theme's title colour until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Builds each managed dialog once per showDialog cycle. Contents are applied in
     * onPrepareDialog, which runs each time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so updateTrackInfoViews can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(Audio470167.this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(Audio470167.this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // Both OK and cancel clear the flag, so a later save does not
                                // record the dialog as open and updateTrackInfoViews stops writing
                                // into it.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        }).create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the metadata task with interruption and forgets the track.
                // removeDialog discards the dialog, so the next request builds a new one and
                // onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
        }

        return super.onCreateDialog(dialogId);
    }

    /**
     * Runs on each showDialog call, which makes the progress dialog the trigger for a metadata
     * fetch: pendingItem must be set before showDialog(DIALOG_GETTING_TRACK_INFO).
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                updateTrackInfoViews();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are asked for HTML status metadata. If this uri already failed
                    // once, the dialog instead shows the item's own title and description at once.
                    if (item.type.isLiveStream()) {
                        if (differsFromLastHtml(item.uri)) {
                            pendingItem = item;
                            MetadataTask.MetadataTaskCompleteListener trackMetadataListener =
                                    new MetadataTask.MetadataTaskCompleteListener() {
                                        // Anything other than a TrackMetadata counts as failure:
                                        // the uri is remembered in lastBadHtml so the next request
                                        // skips the network, and the dialog still opens with empty
                                        // metadata.
                                        public void onComplete(Object result) {
                                            if (result instanceof TrackMetadata) {
                                                showTrackInfo(item, (TrackMetadata) result);
                                            } else {
                                                // Remember the stream so its metadata is not requested again.
                                                lastBadHtml = item.uri;
                                                showTrackInfo(item, TrackMetadata.empty());
                                            }
                                        }
                                    };
                            HtmlMetadataTask htmlTask = new HtmlMetadataTask(trackMetadataListener);
                            pendingTask = htmlTask;
                            htmlTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        // Files and assets take the TrackInfo path; which task runs depends on
                        // whether the item is an asset.
                        pendingItem = item;
                        MetadataTask.MetadataTaskCompleteListener trackMetadataListener =
                                new MetadataTask.MetadataTaskCompleteListener() {
                            public void onComplete(Object result) {
                                new Audio470167$17(Audio470167.this, item).onTrackInfo((TrackInfo) result);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(trackMetadataListener);
                            pendingTask = assetTask;
                            try {
                                String assetFilename = item.uri;
                                // Asset names are relative to the playlist folder: folder "music"
                                // and uri "a.mp3" open "music/a.mp3", while a null or empty folder
                                // opens the uri as given.
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    assetFilename = folder + "/" + assetFilename;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(assetFilename);
                                assetTask.execute(descriptor);
                            } catch (IOException e) {
                                // If the asset cannot be opened, no task runs. The pending fields
                                // are cleared, and the empty info is shown through the handler
                                // after this prepare call has returned.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlMetadataTask urlTask = new UrlMetadataTask(trackMetadataListener);
                            pendingTask = urlTask;
                            urlTask.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    // With no item to fetch, the dialog is removed through the handler, after this
                    // prepare call has returned, and a toast says the track info could not be had.
                    handler.post(new Audio470167$19(Audio470167.this));
                }
                break;
            }
        }
    }

    /**
     * Fills the track info dialog's views from the trackInfo* fields while the dialog is open.
     */
    void updateTrackInfoViews() {
        // Nothing is written while the dialog is closed or before onCreateDialog has inflated its
        // view.
        if (trackInfoShowing && trackInfoView != null) {
            TextView tv = trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // An empty or missing title shows the track_has_no_title string instead.
                tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            // Each optional section has a heading, a divider line and a text. All three are shown
            // for a non-empty value and set to GONE otherwise, so an absent field takes no space;
            // the same pattern repeats for album, year, status and description.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView itv = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (itv != null) {
                    itv.setText(trackInfoArtist);
                    itv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (itv != null) {
                    itv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            itv = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (itv != null) {
                    itv.setText(trackInfoAlbum);
                    itv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (itv != null) {
                    itv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            itv = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (itv != null) {
                    itv.setText(trackInfoYear);
                    itv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (itv != null) {
                    itv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            itv = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (itv != null) {
                    itv.setText(trackInfoShoutcast);
                    itv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (itv != null) {
                    itv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            itv = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (itv != null) {
                    itv.setText(trackInfoDescription);
                    itv.setVisibility(View.VISIBLE);
                    final ScrollView scrollView =
                            trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it runs after the new text has been laid out;
                        // ScrollView clamps scrollTo to the content height, which is not final
                        // before layout.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (itv != null) {
                    itv.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Clears the track info texts and scroll offset, so nothing from an earlier track remains.
     */
    void resetTrackInfo() {
        trackInfoTitle = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
        trackInfoScrollY = 0;
    }

    /**
     * Ends the "getting track info" progress: the finished fetch is forgotten, as in
     * showTrackInfo, and the progress dialog removed if it is there.
     */
    void stopTrackInfoAnimation() {
        pendingTask = null;
        pendingItem = null;
        removeDialog(DIALOG_GETTING_TRACK_INFO);
    }

    /**
     * The superclass calls this when ads are to load later; the same content ad container is
     * filled as in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Keeps the share item as an always-visible icon or removes it, and keeps the refresh item
     * only when actionRefreshNeeded. A spinner requested earlier through refreshAnimating is
     * attached now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareIconEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (actionRefreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            // Nulling the field makes startRefreshAnimation only record a request instead of
            // touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called before each display of the menu, so the checked shuffle and repeat entries reflect
     * the stored preference rather than the playlist's fields.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleOptionsItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleOptionsItem != null) {
            SubMenu shuffleSubMenu = shuffleOptionsItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                MenuItem modeItem = shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatOptionsItem = menu.findItem(R.id.repeat_mode);
        if (repeatOptionsItem != null) {
            SubMenu repeatSubMenu = repeatOptionsItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Defaults to the off entry if the stored mode matches none of the cases.
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = repeatSubMenu.findItem(resId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true without calling the superclass. The shuffle entries leave
     * processed false, so after changing the mode they still go to the superclass, whose answer is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        Intent stopIntent;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            // Saves the list position first, then asks the manager to rebuild the playlist; the
            // spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            // The share text prefers the player: "listening to" plus its now-playing text unless
            // that is the no_track placeholder, then the current item's uri after a space when it
            // is shareable. Without a prepared player, buildNowPlayingText describes the
            // playlist's current track, and an empty result falls back to the parent activity's
            // title.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0) {
                        if (!nowPlayingText.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, nowPlayingText);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (!message.isEmpty()) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentTrack();
                    message = buildNowPlayingText(currentItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ResourceNames.getActivityTitle(this, parentIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                processed = true;
                break;
            }
            // Always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(Audio470167.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            // Stop is sent to the service as a start intent carrying the service's own stop
            // action; as the last case, it ends the switch without a break.
            case R.id.stop: {
                if (audioService != null) {
                    stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
            }
        }
        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return processed;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The preferred player type is read again on each start, so a change made elsewhere
        // applies when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested guards against binding twice while a bind is pending; onStop resets it
        // together with serviceBound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.ellador.dewa19.audio.action.START", null, this,
                    AudioService.class);
            // The same PLAYER_TYPE value 0 is also sent with the play intents from onClick and the
            // autocache action.
            serviceIntent.putExtra("com.ellador.dewa19.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding is guarded by cacheBound, which becomes true only in the connection
        // callback.
        if (!cacheBound) {
            bindService(new Intent("com.ellador.dewa19.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so each onStart after onStop registers a fresh receiver.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ellador.dewa19.broadcast.STATE_CHANGED");
            filter.addAction("com.ellador.dewa19.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ellador.dewa19.broadcast.POSITION_CHANGED");
            filter.addAction("com.ellador.dewa19.broadcast.TRACK_CHANGED");
            filter.addAction("com.ellador.dewa19.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ellador.dewa19.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ellador.dewa19.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receives the playlist manager's results for load, save, expand and errors, on action
        // names that carry this activity's prefix.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ellador.dewa19.Audio470167.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ellador.dewa19.Audio470167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ellador.dewa19.Audio470167.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ellador.dewa19.Audio470167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ellador.dewa19.Audio470167.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the current player state right away. With no service yet, or one playing another
        // playlist, this shows the idle state until the connection callback updates it.
        updatePlaybackUi();
    }

    /**
     * Keys here must match those read in onCreate. The scroll offset is written only while the
     * dialog is open; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        if (pendingItem != null) {
            saveState.putParcelable("GettingTrackInfo", pendingItem);
        }
        saveState.putString("LastBad7Html", lastBadHtml);
        saveState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);
        saveState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        saveState.putBoolean("NeedRefreshAction", actionRefreshNeeded);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For expandable playlists, returning from stopped re-syncs with the manager's recorded
     * status. EXPANDED triggers a new expansion, SAVED reloads the file with the 24-hour age
     * limit, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resetAdState();
            PlaylistManagerStatus playlistManagerStatus = Audio470167_PlaylistManager.readStatus(this);
            if (playlistManagerStatus == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistManagerStatus == PlaylistManagerStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list position and player state are written on each pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainedInstance = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Request code 50 comes back from the system write-settings screen opened by
        // requestWriteSettingsPermission. If the permission is now granted, the waiting sound
        // action continues through dispatchSoundAction, which may still ask for storage access; if
        // not, the action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    dispatchSoundAction(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    protected void onDestroy() {
        // The running metadata task is cancelled with interruption, and the service reference is
        // dropped before the superclass teardown.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Undoes onStart. It saves an expandable playlist unless the manager is busy saving or
        // expanding, cancels cache reconciliation, unbinds both services, unregisters the three
        // receivers and drops cached views.
        super.onStop();

        if (playlistExpandable && !Audio470167_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is reset together with serviceBound, so the next onStart binds again. A
        // bind still pending, or one whose service disconnected, is released too.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again later: setTrackTitle finds the title view when it is
        // null, and updatePlaybackUi re-finds the seek bar on each call.
        titleView = null;
        seekBar = null;

        // This also clears refreshAnimating, so a spinner requested for a missing menu item is
        // dropped too.
        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        // -1 as the background means no swatch colour, so only the text colour is applied.
        // Otherwise the controls bar takes the toolbar colour before the controls are recoloured.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // On connect, the service reference is taken from the LocalBinder, the controls are
            // refreshed, and the service's playlist and this screen's are reconciled before any
            // pending auto-play starts.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            // A paused player on this playlist shows the blinking elapsed time from the start.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    startProgressBlink();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist nowPlayingPlaylist = audioService.getPlaylist();
                // A player with no playlist, or an empty one, is given this screen's playlist
                // without auto-resume. A player already on the same playlist keeps its own
                // instance, which this screen and the adapter adopt so both share the current
                // index. A player on another playlist is left alone until something is played from
                // here.
                if (nowPlayingPlaylist == null || nowPlayingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    boolean samePlaylist = playlist.isSamePlaylist(nowPlayingPlaylist);
                    if (samePlaylist) {
                        playlist = nowPlayingPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(nowPlayingPlaylist);
                        }
                    }
                }
                // An explicit track from the launching intent takes priority over autoPlayPending.
                // Both are consumed, so a reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only serviceBound is cleared. bindRequested stays true, so onStart does not bind
            // again, but onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // Points the cache service at the "audio_cache.dat" file, merges an older cache file
            // into it, and then reconciles the playlist's cache records in the background.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            String filename;

            filename = "audio_cache.dat";
            if (filename.length() > 0) {
                // There are three cases. With a map loaded under no filename, the service switches
                // with true. With a map under another filename, that map is stored and saved under
                // its own name before switching with false. With no map loaded, it switches with
                // false. A service already on this file is left untouched.
                if (audioCacheService.cacheMap != null) {
                    if (!filename.equals(audioCacheService.currentFilename)) {
                        if (audioCacheService.currentFilename == null
                                || audioCacheService.currentFilename.length() <= 0) {
                            audioCacheService.switchCurrentFile(filename, true);
                        } else {
                            AudioCacheService.putCacheMap(audioCacheService.currentFilename,
                                    audioCacheService.cacheMap);
                            audioCacheService.saveCache(audioCacheService.currentFilename);
                            audioCacheService.switchCurrentFile(filename, false);
                        }
                    }
                } else {
                    audioCacheService.switchCurrentFile(filename, false);
                }
            }

            // Merge the cache file of older versions into the current one.
            filename = "Audio470167_cache.dat";
            // AudioCacheLoader merges and deletes the older file, unless the service has marked it
            // as not found or it is already the current file.
            if (filename.length() > 0 && !AudioCacheService.isMarkedNotFound(audioCacheService, filename)) {
                if (!filename.equals(audioCacheService.currentFilename)) {
                    Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                    intent.putExtra("com.ellador.dewa19.extra.FILENAME", filename);
                    intent.putExtra("com.ellador.dewa19.extra.MERGE_AND_DELETE", true);
                    audioCacheService.startService(intent);
                }
            }
            // Reconciliation needs both the playlist and the cache service; refreshPlaylistAdapter
            // starts the same task when the playlist arrives after the service.
            if (playlist != null) {
                cacheSyncTask = new PlaylistCacheTask();
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            playbackHolder = null;
        }
    };

    private void dispatchSoundAction(int requestCode, int trackIndex) {
        // Records the action and track first, because the permission dialog and request finish
        // asynchronously and read them back. Without storage permission, it either explains with a
        // confirm dialog or requests directly, using the action code as the request code so
        // onRequestPermissionsResult can map it back. With permission, it starts the sound service
        // for code 1, 2 or 3 and clears the record.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code comes from pendingRequestCode, which
                                        // holds the requestCode recorded when this dialog was
                                        // shown.
                                        ActivityCompat.requestPermissions(Audio470167.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio470167.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Maps request codes 1, 2 and 3 to ringtone, notification and alarm types, and proceeds
        // only when the first result is granted. The pending action is cleared afterwards on every
        // path, including codes handed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSettings() {
        // From API level 23 (Android 6.0), writing system settings needs a separate user grant,
        // checked with Settings.System.canWrite; below that level, no runtime check is made here
        // and true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Records the action, then asks in a confirm dialog before opening the system screen that
        // grants this package settings access. The result arrives in onActivityResult under code
        // 50, and declining or cancelling forgets the action.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ellador.dewa19"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one click listener, which tells them apart by its which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or an outside touch goes to the cancel
        // listener instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(Audio470167.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener);
        // Cancel button shares the click listener.
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onClick(final View v) {
        Intent intent;

        if (v == null) {
            return;
        }
        // Play, pause and stop are sent to the service as start intents. Prev and next go to the
        // service only while it plays this playlist, and otherwise just move this playlist's
        // selection. Shuffle toggles, and repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and
        // back to OFF.
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this playlist to the service and starts from its current
                // index, or 0 when there is no playlist, so pressing play here switches the player
                // to this screen's list.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ellador.dewa19.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ellador.dewa19.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Only the local selection moves; the adapter is redrawn so the highlighted row
                // follows it.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio470167.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio470167.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public final void onTrackSelected(final int trackIndex) {
        // Negative indexes are ignored; others go to playTrack, which also refreshes the controls.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void populateContextMenu(final ContextMenu menu, final int trackIndex) {
        // Each item stores the track index as its item id and the action as its group, which
        // onContextItemSelected reads back; nothing is added for an invalid index. The ringtone
        // entry also needs a telephony device.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getTrack(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_ITEM_GROUP, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU_ITEM_GROUP, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_MENU_ITEM_GROUP, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_MENU_ITEM_GROUP, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_MENU_ITEM_GROUP, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set by populateContextMenu; -1 marks an item that belongs
        // to no track, and the superclass handles it.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case TRACK_INFO_ITEM_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getTrack(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The progress dialog's onPrepareDialog reads pendingItem to start the
                        // metadata fetch, so it must be set before showDialog.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case RINGTONE_MENU_ITEM_GROUP: {
                if (ringtoneMenuEnabled) {
                    // Sound actions first need permission to write system settings, then
                    // dispatchSoundAction checks storage permission. Each step that has to ask
                    // resumes the action later from the stored request code and track.
                    if (canWriteSettings()) {
                        dispatchSoundAction(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            }
            case NOTIFICATION_MENU_ITEM_GROUP: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        dispatchSoundAction(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            }
            case ALARM_MENU_ITEM_GROUP: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        dispatchSoundAction(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            }
            case SHARE_MENU_ITEM_GROUP: {
                if (shareMenuEnabled) {
                    // Sharing one row uses buildNowPlayingText for that track; a missing playlist
                    // or track shows an error toast instead of sharing.
                    String message = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getTrack(trackIndex);
                        if (audioItem != null) {
                            message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        ResourceNames.getActivityTitle(this, parentIndex));
                            }
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            startActivity(sendIntent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case PAUSE_ROW_POPUP_ITEM_GROUP: {
                // Pause and stop apply only when this row is the player's current track of this
                // playlist; resumePosition is zeroed and auto-resume turned off before the intent
                // is sent.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case STOP_ROW_POPUP_ITEM_GROUP: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case REWIND_ROW_POPUP_ITEM_GROUP: {
                // Rewinding the playing row seeks the player to 0 and zeroes its download
                // progress. For any other row, only the stored progress is zeroed, which needs the
                // cache service. The list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(playlist.getTrackUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(playlist.getTrackUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case PLAY_ROW_POPUP_ITEM_GROUP:
            case NOTIFY_PLAY_ROW_POPUP_ITEM_GROUP: {
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case AUTOCACHE_NOTIFY_PLAY_ROW_POPUP_ITEM_GROUP: {
                // Downloads the track and plays it afterwards. The play intent, with track index,
                // playlist id, manager prefix and title, is wrapped in a PendingIntent together
                // with a PendingIntent that reloads the playlist file, and the cache service
                // receives it with the download request.
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getTrack(trackIndex);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
                    break;
                }
                // Each PendingIntent gets a new request code from IdGenerator. With flags 0, a
                // PendingIntent whose intent differs only in extras and has the same request code
                // would match an existing one and keep that one's extras.
                int playRequestCode = IdGenerator.next();
                String title = audioItem.title;
                Intent playIntent = new Intent("com.ellador.dewa19.audio.action.PLAY", null, this,
                        AudioService.class);
                playIntent.putExtra("com.ellador.dewa19.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.ellador.dewa19.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    playIntent.putExtra("com.ellador.dewa19.extra.PLAYLIST_ID", playlist.id);
                }
                String prefix = Audio470167_PlaylistManager.getActionPrefix();
                playIntent.putExtra("com.ellador.dewa19.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.ellador.dewa19.extra.TITLE", title);
                }
                Intent loadIntent = Audio470167_PlaylistManager.createLoadIntent(this, "Audio470167_playlist.json");
                int loadRequestCode = IdGenerator.next();
                PendingIntent loadPendingIntent =
                        PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                playIntent.putExtra("com.ellador.dewa19.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                PendingIntent playPendingIntent =
                        PendingIntent.getService(this, playRequestCode, playIntent, 0);
                // A null PendingIntent ends the action with an error toast and returns true,
                // skipping the analytics calls below.
                if (playPendingIntent != null) {
                    if (audioCacheService != null) {
                        audioCacheService.requestDownload(audioItem.uri, false, true, playPendingIntent);
                    } else {
                        Intent intent = new Intent("com.ellador.dewa19.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ellador.dewa19.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.ellador.dewa19.extra.AUTOPLAY", true);
                        intent.putExtra("com.ellador.dewa19.extra.AUTOPLAY_INTENT", playPendingIntent);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio470167.this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CACHE_ROW_POPUP_ITEM_GROUP: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getTrack(trackIndex);
                // Live streams and items marked as not cacheable are never downloaded.
                if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
                    break;
                }
                // Without a bound cache service, the same download is requested through an intent,
                // with autoplay off.
                if (audioCacheService != null) {
                    audioCacheService.queueDownload(audioItem.uri);
                } else {
                    Intent intent = new Intent("com.ellador.dewa19.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ellador.dewa19.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.ellador.dewa19.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            case STOP_CACHE_ROW_POPUP_ITEM_GROUP: {
                if (playlist == null || audioCacheService == null) {
                    break;
                }
                AudioItem audioItem = playlist.getTrack(trackIndex);
                if (audioItem == null) {
                    break;
                }
                String uri = audioItem.uri;
                // Only a queued or downloading item can be cancelled. The cancel intent carries
                // the uri, the time of the request and the cache file that holds the record.
                if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                    CacheItem.CacheItemStatus cacheStatus = audioCacheService.cacheMap.getStatus(uri);
                    if (cacheStatus == CacheItem.CacheItemStatus.QUEUED
                            || cacheStatus == CacheItem.CacheItemStatus.DOWNLOADING) {
                        Intent intent = new Intent("com.ellador.dewa19.FileDownloader.action.CANCEL", null,
                                audioCacheService.getApplicationContext(), FileDownloader.class);
                        intent.putExtra("com.ellador.dewa19.extra.FROM_URI", uri);
                        intent.putExtra("com.ellador.dewa19.extra.TIMESTAMP", System.currentTimeMillis());
                        intent.putExtra("com.ellador.dewa19.extra.AUDIO_CACHE_FILENAME",
                                audioCacheService.currentFilename);
                        audioCacheService.startService(intent);
                    }
                }
                break;
            }
            case DELETE_ROW_POPUP_ITEM_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getTrack(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.ellador.dewa19.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ellador.dewa19.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Handled groups return true so the menu event is consumed.
        return true;
    }

    private void startRefreshAnimation() {
        // When the refresh item exists, its action view becomes a progress layout; otherwise the
        // request is remembered in refreshAnimating for onCreateOptionsMenu to apply.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_refresh_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    private void expandPlaylist() {
        // The manager is first given a bare playlist carrying the asset path, policy, modes and
        // owner class, while the track arrays travel as resource ids. The extras name the same
        // file that loadPlaylist and savePlaylist use, with SAVE_AFTER_EXPANDING set, and
        // PLAYLIST_EXPANDED later delivers the result.
        Intent intent = new Intent("com.ellador.dewa19.Audio470167.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio470167_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Audio470167/playlist_899216_636870_470167";
        expander.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio470167_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ellador.dewa19.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio470167_track_files);
        intent.putExtra("com.ellador.dewa19.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio470167_track_titles);
        intent.putExtra("com.ellador.dewa19.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio470167_track_descriptions);
        intent.putExtra("com.ellador.dewa19.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio470167_track_types);
        intent.putExtra("com.ellador.dewa19.PlaylistManager.extra.FILENAME", "Audio470167_playlist.json");
        intent.putExtra("com.ellador.dewa19.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is stored as the list position, and 0 is stored when
            // none is visible (NO_POSITION). These values go to this activity's own preferences,
            // separate from the shuffle and repeat file.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int playingIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", playingIndex);
                    }
                    // commit writes synchronously, so the values are on disk before the call
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the playlist file, passing maxAgeMillis as the allowed age. The
        // answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
        // triggers expandPlaylist.
        Intent intent = new Intent("com.ellador.dewa19.Audio470167.PlaylistManager.action.LOAD", null, this,
                Audio470167_PlaylistManager.class);
        intent.putExtra("com.ellador.dewa19.PlaylistManager.extra.FILENAME", "Audio470167_playlist.json");
        intent.putExtra("com.ellador.dewa19.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ellador.dewa19.Audio470167.PlaylistManager.action.SAVE", null, this,
                Audio470167_PlaylistManager.class);
        intent.putExtra("com.ellador.dewa19.PlaylistManager.extra.FILENAME", "Audio470167_playlist.json");
        // The manager saves its current playlist, so this screen's playlist is installed there
        // first.
        Audio470167_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistAdapter() {
        // Attaches or updates the adapter with the current playlist, reconciles cache state if the
        // cache service is there, restores the saved list position (0 by default), and then
        // applies a pending auto-play.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        if (audioCacheService != null) {
            cacheSyncTask = new PlaylistCacheTask();
            cacheSyncTask.execute();
        }
        int savedPosition = -1;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            savedPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedPosition);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play never interrupts other audio: it runs only when the player is stopped,
                // or paused on a different playlist. For example, a player paused on this same
                // playlist keeps its place, and the request is still consumed.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The selection moves even when no service is bound, so the list highlights the chosen
            // row.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The track is looked up through the adapter's playlist, which refreshPlaylistAdapter and
        // serviceConnection keep equal to this screen's playlist. Nothing is sent unless both the
        // item and the service exist.
        AudioItem selectedItem = adapter != null && adapter.playlist != null
                ? adapter.playlist.getTrack(trackIndex)
                : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ellador.dewa19.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping titleView makes the next setTrackTitle look the view up again.
            titleView = null;
            // If the service is no longer bound, the play intent is also used to bind again, and
            // the connection callback refreshes the controls instead.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference takes priority. valueOf turns the stored name into the enum and
        // throws IllegalArgumentException for a name that is not a constant. mode is null only
        // when no preferences object was returned, which falls back to the playlist, then the
        // service, then OFF.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String name = prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Resolves the mode the same way as getRepeatMode, with SEQUENTIAL as the default name and
        // the last fallback.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String name = prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString) {
        boolean shuffleCopied = false;
        // This playlist takes the mode and is reshuffled when shuffle is turned on; the player's
        // playlist is updated next.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist nowPlayingPlaylist = null;
        if (audioService != null) {
            nowPlayingPlaylist = audioService.getPlaylist();
        }
        if (nowPlayingPlaylist != null) {
            nowPlayingPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse this playlist's shuffle order when it fits the playing playlist.
                if (playlist != null && playlist.shuffleOrder != null
                        && (nowPlayingPlaylist.tracks == null || nowPlayingPlaylist.tracks.size() == 0
                        || playlist.shuffleOrder.size() == nowPlayingPlaylist.tracks.size())) {
                    nowPlayingPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    shuffleCopied = true;
                }
                if (!shuffleCopied) {
                    nowPlayingPlaylist.shuffle();
                }
            }
        }
        // The indicator, preference and toast follow; a null toast string, as passed from the
        // options menu, shows no toast.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        // Repeat mode goes to the service and the playlist, then to the indicator and the stored
        // preference, with an optional toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Shuffle off shows the shuffle icon in the inactive tint; shuffle on keeps the current
        // icon and tints it active.
        ImageButton v = findViewById(R.id.indicator_shuffle);
        if (v != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK swaps to the repeat-one icon, and ALL_TRACKS uses the plain repeat icon; both
        // are tinted active, while OFF is tinted inactive.
        ImageView v = findViewById(R.id.indicator_repeat);
        if (v != null) {
            switch (mode) {
                case OFF: {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(String text) {
        // One Toast instance is created lazily and reused; empty text shows nothing.
        if (text == null || text.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(Audio470167.this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service exists and plays a playlist that isSamePlaylist reports as
        // this screen's; receivers and controls use it to ignore playback of other lists.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        boolean retval;
        // A device without a TelephonyManager counts as having telephony. Otherwise only
        // PHONE_TYPE_NONE counts as none, which hides the ringtone entry and blocks setting a
        // ringtone.
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            retval = true;
        } else {
            int phoneType = tm.getPhoneType();
            retval = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return retval;
    }

    private void startRingtoneService(int trackIndex, int ringtoneType) {
        // Checks in order that external storage is mounted, that the index is valid, that the item
        // exists and is not a live stream, and, for ringtones only, that the device has telephony.
        // Each failure shows its own toast, and success hands the item, folder and type to
        // SetRingtoneService.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getTrack(trackIndex);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent =
                                    new Intent(Audio470167.this, SetRingtoneService.class);
                            intent.putExtra("com.ellador.dewa19.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ellador.dewa19.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.ellador.dewa19.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio470167.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(ringtoneType));
                        Toast.makeText(Audio470167.this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio470167.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio470167.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio470167.this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void applyThemeColors(int titleTextColor) {
        // -1 takes the active colour from the toolbar theme's title colour when that theme
        // resolves, and keeps the previous value otherwise. The inactive colour starts equal to it
        // and is derived from the theme when possible. Buttons and time texts get the active
        // colour; shuffle and repeat start inactive until their update methods retint them.
        if (titleTextColor == -1) {
            int themeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTitleColor(ThemeUtils.getThemeAttributes(this, themeId));
            }
        } else {
            activeColor = titleTextColor;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeAttributes(this, themeId), activeColor);
        }

        ImageView v = findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        v = findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    private void setTrackTitle(String text) {
        // The text is remembered in statusText even when the view is missing, so saved state and
        // later comparisons see it.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only while playing and while the player
        // is on this playlist.
        boolean isPlayingThisPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private String getSoundTypeLabel(int type) {
        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException, and callers pass only those three.
        String label = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    private boolean differsFromLastHtml(String html) {
        // A null uri counts as not different, so it never starts an HTML fetch.
        return html != null && !html.equals(lastBadHtml);
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds "title (host, bitrate, format)" from only the parts present, appends a shareable
        // uri after a space, and wraps the result in the listening_to string. For example, title
        // "Song", host "h" and format "mp3" without bitrate give "Song (h, mp3)". Without a title
        // the uri alone is used, and with neither, listening_to gets an empty argument.
        String message = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String host = audioItem.host;
                String bitrate = audioItem.bitrate;
                String type = audioItem.format;
                boolean haveHost = host != null && host.length() > 0;
                boolean haveBitrate = bitrate != null && bitrate.length() > 0;
                boolean haveType = type != null && type.length() > 0;
                if (haveHost || haveBitrate || haveType) {
                    message = title + " (";
                    if (haveHost) {
                        message += host;
                        if (haveBitrate) {
                            message += ", " + bitrate;
                        }
                        if (haveType) {
                            message += ", " + type;
                        }
                    } else if (haveBitrate) {
                        message += bitrate;
                        if (haveType) {
                            message += ", " + type;
                        }
                    } else if (haveType) {
                        message += type;
                    }
                    message += ")";
                } else {
                    message = title;
                }
                if (audioItem.hasShareableUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    message = audioItem.uri;
                }
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        // The pending fields are cleared at once, so a cancel arriving later finds nothing to
        // cancel. The dialog swap is posted to the handler so it happens outside the task or
        // prepare callback that called this method.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String nl = System.getProperty("line.separator");
                    String status = "";
                    // Empty metadata is recognised by reference comparison with
                    // TrackMetadata.empty(). Real metadata puts the song title two line breaks
                    // below the track title, and builds a status block of online state, current
                    // and unique listeners, peak and maximum listeners, and bitrate.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle += nl
                                    + nl
                                    + metadata.getSongTitle();
                        }
                        status = getString(metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        status += nl
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + nl
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + nl
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + nl
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    // Artist, album and year are always blank here, which hides those dialog
                    // sections; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = status;
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    // showDialog triggers onPrepareDialog, which fills the views now that
                    // trackInfoShowing is true.
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the currently playing track selected.
     */
    private void syncPlayerPlaylist(Playlist newPlaylist) {
        // When the service has no playlist, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.logState();
                Playlist playlistObject = playlist;
                // The old playlist matches when it is the player's own instance or equal field by
                // field; a null old playlist fails the instanceof test and does not match.
                boolean originalPlaylistsMatch = true;
                if (playlistObject != playerPlaylist) {
                    originalPlaylistsMatch = playlistObject instanceof Playlist
                            && ObjectUtils.equal(playerPlaylist.sourcePath, playlistObject.sourcePath)
                            && ObjectUtils.equal(playerPlaylist.id, playlistObject.id)
                            && ObjectUtils.equal(playerPlaylist.ownerClassName, playlistObject.ownerClassName)
                            && ObjectUtils.equal(playerPlaylist.folder, playlistObject.folder)
                            && ObjectUtils.equal(playerPlaylist.shuffleMode, playlistObject.shuffleMode)
                            && ObjectUtils.equal(playerPlaylist.updatePolicy, playlistObject.updatePolicy)
                            && ObjectUtils.equal(playerPlaylist.repeatMode, playlistObject.repeatMode)
                            && ObjectUtils.equal(playerPlaylist.expanderState, playlistObject.expanderState)
                            && ObjectUtils.equal(playerPlaylist.tracks, playlistObject.tracks)
                            && ObjectUtils.equal(playerPlaylist.shuffleOrder, playlistObject.shuffleOrder);
                }
                // When this screen's old playlist was not the player's, the new one is adopted
                // only if the player's playlist isSamePlaylist with it; otherwise the player is
                // left untouched.
                if (!originalPlaylistsMatch) {
                    if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The player's own index is reused when its track is the item actually
                    // playing. Otherwise the playing item is searched for in the new tracks, first
                    // by equals and then by uri ignoring case, so "A.MP3" matches "a.mp3". An
                    // index that isValidIndex rejects leaves the new playlist's selection
                    // unchanged.
                    int nowPlayingIndex = playerPlaylist.getCurrentIndex();
                    if (nowPlayingIndex == -1 || !AudioItem.same(
                            playerPlaylist.getTrack(nowPlayingIndex),
                            audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        nowPlayingIndex = -1;
                        if (nowPlayingItem != null) {
                            if (newPlaylist.tracks != null) {
                                int size = newPlaylist.tracks.size();
                                for (int n = 0; n < size; n++) {
                                    if (nowPlayingItem.equals(newPlaylist.tracks.get(n))) {
                                        nowPlayingIndex = n;
                                        break;
                                    }
                                }
                            }
                            if (nowPlayingIndex == -1) {
                                String dataSource = nowPlayingItem.uri;
                                if (newPlaylist.tracks != null && dataSource != null) {
                                    int size = newPlaylist.tracks.size();
                                    for (int n = 0; n < size; n++) {
                                        if (dataSource.equalsIgnoreCase(newPlaylist.tracks.get(n).uri)) {
                                            nowPlayingIndex = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(nowPlayingIndex)) {
                        newPlaylist.setCurrentIndex(nowPlayingIndex);
                    }
                }
                // The new playlist takes the player's state before it replaces the player's
                // playlist, and the resume position is reset.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.ellador.dewa19.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ellador.dewa19.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Applies the playlist manager's results. A loaded or expanded playlist replaces this
            // screen's, takes the stored modes, is synced with the player and is shown. A missing
            // file leads to expansion, and an expansion error stops the spinner.
            String action = intent.getAction();
            if ("com.ellador.dewa19.Audio470167.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistMatches;
                // Computed before the playlist is replaced, so it tests the player against the
                // playlist shown until now: true when the service exists and either has no
                // playlist or plays that one.
                playlistMatches = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio470167_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, now carrying the stored modes, is saved back through
                    // the manager.
                    savePlaylist();
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            startProgressBlink();
                        }
                    }
                }
            } else if ("com.ellador.dewa19.Audio470167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable file, the playlist is built from resources through the manager
                // instead.
                expandPlaylist();
            } else if ("com.ellador.dewa19.Audio470167.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistMatches;
                playlistMatches = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio470167_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops whether or not the manager had a playlist to deliver.
                stopRefreshAnimation();
            } else if ("com.ellador.dewa19.Audio470167.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.ellador.dewa19.Audio470167.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ellador.dewa19.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra is a PlaylistManagerStatus constant name; only an expansion
                    // error has an effect, which is to end the spinner.
                    PlaylistManagerStatus playlistManagerStatus = PlaylistManagerStatus.valueOf(status);
                    switch (playlistManagerStatus) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Every player broadcast is ignored unless the service plays this screen's playlist,
            // which also covers a null service.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.ellador.dewa19.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ellador.dewa19.extra.STATE");
                intent.getIntExtra("com.ellador.dewa19.extra.PLAYER_TYPE", 0);
                AudioService.State playerState = AudioService.State.valueOf(stateString);
                // Paused shows play and starts the blinking time; Playing refreshes everything;
                // Preparing shows the now-playing text and resets the time; Stopped clears the
                // times and title. The list is redrawn afterwards for each state so rows show the
                // new state.
                switch (playerState) {
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startProgressBlink();
                        break;
                    }
                    case Playing: {
                        // updatePlaybackUi reloads duration and position and restarts the
                        // one-second ticker. stopProgressBlink then ends the pause blinking
                        // and leaves the time visible.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setTotalTime("0:00");
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        // A stopped player blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ellador.dewa19.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only once the seek bar has been looked up; the position
                // defaults to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ellador.dewa19.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ellador.dewa19.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ellador.dewa19.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. With a stopped player and a real title showing,
                // the title is blanked instead of showing the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ellador.dewa19.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ellador.dewa19.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.ellador.dewa19.extra.ERROR_MESSAGE");
                // Error messages replace the title text; a broadcast without a message changes
                // nothing.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    private void startProgressBlink() {
        // Posts the blink task once after its interval; running guards against a second post while
        // one is scheduled.
        if (progressHider != null) {
            DelayedRunnable blinker = progressHider;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    private void stopProgressBlink() {
        // Removes the scheduled blink and makes the time visible again; it acts only once
        // currentTimeView has been looked up.
        if (progressHider != null && currentTimeView != null) {
            DelayedRunnable blinker = progressHider;
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlaybackUi() {
        // Re-finds the seek bar on each call, then either shows the live state of a player on this
        // playlist or resets everything to idle.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced by the player's text unless a real title is already on
                    // screen, that is, unless the view exists and statusText is set and is not the
                    // no_track placeholder.
                    if (!(titleView != null && statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String value;
                    // -1 from the player means no position or duration, shown as 0:00 with the bar
                    // at 0.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        value = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        value = "0:00";
                    }
                    setCurrentTime(value);
                    int total = audioService.getDuration();
                    value = total != -1 ? TimeFormatter.format(total) : "0:00";
                    setTotalTime(value);
                    // The ticker is posted only while playing; from then on it keeps itself going
                    // each second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(seekbarListener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // In the idle state, the bar is disabled at 0, play is shown, both times read
                // 0:00, the title is no_track, blinking stops and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file for the shuffle and repeat modes, separate from the
        // per-activity file used by savePlaylistState.
        return getSharedPreferences("com.ellador.dewa19.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean cachedFileExists(String fileName) {
        // True only with a cache service, a non-empty name and an existing file at the service's
        // cache path for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Reconciles each track's cache record with storage and with the player on a background
     * thread, and returns whether any record changed; onPostExecute then redraws the list. The
     * loop stops early when cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean saveList;
            saveList = false;
            if (playlist != null && audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only storage still allows checking that cached files exist.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean wifiAvailable = ConnectivityUtils.isWifiConnected();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem nowPlayingItem;
                    // When the player is on another playlist, isSameTrack is never acted on, since
                    // each use also needs isCurrentPlaylist.
                    if (isCurrentPlaylist) {
                        nowPlayingItem = audioService.getCurrentItem();
                    } else {
                        nowPlayingItem = AudioItem.empty();
                    }
                    int size = playlist.size();
                    for (int track = 0;
                         track < size && !isCancelled(); ++track) {
                        AudioItem audioItem = playlist.getTrack(track);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            boolean isSameTrack = false;
                            // Rows are matched to the playing item by normalised uri, ignoring
                            // case.
                            if (nowPlayingItem != null && audioItem.uri != null
                                    && nowPlayingItem.uri != null) {
                                String otherFilename = AudioItem.normalizeUri(nowPlayingItem.uri);
                                isSameTrack = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(otherFilename);
                            }
                            if (audioCacheService.hasItem(filename)) {
                                CacheItem cacheItem = audioCacheService.getItem(filename);
                                // A record flagged as cached whose file is gone, or whose storage
                                // is unavailable, is unflagged. A DOWNLOADED record not yet
                                // flagged is flagged when its file exists and reset to NONE when
                                // not.
                                if (cacheItem.cached) {
                                    boolean fileExists = storageAvailable && cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        audioCacheService.setItemFlag(filename, false);
                                        saveList = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean fileExists = storageAvailable && cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        audioCacheService.setItemStatus(filename, CacheItem.CacheItemStatus.NONE);
                                    }
                                    saveList = true;
                                }
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // With Wi-Fi, a record still QUEUED is queued again if the item
                                // allows caching. A record showing PLAYING or STREAMING for a row
                                // that is not the player's current track becomes STOPPED.
                                if (wifiAvailable && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING
                                        || status == CacheItem.CacheItemStatus.STREAMING)
                                        && (!isCurrentPlaylist || !isSameTrack)) {
                                    audioCacheService.setItemStatus(filename, CacheItem.CacheItemStatus.STOPPED);
                                    saveList = true;
                                }
                            }
                            // Only the current track of this playlist gets a live status:
                            // STREAMING or PLAYING while playing, and PAUSED while paused. A
                            // stopped player changes nothing here.
                            if (!isCurrentPlaylist || !isSameTrack) {
                                continue;
                            }
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setItemStatus(filename, CacheItem.CacheItemStatus.STREAMING);
                                } else {
                                    audioCacheService.setItemStatus(filename, CacheItem.CacheItemStatus.PLAYING);
                                }
                                saveList = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setItemStatus(filename, CacheItem.CacheItemStatus.PAUSED);
                                saveList = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the file checks run. A cached record with its file
                    // present, or an unflagged record that is not DOWNLOADED, is skipped; any
                    // other record is corrected and counts as a change.
                    int size = playlist.size();
                    for (int track = 0; track < size && !isCancelled(); ++track) {
                        AudioItem audioItem = playlist.getTrack(track);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            if (audioCacheService.hasItem(filename)) {
                                CacheItem cacheItem = audioCacheService.getItem(filename);
                                if (cacheItem.cached) {
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemFlag(filename, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        audioCacheService.setItemStatus(filename, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                saveList = true;
                            }
                        }
                    }
                }
            }
            return saveList;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; the list is redrawn only when
            // something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
