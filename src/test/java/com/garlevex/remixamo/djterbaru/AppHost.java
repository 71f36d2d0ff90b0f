package com.garlevex.remixamo.djterbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the system's part for the app under Robolectric: creates the services that the app starts
 * or binds and hands them their intents, runs the main thread and each service's worker thread
 * until nothing is left to do, and plays every track as 3:07 long.
 */
final class AppHost {
    /**
     * 3:07 in milliseconds: 3 × 60000 + 7000.
     */
    static final int TRACK_MILLIS = 187000;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Insertion order fixes the order in which run visits the services.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;

    AppHost() {
        // A new process: Robolectric resets Android's state between tests, but not these.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        // Every source reports 187000 ms and is prepared with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Background work of the app's AsyncTasks runs at once on the thread that executes them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // As after an install, the app may not write the system settings until the user allows it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // The screen binds the player service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
    }

    /** The running instance of the service, created when there is none. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // There is one instance per class until it stops itself; after that a request creates and
        // starts a fresh one.
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Launches the app's launcher screen as Android does. */
    ActivityController<Audio567650> launch(Intent extras) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup takes the screen through create, start and resume; run then lets the work it
        // started finish.
        ActivityController<Audio567650> screen = Robolectric.buildActivity(Audio567650.class, intent).setup();
        run();
        return screen;
    }

    /** Runs the app until the main thread is idle and no service has work left. */
    void run() {
        // The main thread, the started services and the IntentService workers can each give the
        // others work, so the loop repeats until a whole pass finds none.
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            // startId rises with every start, as Android's does, since stopSelf compares it.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                try {
                    // Started intents must be explicit; an implicit one has no component here and
                    // fails.
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // The copy allows removal while looping.
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
                Service service = entry.getValue().get();
                if (service instanceof IntentService) {
                    // An IntentService handles its intents on its own looper; idling that looper
                    // runs them.
                    Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(worker).idle();
                    // A stopped service is destroyed and forgotten so that the next start gets a
                    // fresh instance. busy is set because onDestroy may post work or broadcast.
                    if (shadowOf(service).isStoppedBySelf()) {
                        entry.getValue().destroy();
                        services.remove(entry.getKey());
                        busy = true;
                    }
                }
            }
        }
    }

    /**
     * Answers the permission the screen asks for, the write-settings screen or the storage request,
     * as Android does: as the result of the screen that asked.
     */
    void answer(Activity screen, boolean allow) {
        ShadowActivity shadow = shadowOf(screen);
        // Only the next request for a result is answered; if there is none, nothing happens.
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        if (asked == null) {
            return;
        }
        Intent result = null;
        if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(asked.intent.getAction())) {
            if (allow) {
                // Android returns no data from the write-settings screen, so the app has to check
                // the permission itself.
                shadowOf(app).grantPermissions("android.permission.WRITE_SETTINGS");
            }
        } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.intent.getAction())) {
            String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            if (allow) {
                shadowOf(app).grantPermissions(names);
            }
            // Every permission asked for gets the same answer.
            int[] results = new int[names.length];
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        } else {
            return;
        }
        // The result is RESULT_OK even on denial; the denial is carried in the results array.
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, result);
    }

    /** Writes a playlist file as JSON, saved the given hours ago; the tracks are title, path, type. */
    void savePlaylist(String filename, double hoursAgo, String... tracks) throws Exception {
        JSONArray list = new JSONArray();
        // tracks must come in threes, or the index runs past the end.
        for (int index = 0; index < tracks.length; index += 3) {
            list.put(new JSONObject().put("title", tracks[index]).put("path", tracks[index + 1]).put("type", tracks[index + 2]));
        }
        // savedAt is in epoch milliseconds; hoursAgo 1.5 puts it 5400000 ms back.
        JSONObject file = new JSONObject().put("savedAt", System.currentTimeMillis() - (long) (hoursAgo * 3600000))
                .put("id", "Audio567650/playlist_1007724_845159_567650").put("tracks", list);
        // Any existing file of that name in the app's files folder is replaced.
        Files.write(app.getFileStreamPath(filename).toPath(), file.toString().getBytes("UTF-8"));
    }

    /** The row of the list at the position, from 0. */
    static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Only rows that are laid out have a holder; for any other row this is null and throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and picks the item of its context menu with that title, if any; returns the titles. */
    List<String> hold(Activity screen, int position, String pick) {
        row(screen, position).performLongClick();
        run();
        // The context menu is expected as the latest dialog, an android.app.AlertDialog.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int index = 0; index < items.getCount(); index++) {
            titles.add(((MenuItem) items.getItemAtPosition(index)).getTitle().toString());
            if (titles.get(index).equals(pick)) {
                // Every item with that title is clicked; a null pick clicks none.
                items.performItemClick(null, index, index);
            }
        }
        run();
        return titles;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Records the app's local broadcasts of the given actions. */
    List<Intent> record(String... actions) {
        List<Intent> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // This lets broadcasts that carry CATEGORY_DEFAULT, as SetRingtoneService's do, match;
        // broadcasts with no category match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
        // The list fills as broadcasts arrive. The receiver stays registered until the next
        // AppHost clears the manager.
        return seen;
    }

    /** The actions of the intents, in order. */
    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            // Only the last dotted part is kept: "…SetRingtoneService.ERROR" gives "ERROR".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    /** Lets the given time pass on the main thread, running the app meanwhile. */
    void pass(Duration time) {
        // Steps of at most 100 ms let services run in between; 250 ms passes as 100, 100 and 50.
        for (long left = time.toMillis(); left > 0; left -= 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(left, 100)));
            run();
        }
    }
}
