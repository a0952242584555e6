/*
 * Runs the app under Robolectric as a device would. launch() prepares the phone once, resets the
 * app's static state for a new process, answers every service bind through a replaced shadow map,
 * starts the launcher activity and calls settle(). settle() keeps delivering started-service
 * intents, idling the main and IntentService loopers and watching the AsyncTask pool until five
 * rounds in a row find nothing to do. act() drives the topmost dialog or the activity and settles
 * again, and print() renders screen() as text and as a bitmap. The services map, the binders cache
 * and lastStartIds are shared by settle, deliverStarted, end and kill, which keep them consistent.
 */
package com.ellador.dewa19;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.ForType;

/**
 * Not a test: the app's host. It starts the app as the launcher does and plays the part of the Android system
 * that Robolectric leaves out: it creates the services the app starts or binds, delivers their start intents
 * (an IntentService's on its worker), connects bound services with their real binders, lets the main looper,
 * the workers and AsyncTasks finish, and gives each media source the player opens a duration. Its phone starts
 * as after a fresh install, with external storage mounted, no grants and a media store, and shows the app's
 * notifications. Then it prints the screen and draws it to target/screen.png, after the launch and after each
 * action: <pre>mvn -B -q test -Dtest=AppHost [-Dactions=tap:row:1,tap:play,wait:1000,...]</pre>
 * Actions: tap:row:N, tap:ID_NAME, tap:text:TEXT, menu:ID_NAME, context:row:N:TITLE, popup:row:N:TITLE,
 * seek:MILLIS, wait:MILLIS, back, recreate, restart (leave and come back), relaunch (a new process),
 * allow and deny (answer the app's last permission request or write-settings screen).
 * An http source the player opens that can't be reached fails as a player error. The tests use this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    /** The duration of every playable media source, in ms. */
    public static int mediaDuration = Integer.getInteger("host.duration", 2000);

    /**
     * Set once by phone() on the first launch; launch() checks it for null to tell whether the
     * phone still needs preparing.
     */
    public Application app;
    /**
     * Replaced on each launch; the recreate and restart actions drive it.
     */
    public ActivityController<? extends Activity> controller;
    /**
     * The activity act() and screen() work on; recreate swaps in the new instance the controller
     * holds.
     */
    public Activity activity;
    /**
     * Running services by class, in creation order, so kill() ends them in that order. An empty
     * map is also what launch() takes as a new process whose static state must be reset.
     */
    public final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Activities the app started, gathered by settle() and cleared each time screen() lists them.
     */
    public final List<Intent> startedActivities = new ArrayList<>();
    /** The rows of the phone's media store, by their uri. */
    public final Map<Uri, ContentValues> mediaStore = new LinkedHashMap<>();
    /**
     * The binder each service class returned from onBind, so every later bind of that class gets
     * the same one until kill() clears it.
     */
    private final Map<Class<?>, IBinder> binders = new HashMap<>();
    /**
     * The start id last delivered to each service class; settle() compares it with the id a worker
     * passed to stopSelf(id) to decide whether the service ends.
     */
    private final Map<Class<?>, Integer> lastStartIds = new LinkedHashMap<>();
    /**
     * step numbers the screenshots, toasts is how many toasts were already printed, and startId is
     * the last start id handed out, rising across all services.
     */
    private int step, toasts, startId;

    /**
     * Entry point for the runner: the actions come comma-separated from the actions property, and
     * each is performed and then printed under its own text, e.g. tap:play,wait:1000 prints
     * launch, tap:play and wait:1000.
     */
    @Test
    public void run() throws Exception {
        launch(null);
        print("launch");
        for (String action : System.getProperty("actions", "").split(",")) {
            // Blank entries, such as a trailing comma leaves, are skipped.
            if (!action.isBlank()) {
                act(action.trim());
                print(action.trim());
            }
        }
    }

    /** Starts the app's launcher activity, with the extras of the given intent when there is one. */
    public AppHost launch(Intent extras) throws Exception {
        // Only the first launch prepares the phone; a relaunch after kill() keeps its storage,
        // grants and media store.
        if (app == null) {
            phone();
        }
        // No running service means a new process, which is so on the first launch and after
        // kill().
        if (services.isEmpty()) {
            newProcess();
        }
        // Set on every launch so each MediaPlayer data source gets its duration, and an
        // unreachable http source gets its error, from mediaInfo.
        ShadowMediaPlayer.setMediaInfoProvider(AppHost::mediaInfo);
        // Limited to the app's package, so only its own launcher activity matches.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolves the launcher activity from the manifest; get(0) throws when the app declares
        // none.
        var info = app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo;
        // The explicit component and the new-task flag make the intent the one a launcher start
        // carries.
        intent.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // A bind creates its service when none runs and connects it with the binder its onBind gives.
        Map<Object, Object> binds = new HashMap<>() {
            // The shadow's field is replaced by this map, so every lookup through getOrDefault,
            // keyed by an Intent.FilterComparison as the cast expects, is answered here rather
            // than from stored entries.
            @Override
            public Object getOrDefault(Object key, Object none) {
                Intent bind = ((Intent.FilterComparison) key).getIntent();
                try {
                    // service() creates the bound service when none runs, so a bind alone brings
                    // it up.
                    Class<? extends Service> cls = Class.forName(bind.getComponent().getClassName()).asSubclass(Service.class);
                    Service s = service(cls);
                    // Builds the shadow's private wrapper of component and binder by reflection;
                    // computeIfAbsent calls onBind only once per class until binders is cleared.
                    return ReflectionHelpers.callConstructor(
                            Class.forName(ShadowInstrumentation.class.getName() + "$ServiceConnectionDataWrapper"),
                            ReflectionHelpers.ClassParameter.from(ComponentName.class, bind.getComponent()),
                            ReflectionHelpers.ClassParameter.from(IBinder.class, binders.computeIfAbsent(cls, c -> s.onBind(bind))));
                } catch (ClassNotFoundException e) {
                    // A class the app doesn't contain falls back to the shadow's own default.
                    return none;
                }
            }
        };
        // Installed before the activity is built, so binds made while it is created are already
        // answered.
        ReflectionHelpers.setField(shadowOf(InstrumentationRegistry.getInstrumentation()),
                "serviceConnectionDataForIntent", binds);
        // setup() runs the activity through create, start, post-create, resume and making it
        // visible.
        controller = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        // Lets the launch's services, AsyncTasks and posted messages finish before the first
        // print.
        settle();
        return this;
    }

    /** The phone as after a fresh install: external storage mounted, no grants, a media store. */
    private void phone() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_DEFAULT leaves the grant neither given nor refused; answer(true) later sets
        // MODE_ALLOWED.
        writeSettings(AppOpsManager.MODE_DEFAULT);
        // A provider for the media authority, so the app's MediaStore inserts and deletes land in
        // mediaStore, which screen() reads to name default sounds.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            // Shared by every table, so ids rise from 1 across them, e.g. a first insert under one
            // uri gets id 1 and a second under another uri gets id 2.
            private long lastId;

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                // The new row's uri is the table uri with the id appended, and it is the key
                // screen() later looks up.
                Uri row = ContentUris.withAppendedId(uri, ++lastId);
                mediaStore.put(row, values);
                return row;
            }

            /** Deletes the rows of a file: the only delete the app makes (DATA=?). */
            @Override
            public int delete(Uri uri, String where, String[] args) {
                int before = mediaStore.size();
                // Expects args[0] to hold the path and removes every row whose DATA equals it,
                // e.g. three rows with one match returns 1.
                mediaStore.values().removeIf(v -> args[0].equals(v.getAsString(MediaStore.MediaColumns.DATA)));
                return before - mediaStore.size();
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
                // No query is answered: callers get null, not an empty cursor.
                return null;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public int update(Uri uri, ContentValues values, String where, String[] args) {
                // Updates change no row and report 0.
                return 0;
            }
        });
    }

    /** The running instance of a service, created as Android creates it when none runs. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        // Only create() is run here; onStartCommand comes from deliverStarted() and onBind from a
        // bind.
        ServiceController<? extends Service> c = services.get(cls);
        if (c == null) {
            c = Robolectric.buildService(cls).create();
            // Recorded before use, so later starts and binds reach this same instance.
            services.put(cls, c);
        }
        return (T) c.get();
    }

    /** Runs what is pending until the app is quiet: main looper, started services, workers, AsyncTasks. */
    public void settle() throws Exception {
        // A 20-second wall-clock cap keeps an app that never goes quiet from hanging the run; five
        // quiet rounds in a row count as done, since one round's work may post more for the next.
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            // Delivered first, so what onStartCommand posts runs in the idle below.
            boolean busy = deliverStarted();
            shadowOf(Looper.getMainLooper()).idle();
            // Iterates a copy because end() removes entries.
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
                if (e.getValue().get() instanceof IntentService worker) {
                    // An IntentService runs its jobs on its own looper; idling it here runs the
                    // jobs queued there.
                    Looper looper = ReflectionHelpers.getField(worker, "mServiceLooper");
                    shadowOf(looper).idle();
                    ShadowService shadow = shadowOf(worker);
                    // The service ends only when its worker stopped itself with the latest start's
                    // id: with starts 3 and 4 queued, stopSelf(3) leaves it running and
                    // stopSelf(4) ends it.
                    if (shadow.getStopSelfId() == lastStartIds.getOrDefault(e.getKey(), -1)) {
                        end(e.getKey());
                    }
                }
            }
            // Active or queued AsyncTasks, or messages still pending on the main looper, keep the
            // round busy.
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            busy |= pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            Intent started;
            // Drains the activities the app started, so screen() can list them.
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                startedActivities.add(started);
            }
            quiet = busy ? 0 : quiet + 1;
            // Sleeps briefly so real worker threads move on between rounds, more often while busy.
            Thread.sleep(busy ? 5 : 2);
        }
    }

    /** Hands each intent the app started to its service; false when there was none. */
    public boolean deliverStarted() {
        Intent intent;
        boolean none = true;
        // Drains every intent passed to startService since the last call, in order.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            none = false;
            Class<? extends Service> cls;
            try {
                // A start for a class the app doesn't contain throws, unlike a bind.
                cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            Service s = service(cls);
            ShadowService shadow = shadowOf(s);
            // stopSelf() leaves the id as it is; its worker's stopSelf(id) for an earlier intent may land meanwhile.
            ReflectionHelpers.setField(shadow, "stopSelfId", Integer.MIN_VALUE);
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            // Ids rise across all services; the latest one per class is what settle() waits for.
            lastStartIds.put(cls, ++startId);
            s.onStartCommand(intent, 0, startId);
            // stopSelf() ends the service at once, as Android does; its worker may still finish its job. The
            // worker's stopSelf(id) for an earlier intent doesn't: this later start is pending.
            if (s instanceof IntentService && shadow.isStoppedBySelf() && shadow.getStopSelfId() == Integer.MIN_VALUE) {
                end(cls);
            }
        }
        return !none;
    }

    /** Destroys a service; as on Android, the notification it is in the foreground with goes with it. */
    private void end(Class<?> cls) {
        // cls must be running. Removing it first means a later service() call creates a fresh
        // instance, and destroy() runs onDestroy.
        ShadowService shadow = shadowOf(services.remove(cls).destroy().get());
        // Only a notification still attached by startForeground is cancelled.
        if (shadow.isLastForegroundNotificationAttached()) {
            app.getSystemService(NotificationManager.class).cancel(shadow.getLastForegroundNotificationId());
        }
    }

    /** Performs one user action (see the class comment). */
    public void act(String action) throws Exception {
        // Splits into at most four parts, so a title after the third colon keeps its own colons,
        // e.g. context:row:2:Set as: Alarm gives context, row, 2 and Set as: Alarm.
        String[] a = action.split(":", 4);
        Dialog dialog = dialog();
        // A showing dialog covers the activity, so taps and text searches go to its window.
        View top = (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView();
        switch (a[0]) {
            case "tap" -> {
                if (a[1].equals("row")) {
                    row(Integer.parseInt(a[2])).performClick();
                } else if (a[1].equals("text")) {
                    // The first TextView in depth-first order whose text equals TEXT exactly; none
                    // found throws NoSuchElementException.
                    click(find(top, v -> v instanceof TextView t && a[2].contentEquals(t.getText())));
                } else {
                    // id() looks the name up among the app's ids, then Android's.
                    click(top.findViewById(id(a[1])));
                }
            }
            case "menu" -> {
                // The menu is prepared first, so items hidden or changed in onPrepareOptionsMenu
                // are as the user sees them.
                activity.onOptionsItemSelected(menu().findItem(id(a[1])));
            }
            case "context" -> {
                // Filled by the row's own context-menu listener; the item is then picked by its
                // title.
                ContextMenu menu = new ContextMenuBuilder(activity);
                row(Integer.parseInt(a[2])).createContextMenu(menu);
                activity.onContextItemSelected(item(menu, a[3]));
            }
            case "popup" -> {
                // Taps the row's popup button, then picks the item from the popup that tap opened,
                // calling its listener as a menu tap does.
                click(row(Integer.parseInt(a[2])).findViewById(R.id.row_popup_button));
                PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item(popup.getMenu(), a[3]));
            }
            case "seek" -> {
                SeekBar bar = activity.findViewById(R.id.seekbar);
                bar.setProgress(Integer.parseInt(a[1]));
                // fromUser is true, as for a drag by the user; e.g. seek:1500 moves the bar to
                // 1500.
                shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, Integer.parseInt(a[1]), true);
            }
            // Advances the main looper's clock, running what was posted with delays up to that
            // many ms; other threads are left to settle().
            case "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(a[1])));
            case "back" -> {
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    activity.onBackPressed();
                }
            }
            case "recreate" -> {
                controller.recreate();
                // The controller now holds the new instance, and the old one is destroyed.
                activity = controller.get();
            }
            // Leaving and coming back on the same instance, without destroying it.
            case "restart" -> controller.pause().stop().restart().start().resume();
            case "relaunch" -> {
                // Services and static state go, while the phone's storage, grants and media store
                // stay for the new launch.
                kill();
                launch(null);
            }
            case "allow", "deny" -> answer(a[0].equals("allow"));
            default -> throw new IllegalArgumentException("unknown action " + action);
        }
        // Every action ends settled, so print() sees all it caused.
        settle();
    }

    /** Ends the app's process: its screen, its services and what its classes held in memory. */
    public void kill() throws Exception {
        // Skips the lifecycle when the activity is already destroyed.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Lets what onDestroy posted or started run before the services are ended.
        settle();
        new ArrayList<>(services.keySet()).forEach(this::end);
        binders.clear();
        // What the shutdown started (the cache service's last save) runs to its end in this process.
        settle();
        // Ends what the second settle started again, so the new process begins with no service
        // running.
        new ArrayList<>(services.keySet()).forEach(this::end);
        newProcess();
    }

    /**
     * Answers what the app asked the system for last, as the user does: a runtime permission request
     * (the permissions it names granted, or refused, after which their rationale shows) or the write-settings
     * screen (the grant given or not, and back to the app with no result).
     */
    private void answer(boolean allow) {
        // Consumes the request, so each one is answered only once; with none pending it throws.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        if (asked == null) {
            throw new IllegalStateException("the app asked for nothing");
        }
        // The screen returns RESULT_CANCELED whatever the choice, so the app learns of the grant
        // only by checking it again.
        if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(asked.intent.getAction())) {
            if (allow) {
                writeSettings(AppOpsManager.MODE_ALLOWED);
            }
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.intent.getAction())) {
            String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            // A new int array holds zeros, which is PERMISSION_GRANTED, so an allowed request
            // reports every name as granted.
            int[] results = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                if (allow) {
                    shadowOf(app).grantPermissions(names[i]);
                } else {
                    results[i] = PackageManager.PERMISSION_DENIED;
                    // A refusal makes shouldShowRequestPermissionRationale true for that name, so
                    // the app's next attempt can show its rationale.
                    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(names[i], true);
                }
            }
            // Carries the same names and their results through the activity's result path.
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        } else {
            throw new IllegalStateException("the system doesn't answer " + asked.intent);
        }
    }

    /** The app's grant to write system settings, as the system's settings screen sets it. */
    public void writeSettings(int mode) {
        // Records the mode for this process's uid and the app's package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /** What the app's classes hold in memory starts empty, as in a new process. */
    private static void newProcess() {
        // Static state the app keeps across screens; clearing it makes the next launch rebuild it,
        // as a cold start does.
        Audio470167_PlaylistManager.setCurrentPlaylist(null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
    }

    /** The options menu of the action bar, prepared as it is when it opens. */
    public Menu menu() {
        // Invalidating and then idling lets the toolbar rebuild its menu through
        // onCreateOptionsMenu before it is read.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        // The action bar here is a Toolbar with the id action_bar, found among the app's ids or
        // Android's.
        Menu menu = ((Toolbar) activity.findViewById(id("action_bar"))).getMenu();
        // Applied to the toolbar's menu so visibility and checks are current.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only a bound row has a view holder, so the position is scrolled to and laid out first; a
        // position beyond the adapter gives a null holder and throws.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // The first item whose title text matches exactly wins.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new IllegalArgumentException("no menu item " + title);
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        // The path or URL the app gave the player.
        String name = ReflectionHelpers.getField(source, "dataSource");
        // Every source plays for mediaDuration ms, after a preparation delay of 0.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(mediaDuration, 0);
        // Only http and https sources are probed; any other source always plays.
        if (name.startsWith("http") && !reachable(name)) {
            // At 1 ms: the shadow player fires only the events after the position it starts at.
            info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
        return info;
    }

    private static boolean reachable(String url) {
        try (Socket socket = new Socket()) {
            URL u = new URL(url);
            String proxy = System.getProperty("http.proxyHost");
            socket.connect(proxy != null
                    ? new InetSocketAddress(proxy, Integer.getInteger("http.proxyPort", 80))
                    : new InetSocketAddress(u.getHost(), u.getPort() != -1 ? u.getPort() : u.getDefaultPort()), 1000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** What the screen shows, as text. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        // The support action bar's title, when the activity has one.
        var bar = activity instanceof AppCompatActivity compat ? compat.getSupportActionBar() : null;
        out.append("action bar: ").append(bar != null ? bar.getTitle() : "none").append('\n');
        texts(out, "", activity.getWindow().getDecorView());
        // A shown play view prints play; a hidden or missing one prints pause.
        View play = activity.findViewById(R.id.play);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        out.append("button: ").append(play != null && play.isShown() ? "play" : "pause")
                .append(", seek bar ").append(seekBar.isEnabled() ? "enabled " : "disabled ")
                .append(seekBar.getProgress()).append('/').append(seekBar.getMax()).append('\n');
        // Built through menu(), so the prepare hooks run; submenu items print with check boxes,
        // e.g. menu:sort  Sort  [x] Name  [ ] Date.
        Menu menu = menu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            out.append("menu:").append(name(item.getItemId())).append("  ").append(item.getTitle());
            for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++) {
                MenuItem sub = item.getSubMenu().getItem(j);
                out.append(sub.isChecked() ? "  [x] " : "  [ ] ").append(sub.getTitle());
            }
            out.append('\n');
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            texts(out, "dialog:", dialog.getWindow().getDecorView());
        }
        // Only a toast shown since the last screen() prints: a count of 3 against a stored 2
        // prints the newest one.
        if (ShadowToast.shownToastCount() > toasts) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        toasts = ShadowToast.shownToastCount();
        // Each activity started since the last screen() prints once, with its EXTRA_TEXT when it
        // has extras and its data uri otherwise.
        for (Intent started : startedActivities) {
            out.append("started activity: ").append(started.getAction()).append(' ')
                    .append(started.getExtras() != null ? started.getExtras().get(Intent.EXTRA_TEXT) : started.getData())
                    .append('\n');
        }
        startedActivities.clear();
        for (Notification note : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Progress shows only when the max is positive, e.g. Caching, 3/10; missing parts are
            // left out.
            int max = note.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            out.append("notification: ").append(Stream.of(note.extras.getCharSequence(Notification.EXTRA_TITLE),
                            note.extras.getCharSequence(Notification.EXTRA_TEXT),
                            max > 0 ? note.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + max : null)
                    .filter(Objects::nonNull).map(String::valueOf).collect(Collectors.joining(", "))).append('\n');
        }
        // Each default sound set prints with its title and path when its uri is a row this
        // provider inserted.
        for (String sound : List.of(Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT)) {
            String uri = Settings.System.getString(app.getContentResolver(), sound);
            if (uri != null) {
                ContentValues row = mediaStore.get(Uri.parse(uri));
                out.append("default ").append(sound).append(": ").append(uri)
                        .append(row != null ? " (" + row.getAsString(MediaStore.MediaColumns.TITLE) + ", "
                                + row.getAsString(MediaStore.MediaColumns.DATA) + ")" : "").append('\n');
            }
        }
        return out.toString();
    }

    /** Prints the screen and draws it to target/screen.png and target/screen-STEP.png. */
    public void print(String title) throws Exception {
        System.out.println("=== " + title);
        System.out.print(screen());
        View decor = activity.getWindow().getDecorView();
        // Drawn at the decor's laid-out size; a dialog has its own window, so it is drawn centred
        // over a dimmed copy of the activity.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((decor.getWidth() - d.getWidth()) / 2f, (decor.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        // Writes a numbered file for each step and overwrites screen.png, so screen.png always
        // shows the latest.
        for (String file : List.of("target/screen-" + step++ + ".png", "target/screen.png")) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /** The topmost showing dialog, or null. */
    public static Dialog dialog() {
        // Dismissed dialogs stay in the shadow's list, so only showing ones count; the last one
        // shown is on top.
        var showing = ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).toList();
        return showing.isEmpty() ? null : showing.get(showing.size() - 1);
    }

    private static void texts(StringBuilder out, String header, View root) {
        if (!header.isEmpty()) {
            out.append(header).append('\n');
        }
        // Only non-empty TextViews that are shown and on screen print, labelled by their id name
        // or, without an id, by their class name.
        all(root).filter(v -> v instanceof TextView t && t.isShown() && t.length() > 0 && t.getGlobalVisibleRect(new Rect()))
                .forEach(v -> out.append("  ").append(v.getId() > 0 ? "#" + name(v.getId()) : v.getClass().getSimpleName())
                        .append(": ").append(((TextView) v).getText()).append('\n'));
    }

    private static Stream<View> all(View v) {
        // A pre-order walk: each parent comes before its children, in child order.
        return !(v instanceof ViewGroup g) ? Stream.of(v)
                : Stream.concat(Stream.of(v), IntStream.range(0, g.getChildCount()).boxed().flatMap(i -> all(g.getChildAt(i))));
    }

    private static View find(View root, Predicate<View> p) {
        return all(root).filter(p).findFirst().orElseThrow();
    }

    private static void click(View v) {
        // Climbs to the nearest clickable ancestor, as a tap on a text inside a clickable row
        // reaches the row; with none, the topmost view is clicked.
        while (!v.isClickable() && v.getParent() instanceof View parent) {
            v = parent;
        }
        v.performClick();
    }

    private int id(String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        // Falls back to Android's own ids; 0 when neither package has the name.
        return id != 0 ? id : activity.getResources().getIdentifier(name, "id", "android");
    }

    private static String name(int id) {
        // A resource id carries its package in the top byte; an id whose top byte is zero is not a
        // resource and prints as its number.
        return id >>> 24 == 0 ? String.valueOf(id) : RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
    }

    /**
     * Android's managed dialogs (robolectric.properties registers it): Robolectric's own showDialog and
     * removeDialog keep them apart from the activity, so removeDialog left a dialog showing and a recreated
     * activity lost it. This lets the framework's own code run.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // A direct call runs Activity's own method, bypassing this shadow, so the activity
            // keeps its managed-dialog records.
            return reflector(Direct.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Direct.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Direct.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            boolean showDialog(int id, Bundle args);

            @org.robolectric.util.reflector.Direct
            void dismissDialog(int id);

            @org.robolectric.util.reflector.Direct
            void removeDialog(int id);
        }
    }
}
