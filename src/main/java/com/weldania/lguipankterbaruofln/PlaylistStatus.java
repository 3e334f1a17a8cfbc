package com.weldania.lguipankterbaruofln;

/**
 * The states of PlaylistManager's LOAD, EXPAND and SAVE requests, stored by name in shared
 * preferences.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
