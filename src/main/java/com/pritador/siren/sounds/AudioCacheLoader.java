package com.pritador.siren.sounds;

import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads the app's private file FILENAME back into an AudioCacheMap and replies LOADED with it in
 * AUDIO_CACHE, or ERROR when the file is missing or unreadable.
 */
public class AudioCacheLoader extends HelperService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        Parcel parcel = Parcel.obtain();
        try {
            byte[] data = Files.readAllBytes(getFileStreamPath(request.getStringExtra("com.pritador.siren.sounds.extra.FILENAME")).toPath());
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);

            Intent loaded = reply(request, "LOADED");
            loaded.putExtra("com.pritador.siren.sounds.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
            send(request, loaded);
        } catch (IOException | RuntimeException e) {
            send(request, reply(request, "ERROR"));
        } finally {
            parcel.recycle();
        }
    }
}
