package com.mivorio.dev230101.app308797;

/**
 * Back-press tracking shared by the screens of the process.
 */
public class PreferenceState {
    public static boolean backPressed;
    public static int backPressCount;
}
