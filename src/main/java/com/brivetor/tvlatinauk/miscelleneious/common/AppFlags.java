package com.brivetor.tvlatinauk.miscelleneious.common;

/**
 * Flags shared by the screens.
 */
public class AppFlags {
    /** Whether the live screen's current category holds channels. */
    public static boolean hasChannels;
}
