/*
 * Streams an HTTP response body into a file. download opens the connection and rejects non-2xx
 * codes and listed MIME types before reading anything. It then passes the Content-Length to the
 * callback and copies in buffers of the callback's size, reporting the running byte count after
 * each write. The callback can stop the copy, and a stop or any exception deletes the partial
 * file; the connection is disconnected in every case.
 */
package com.mivorio.dev230101.app308797;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HttpURLConnection, reporting progress to a DownloadCallback.
 */
public final class DownloadManager {

    public interface DownloadCallback {
        int getBufferSize();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private DownloadManager() {
    }

    /**
     * Throws on a non-2xx response or an unacceptable content type. A download that is stopped or
     * fails part way leaves no file behind.
     */
    public static void download(String uri, File file, String accept, Collection<String> unacceptableMimeTypes,
                                DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Checked before reading, so an error body never reaches the file; e.g. 404 throws.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped, so "audio/mpeg; charset=x" compares as
                // "audio/mpeg", ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                    }
                }
            }
            // getContentLength() gives -1 when the server sends no length, so the callback can
            // receive -1.
            callback.setTotalBytes(connection.getContentLength());

            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[callback.getBufferSize()];
                long progressBytes = 0;
                boolean stopped = false;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    stopped = callback.onProgress(progressBytes);
                }
                // Stays false if a read or write throws, so the finally below deletes the file
                // then too.
                complete = !stopped;
            }
            finally {
                if (!complete) {
                    file.delete();
                }
            }
        }
        finally {
            connection.disconnect();
        }
    }
}
