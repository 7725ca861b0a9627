/*
 * LastFmUpdater calls onTrackInfo on the main thread, with null after any lookup failure.
 */
package com.mirono.arisha;

/**
 * Gets the track info of a lookup, or null when there is none.
 */
public interface WebServiceTrackListener {
    void onTrackInfo(WebServiceTrack webServiceTrack);
}
