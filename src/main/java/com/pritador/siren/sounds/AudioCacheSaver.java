/*
 * Serializes the AUDIO_CACHE extra with AudioCacheMap.writeToParcel and writes the marshalled
 * bytes to the named private file, replacing what was there. It replies through send, so a request
 * already answered CANCELLED gets nothing more.
 */
package com.pritador.siren.sounds;

import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map, in its Parcelable form, to the app's private file FILENAME and
 * replies SAVED, or ERROR.
 */
public class AudioCacheSaver extends HelperService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        AudioCacheMap map = request.getParcelableExtra("com.pritador.siren.sounds.extra.AUDIO_CACHE");
        Parcel parcel = Parcel.obtain();
        // Opening the file sits inside the try, so a failed open, like a missing map, is answered
        // with ERROR.
        try (FileOutputStream out = openFileOutput(request.getStringExtra("com.pritador.siren.sounds.extra.FILENAME"), MODE_PRIVATE)) {
            map.writeToParcel(parcel, 0);
            out.write(parcel.marshall());

            send(request, reply(request, "SAVED"));
        } catch (IOException | RuntimeException e) {
            send(request, reply(request, "ERROR"));
        } finally {
            parcel.recycle();
        }
    }
}
