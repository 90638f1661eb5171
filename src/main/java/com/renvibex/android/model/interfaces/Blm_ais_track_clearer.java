/*
 * Single callback with no arguments and no result, used for clearing.
 */
package com.renvibex.android.model.interfaces;

public interface Blm_ais_track_clearer {
    public void blm_ais_track_clearer();
}
