/*
 * Plain enum of the statuses: UNKNOWN, the loading outcomes, then the expanding and saving stages
 * with their outcomes.
 */
package com.mirono.arisha;

/**
 * The state of the last playlist load, expansion or save, as the PlaylistManagers store it.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
