/*
 * Three public String fields with no methods and no defaults, so each reads null until assigned.
 */
package com.renvibex.android.model.types;

public class TShipNameOneHistory {
    public String m_seqId;//唯一ID
    public String m_since;//起始时间
    public String m_hisname;//从此启用的船名
}
