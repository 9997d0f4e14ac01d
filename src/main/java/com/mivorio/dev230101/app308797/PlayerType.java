package com.mivorio.dev230101.app308797;

/**
 * How tracks are played; the soundboard only streams them.
 */
public enum PlayerType {
    STREAM
}
