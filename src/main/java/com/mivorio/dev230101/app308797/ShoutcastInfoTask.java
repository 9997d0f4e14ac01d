/*
 * Opens the stream with ICY metadata requested, skips the first metaInt bytes of audio, reads the
 * metadata block that follows and extracts the StreamTitle value. It then adds the icy-br bitrate
 * and marks the server online. Any failure returns the shared empty metadata. onPostExecute hands
 * the result, together with the pending item, to the listener and then calls done.
 */
package com.mivorio.dev230101.app308797;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the current song title from the first ICY metadata block of a Shoutcast/Icecast stream.
 * Run with execute(String uri, AudioItem).
 */
public class ShoutcastInfoTask extends TrackInfoTask {
    private final TrackInfoListener listener;

    public ShoutcastInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata getMetadata(Object source) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL((String) source).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            // A missing or non-numeric icy-metaint header throws here, and the task returns
            // TrackMetadata.empty().
            int metaInt = Integer.parseInt(connection.getHeaderField("icy-metaint").trim());
            DataInputStream in = new DataInputStream(connection.getInputStream());
            // metaInt bytes of audio come first, then one length byte counting 16-byte blocks.
            in.readFully(new byte[metaInt]);
            // The length byte is unsigned, giving 0 to 255 blocks. A byte of 3 reads 48 bytes, and
            // 0 gives an empty block and an empty title.
            byte[] block = new byte[in.readUnsignedByte() * 16];
            in.readFully(block);
            String text = new String(block, "UTF-8");
            String title = "";
            int start = text.indexOf("StreamTitle='");
            if (start >= 0) {
                start += "StreamTitle='".length();
                // For "StreamTitle='Song';StreamUrl='';" start lands just after the opening quote
                // and end at "';", which gives "Song". Without "';" the last quote is used, and if
                // that is the opening quote itself, the rest of the block is taken.
                int end = text.indexOf("';", start);
                if (end < 0) {
                    end = text.lastIndexOf('\'');
                }
                title = end >= start ? text.substring(start, end) : text.substring(start);
            }
            TrackMetadata metadata = new TrackMetadata(title);
            // The stream answered, so its server is online.
            metadata.serverStatus = 1;
            // A missing icy-br header gives a bitrate of 0.
            metadata.bitrate = connection.getHeaderFieldInt("icy-br", 0);
            return metadata;
        }
        catch (Exception e) {
            return TrackMetadata.empty();
        }
        finally {
            if (connection != null) {
                // Runs on success and on failure alike, closing the connection that is still
                // delivering audio.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Runs on the main thread with the item stored by doInBackground, so the listener gets
        // back the same instance it queued.
        listener.onTrackInfoReady(trackItem, metadata);
        listener.done();
    }
}
