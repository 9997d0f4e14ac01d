package com.mivorio.dev230101.app308797;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the song title from the tags of an asset sound file. Run with
 * execute(AssetFileDescriptor, AudioItem); the descriptor is closed when done.
 */
public class AssetInfoTask extends TrackInfoTask {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata getMetadata(Object source) {
        AssetFileDescriptor afd = (AssetFileDescriptor) source;
        String title;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            }
            finally {
                retriever.release();
                afd.close();
            }
        }
        catch (Exception e) {
            return TrackMetadata.empty();
        }
        // A file without a title tag gives no data, so the dialog shows the track's own title only.
        if (title == null || title.length() == 0) {
            return TrackMetadata.empty();
        }
        return new TrackMetadata(title);
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackInfoReady(trackItem, metadata);
        listener.done();
    }
}
