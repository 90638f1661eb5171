/*
 * Callback that receives a whole list of BlmAis records in one call.
 */
package com.renvibex.android.model.interfaces;

import com.renvibex.android.model.types.BlmAis;

import java.util.ArrayList;

public interface Blm_ais_many_realtime_handler {
    public void blm_ais_many_realtime_handler(ArrayList<BlmAis> objs);
}
