package com.ixlerel.dev6880.app709388;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the system does for the screens under Robolectric: the station stand-in runs, the media
 * player plays every source, binds reach AudioService and AudioCacheService, and the services the
 * app starts get their intents; and the screen in front, as its user reads and taps it.
 */
final class Device {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Service> services = new HashMap<>();
    final List<Intent> started = new ArrayList<>();
    /**
     * The two bind intents. run() skips them, since Robolectric also lists bound services as
     * started.
     */
    private final Intent[] binds = new Intent[2];
    /**
     * Rises with every delivered intent, as the system's start ids do.
     */
    private int startId;
    private ActivityController<? extends Activity> front;
    /**
     * Set by shutdown: from then on the IntentService worker loopers are not idled.
     */
    private boolean ended;

    Device() {
        try {
            StationServer.start();
        } catch (UncheckedIOException e) {
            // The port is taken: another run's station stand-in serves the same files.
        }
        // Every source is 60000 ms long and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowApplication system = shadowOf(app);
        // AudioService is bound with exactly this action; the cache binding is keyed by its
        // intent.
        Intent audio = binds[0] = new Intent("com.ixlerel.dev6880.app709388.audio.action.START", null, app, AudioService.class);
        // service() creates the instance here, so the binder and later start commands reach the
        // same object.
        system.setComponentNameAndServiceForBindService(audio.getComponent(), service(audio).onBind(audio));
        Intent cache = binds[1] = new Intent(app, AudioCacheService.class);
        system.setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), service(cache).onBind(cache));
    }

    Service service(Intent intent) {
        // One instance per class name, like a running system service.
        return services.computeIfAbsent(intent.getComponent().getClassName(), name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(name, e);
            }
        });
    }

    AudioService audio() {
        return (AudioService) services.get(AudioService.class.getName());
    }

    /** Runs the main thread and hands each started service its intent, as long as there is any. */
    void run() {
        Intent intent;
        // Repeats because a service handling an intent may start others.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            // Robolectric lists bound services among the started ones: those get no start command.
            if (intent != null && !intent.filterEquals(binds[0]) && !intent.filterEquals(binds[1])) {
                started.add(intent);
                Service service = service(intent);
                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService && !ended) {
                    // Its worker thread handles the intent now, as it would before the next one comes.
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            }
        } while (intent != null);
    }

    /**
     * The app's process ends: its screen and services go, and the statics it held with them (cache
     * registry, tag sources, the LocalBroadcastManager with its receivers).
     */
    void shutdown() {
        if (front != null && !front.get().isDestroyed()) {
            // The screen goes first so it unbinds before the services are destroyed.
            front.pause().stop().destroy();
        }
        ended = true; // the worker threads quit with their services
        for (Service service : services.values()) {
            service.onDestroy();
        }
        // Delivers what the destroys started, such as a playlist save.
        run();
        AudioCacheService.registerCache(AudioService.CACHE_FILE, null);
        AudioCacheService.registerCache("Audioplayer_1590203610_d16b4d85dc_cache.dat", null);
        DataSource.reset();
        // Drops the singleton so no receiver carries over to the next test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** The user opens the screen: it is set up and comes to the front (what it starts runs on run()). */
    <A extends Activity> ActivityController<A> open(Class<A> screen) {
        ActivityController<A> controller = Robolectric.buildActivity(screen).setup();
        front = controller;
        return controller;
    }

    String text(int id) {
        return text(front.get().getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return front.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    View row(int position) {
        RecyclerView list = front.get().findViewById(R.id.recycler);
        // Lets the list lay out; rows not laid out come back null.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getLayoutManager().findViewByPosition(position);
    }

    void click(int id) {
        front.get().findViewById(id).performClick();
        run();
    }

    /** Both screens' last transport steps: a seek the service and the time label follow, then stop. */
    void seekThenStop(int millis, String time) {
        SeekBar seekBar = front.get().findViewById(R.id.seekbar);
        // fromUser is true, so the screen treats it as the user's seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, millis, true);
        run();
        assertEquals(millis, audio().getPosition());
        assertEquals(time, text(R.id.time_current));
        option(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio().getPlaybackState());
        assertTrue(shown(R.id.play));
    }

    /** The toolbar's options menu as the screen prepares it afresh. */
    Menu options() {
        // Prepared again so checked items reflect the current state.
        front.get().invalidateOptionsMenu();
        run();
        return ((Toolbar) front.get().findViewById(R.id.toolbar)).getMenu();
    }

    /** The user picks the option from the toolbar menu. */
    void option(int id) {
        front.get().onOptionsItemSelected(options().findItem(id));
        run();
    }

    /** The text the screen last handed to a share chooser. */
    String sharedText() {
        // Consumes the started activity, so each call reads the next one.
        Intent intent = shadowOf(front.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Runs the device until the condition holds (background work takes real time). */
    void runUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 × 20 ms, about 10 s. A timeout is not an error here; the caller's assertions
        // decide.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            run();
        }
        run();
    }
}
