package com.mivorio.dev230101.app308797;

import android.os.AsyncTask;

/**
 * Reads a track's metadata off the main thread: execute(source, item) takes the uri String or
 * AssetFileDescriptor as params[0] and the pending AudioItem as params[1], and hands that very item
 * back to the listener with the result (in onPostExecute, never after cancel) so that the listener's
 * identity check against the pending item can pass.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, TrackMetadata> {
    /** The item passed as params[1]; set in doInBackground, read in onPostExecute. */
    protected AudioItem trackItem;

    @Override
    protected TrackMetadata doInBackground(Object... params) {
        trackItem = (AudioItem) params[1];
        return getMetadata(params[0]);
    }

    /** Reads the metadata from params[0]; TrackMetadata.empty() on failure. */
    protected abstract TrackMetadata getMetadata(Object source);
}
