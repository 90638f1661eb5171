/*
 * Private-field record of one channel, with a name, two frequencies and a remark kept as Strings
 * behind get/set pairs.
 */
package com.renvibex.android.model.types;

public class VHFChannelType {

    /**
     * No field has an initializer, so each getter returns null until its setter has run, and the
     * frequencies stay text with no parsing.
     */
    private String m_szName;
    private String m_szWorkingFreq;
    private String m_szListeningFreq;
    private String m_szRmk;

    public String getM_szName() {
        return m_szName;
    }

    public void setM_szName(String m_szName) {
        this.m_szName = m_szName;
    }

    public String getM_szWorkingFreq() {
        return m_szWorkingFreq;
    }

    public void setM_szWorkingFreq(String m_szWorkingFreq) {
        this.m_szWorkingFreq = m_szWorkingFreq;
    }

    public String getM_szListeningFreq() {
        return m_szListeningFreq;
    }

    public void setM_szListeningFreq(String m_szListeningFreq) {
        this.m_szListeningFreq = m_szListeningFreq;
    }

    public String getM_szRmk() {
        return m_szRmk;
    }

    public void setM_szRmk(String m_szRmk) {
        this.m_szRmk = m_szRmk;
    }

}
