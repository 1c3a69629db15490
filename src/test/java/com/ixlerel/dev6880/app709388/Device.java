package com.ixlerel.dev6880.app709388;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the system does for the screens under Robolectric: the station stand-in runs, the media
 * player plays every source, binds reach AudioService and AudioCacheService, and the services the
 * app starts get their intents.
 */
final class Device {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Service> services = new HashMap<>();
    final List<Intent> started = new ArrayList<>();
    private final Intent[] binds = new Intent[2];
    private int startId;

    Device() {
        try {
            StationServer.start();
        } catch (UncheckedIOException e) {
            // The port is taken: another run's station stand-in serves the same files.
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowApplication system = shadowOf(app);
        Intent audio = binds[0] = new Intent("com.ixlerel.dev6880.app709388.audio.action.START", null, app, AudioService.class);
        system.setComponentNameAndServiceForBindService(audio.getComponent(), service(audio).onBind(audio));
        Intent cache = binds[1] = new Intent(app, AudioCacheService.class);
        system.setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), service(cache).onBind(cache));
    }

    Service service(Intent intent) {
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
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            // Robolectric lists bound services among the started ones: those get no start command.
            if (intent != null && !intent.filterEquals(binds[0]) && !intent.filterEquals(binds[1])) {
                started.add(intent);
                service(intent).onStartCommand(intent, 0, ++startId);
            }
        } while (intent != null);
    }

    /** The app's process ends: its services go, and the cache registry it held with them. */
    void shutdown() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        run();
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audioplayer_1590203610_d16b4d85dc_cache.dat", null);
    }

    /** Runs the device until the condition holds (background work takes real time). */
    void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            run();
        }
        run();
    }
}
