/*
 * Statuses come in phases: loading, expanding and saving each have an in-progress, a success and
 * an error value, with a cancelled value for the first two only.
 */
package com.ellador.dewa19;

/**
 * The status Audio470167_PlaylistManager writes to its preferences and sends with its broadcasts.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
