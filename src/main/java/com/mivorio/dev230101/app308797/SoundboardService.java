package com.mivorio.dev230101.app308797;

/**
 * The audio service the soundboard screen binds to.
 */
public class SoundboardService extends AudioService {
}
