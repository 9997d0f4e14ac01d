package com.mivorio.dev230101.app308797;

/**
 * State of a live stream's server as read from its status page.
 */
public enum StreamStatus {
    ONLINE, OFFLINE, ERROR
}
