package com.mivorio.dev230101.app308797;

/**
 * Receives the result of an AssetInfoTask or ShoutcastInfoTask on the main thread.
 */
public interface TrackInfoListener {
    void onTrackInfoReady(AudioItem trackItem, TrackMetadata metadata);

    void done();
}
