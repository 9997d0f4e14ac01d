/*
 * Requests the status page from the same host as the stream, strips its markup and splits the
 * comma list into listener counts, server status, bitrate and song title. A successfully parsed
 * page also sets the status and html fields, which otherwise stay ERROR and null. onPostExecute
 * passes both fields, with the metadata, to the listener and then calls done.
 */
package com.mivorio.dev230101.app308797;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream server's Shoutcast v1 status page (the server root + "/7.html", body
 * "currentListeners,serverStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle").
 * Run with execute(String uri, AudioItem).
 */
public class StreamInfoTask extends TrackInfoTask {
    private final StreamInfoListener listener;
    private StreamStatus status = StreamStatus.ERROR;
    private String html;

    public StreamInfoTask(StreamInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata getMetadata(Object source) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL((String) source), "/7.html").openConnection();
            // Shoutcast v1 serves the status page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            String page = out.toString("UTF-8");
            // The limit of 7 keeps commas inside the title, so "5,1,9,100,4,128,Song, Live" gives
            // fields[6] "Song, Live". Six fields leave the title empty. Fewer than six fields, or
            // a non-numeric count, throw, and the task returns empty().
            String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
            TrackMetadata metadata = new TrackMetadata(fields.length > 6 ? fields[6] : "");
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.serverStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            // The page has no separate limit field, so maxListeners is copied into it.
            metadata.listenerLimit = metadata.maxListeners;
            // fields[4], the unique listener count, is not read.
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            // Set only after every number has been parsed, so a page that fails to parse leaves
            // the status at ERROR.
            status = metadata.serverStatus != 0 ? StreamStatus.ONLINE : StreamStatus.OFFLINE;
            // Keeps the page as received, tags included.
            html = page;
            return metadata;
        }
        catch (Exception e) {
            return TrackMetadata.empty();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackInfoReady(trackItem, status, html, metadata);
        listener.done();
    }
}
