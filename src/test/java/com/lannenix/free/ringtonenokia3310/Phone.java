package com.lannenix.free.ringtonenokia3310;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's part under Robolectric, which records startService and bindService but runs no
 * service: it creates the services the app starts or binds, hands their binders to the app's
 * connections, delivers the start intents and runs background work until the app is idle.
 */
final class Phone {

    static final int TONE_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<Runnable> tasks = new ArrayList<>();
    private int startId;

    Phone() {
        // Each test is a new process of the app: statics that hold an earlier test's application go.
        AdManager.interstitialHelper = null;
        ReflectionHelpers.setStaticField(InterstitialHelperBase.class, "audioReceiver", null);
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // Every tone the app plays lasts TONE_MILLIS on the shadow media player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TONE_MILLIS, 0));
        // The cache service first: the audio service binds it when it is created.
        bindOn(new Intent("com.lannenix.free.ringtonenokia3310.AudioCache.action.START"), service(AudioCacheService.class));
        AudioService audio = service(AudioService.class);
        bindOn(new Intent("com.lannenix.free.ringtonenokia3310.audio.action.START"), audio);
        bindOn(new Intent(audio.getPlayAction()), audio);
    }

    /**
     * Starts the launcher activity that the manifest names and runs the app until it is idle.
     */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> start() throws ClassNotFoundException {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<T> activity = (Class<T>) Class.forName(launch.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(activity, launch).setup();
        pump();
        return controller;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    void destroy(Class<? extends Service> cls) {
        services.remove(cls).destroy();
        pump();
    }

    private void bindOn(Intent intent, Service service) {
        intent.setClass(app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /**
     * Delivers the start intents sent so far, without waiting for the services' work.
     */
    void deliver() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(cls);
                ((ServiceController<Service>) (ServiceController<?>) services.get(cls)).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the app until nothing is left to do: start intents, the services' worker threads,
     * background tasks and the main looper.
     */
    void pump() {
        Looper main = Looper.getMainLooper();
        for (int round = 0; round < 50; round++) {
            for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
                if (controller.get() instanceof IntentService) {
                    Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    shadowOf(worker).idle();
                }
            }
            shadowOf(main).idle();
            if (shadowOf(app).peekNextStartedService() == null && tasks.isEmpty()) {
                return;
            }
            deliver();
            while (!tasks.isEmpty()) {
                tasks.remove(0).run();
            }
        }
        throw new AssertionError("the app never became idle");
    }

    /**
     * Opens the context menu of a row of the activity's list, as a long press does.
     */
    static ContextMenu contextMenu(Activity activity, int row) {
        ContextMenu menu = new ContextMenuBuilder(activity);
        row(activity, row).createContextMenu(menu);
        return menu;
    }

    /**
     * @return the view of the list's row, scrolled into sight
     */
    static View row(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * @return the context menu entry of the group, or null when the menu does not offer it
     */
    static MenuItem entry(ContextMenu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Saves the playlist file that the app loads at its start.
     */
    static void savePlaylist(Context context, AudioItem... items) throws IOException {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null, "Audio163192/playlist_634302_627229_163192");
        builder.items = new ArrayList<>(Arrays.asList(items));
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("Audio163192_playlist.json", 0))) {
            new Playlist.PlaylistFile(builder.build()).write(out);
        }
    }

    static AudioItem tone(String uri, String title, AudioItem.TrackType type) {
        return new AudioItem(uri, title, title + " description", null, null, null, type);
    }

    /**
     * Lets the phone's clock run on, with the app working meanwhile.
     */
    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        pump();
    }
}
