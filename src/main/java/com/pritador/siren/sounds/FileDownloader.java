/*
 * Handles one download request per intent on the IntentService worker thread. onHandleIntent
 * decides whether to fetch. download opens the connection, checks the status code and MIME type,
 * announces DOWNLOADING and copies the body into the file in reads of up to 8192 bytes. Bad status
 * codes, refused types, network errors and cancellation all arrive as IOException, so one catch
 * deletes the file and sends the final reply. Cancellation comes from HelperService.onDestroy
 * setting destroyed, which the copy loop checks between reads.
 */
package com.pritador.siren.sounds;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP(S) into TO_PATH. Replies DOWNLOADING when the transfer starts, then
 * DOWNLOADED, or ERROR with ERROR_MESSAGE and no file left behind.
 */
public class FileDownloader extends HelperService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        final File file = new File(request.getStringExtra("com.pritador.siren.sounds.extra.TO_PATH"));

        try {
            // An existing file is reported as it is unless OVERWRITE asks for it again.
            if (request.getBooleanExtra("com.pritador.siren.sounds.extra.OVERWRITE", false) || !file.exists())
                download(request, file);

            // Also sent when the file already existed and nothing was fetched.
            send(request, reply(request, "DOWNLOADED"));
        } catch (IOException e) {
            // Cancellation lands here as InterruptedIOException. Its ERROR reply is then dropped
            // by send, because onDestroy has already answered CANCELLED.
            file.delete();

            Intent error = reply(request, "ERROR");
            error.putExtra("com.pritador.siren.sounds.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            send(request, error);
        }
    }

    private void download(Intent request, File file) throws IOException {
        URL url = new URL(request.getStringExtra("com.pritador.siren.sounds.extra.FROM_URI"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            String accept = request.getStringExtra("com.pritador.siren.sounds.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " for " + url);

            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.pritador.siren.sounds.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "text/html; charset=utf-8" becomes "text/html".
            // Listed types must therefore be lowercase and have no parameters to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable MIME type " + type + " for " + url);

            // Sent directly rather than through send, so the request stays pending for its final
            // reply.
            sendBroadcast(reply(request, "DOWNLOADING"));

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    if (destroyed)
                        throw new InterruptedIOException("Cancelled");
                    out.write(buffer, 0, count);
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
