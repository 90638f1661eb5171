/*
 * Single callback with no arguments and no result; it carries no data.
 */
package com.renvibex.android.model.interfaces;

public interface Blm_request_ais {
    public void blm_request_ais();
}
