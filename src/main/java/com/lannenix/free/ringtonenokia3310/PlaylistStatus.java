package com.lannenix.free.ringtonenokia3310;

/**
 * The playlist manager's status, kept in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, EXPANDING, SAVING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, SAVED, ERROR_SAVING,
    CANCELLED_LOADING, CANCELLED_EXPANDING, EXPANDED, ERROR_EXPANDING
}
