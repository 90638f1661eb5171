/*
 * Callback that receives a list of BlmAis records as one batch.
 */
package com.renvibex.android.model.interfaces;

import com.renvibex.android.model.types.BlmAis;

import java.util.ArrayList;

public interface Blm_ais_track_handler {
    public void blm_ais_track_handler(ArrayList<BlmAis> objs);
}
