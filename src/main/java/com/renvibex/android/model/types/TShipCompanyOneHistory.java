/*
 * Public-field record of three Strings, all null until assigned, with no methods.
 */
package com.renvibex.android.model.types;

public class TShipCompanyOneHistory {
    public String m_cmpyid;//从此启用的公司ID
    public String m_since; //起始时间
    public String m_hisname;//公司名称
}
