package com.pritador.siren.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs AudioCacheService in its host, here Robolectric, as the rest of the app would.
 * Not picked up by a plain mvn test; run it as
 * mvn -q test -Dtest=ServiceHost -Dsteps="DOWNLOAD http://127.0.0.1:8000/a.mp3; ITEM http://127.0.0.1:8000/a.mp3; STOP"
 * Each step sends the start intent AudioCache.action.[WORD] (DOWNLOAD uri [overwrite] [autoplay],
 * DELETE uri, SAVE_CACHE [file], LOAD_CACHE [file]); ITEM uri prints the item through the bound
 * service; STOP destroys the service. Every broadcast of the package is printed, one line each.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    /** The bound service, as a client of the app sees it. */
    final AudioCacheStore store = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    /** The helper services started so far, in order. */
    final List<ServiceController<? extends Service>> started = new ArrayList<>();

    private int printed;

    @Test
    public void run() {
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.trim().length() > 0) {
                System.out.println("> " + step.trim());
                step(step.trim());
            }
            List<Intent> broadcasts = broadcasts();
            for (; printed < broadcasts.size(); printed++)
                System.out.println(describe(broadcasts.get(printed)));
        }
    }

    /** Runs one step, then what it started, until the host is quiet. */
    void step(String step) {
        String[] words = step.split("\\s+");
        if (words[0].equals("ITEM")) {
            System.out.println("item " + words[1] + ": " + store.getStatus(words[1]) + ", downloaded " + store.isDownloaded(words[1])
                    + ", path " + store.getFilePath(words[1]) + ", file name " + store.getFileName(words[1]));
            return;
        }
        if (words[0].equals("STOP")) {
            controller.destroy();
        } else {
            Intent intent = new Intent("com.pritador.siren.sounds.AudioCache.action." + words[0]);
            String extra = words[0].equals("DOWNLOAD") || words[0].equals("DELETE") ? "FROM_URI" : "FILENAME";
            if (words.length > 1)
                intent.putExtra("com.pritador.siren.sounds.extra." + extra, words[1]);
            for (int i = 2; i < words.length; i++)
                intent.putExtra("com.pritador.siren.sounds.extra." + words[i].toUpperCase(), true);
            controller.withIntent(intent).startCommand(0, 1);
        }
        settle();
    }

    List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    /** Starts each service that was asked for in a new instance, as Android would. */
    void startServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                started.add(Robolectric.buildService(service, intent).create().startCommand(0, 1));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper and started services until nothing more arrives for a second (30 s at most). */
    void settle() {
        long deadline = System.currentTimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        int seen = -1;
        while (System.currentTimeMillis() - quietSince < 1000 && System.currentTimeMillis() < deadline) {
            startServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (broadcasts().size() + started.size() != seen) {
                seen = broadcasts().size() + started.size();
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static String describe(Intent intent) {
        String[] action = intent.getAction().replace("com.pritador.siren.sounds.", "").split("\\.broadcast\\.");
        StringBuilder line = new StringBuilder(action[0] + " " + action[action.length - 1]);
        Bundle extras = intent.getExtras();
        if (extras != null)
            for (String key : extras.keySet())
                line.append(" ").append(key.replace("com.pritador.siren.sounds.extra.", "")).append("=").append(extras.get(key));
        return line.toString();
    }
}
