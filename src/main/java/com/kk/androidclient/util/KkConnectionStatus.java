package com.kk.androidclient.util;

/**
 * Connection level shown by the service's notification.
 */
public enum KkConnectionStatus {
    /**
     * The only level; a switch over this enum needs just this case.
     */
    L_CONNECTED
}
