package com.mivorio.dev230101.app308797;

/**
 * Runnable that runs the one it wraps.
 */
public class Blinker implements Runnable {
    private final Runnable runnable;

    public Blinker(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
