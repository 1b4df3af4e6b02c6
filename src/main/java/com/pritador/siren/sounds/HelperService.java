package com.pritador.siren.sounds;

import android.app.IntentService;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the started helper services. Requests are handled one at a time off the main thread,
 * and each gets exactly one reply: its result, or CANCELLED when the service is destroyed first.
 */
abstract class HelperService extends IntentService {
    private final List<Intent> pending = Collections.synchronizedList(new ArrayList<Intent>());

    private final String name;

    volatile boolean destroyed;

    HelperService(String name) {
        super(name);
        this.name = name;
    }

    /**
     * The broadcast com.pritador.siren.sounds.[name].broadcast.[reply] that answers request. It
     * echoes the request's extras, but for the map that was sent to be saved.
     */
    Intent reply(Intent request, String reply) {
        Intent intent = new Intent("com.pritador.siren.sounds." + name + ".broadcast." + reply);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        intent.removeExtra("com.pritador.siren.sounds.extra.AUDIO_CACHE");
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        pending.add(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends the reply unless the request was already answered (cancelled).
     */
    void send(Intent request, Intent reply) {
        if (pending.remove(request))
            sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Replies first, so a request that stops on seeing destroyed finds itself answered.
        for (Intent request : pending.toArray(new Intent[0]))
            send(request, reply(request, "CANCELLED"));

        destroyed = true;
    }
}
