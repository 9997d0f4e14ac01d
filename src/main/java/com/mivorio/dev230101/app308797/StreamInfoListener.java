package com.mivorio.dev230101.app308797;

/**
 * Receives the result of a StreamInfoTask on the main thread; html is the status page, or null
 * when it could not be fetched.
 */
public interface StreamInfoListener {
    void onTrackInfoReady(AudioItem trackItem, StreamStatus status, String html, TrackMetadata metadata);

    void done();
}
