/*
 * Holds a user's authority values as four int flags or counters, plus a result code m_nRet, each
 * with a getter and setter. The constructor sets the four values to 0.
 */
package com.renvibex.android.model.types;

public class SUserAuthorityInfo {
    private int m_nVerfied;   //是否认证
    private int m_nViewSat;       //是否卫星查看
    private int m_nViewEnc;       //是否加密查看
    private int m_nSateBal;       //可用的卫星购买次数
    /**
     * Not set in the constructor, but as an int field it still starts at 0 by Java default.
     */
    private int m_nRet;

    public SUserAuthorityInfo(){
    	m_nVerfied = 0;
    	m_nViewSat = 0;
    	m_nViewEnc = 0;
    	m_nSateBal = 0;
    }

	public int getM_nVerfied() {
		return m_nVerfied;
	}

	public void setM_nVerfied(int m_nVerfied) {
		this.m_nVerfied = m_nVerfied;
	}

	public int getM_nViewSat() {
		return m_nViewSat;
	}

	public void setM_nViewSat(int m_nViewSat) {
		this.m_nViewSat = m_nViewSat;
	}

	public int getM_nViewEnc() {
		return m_nViewEnc;
	}

	public void setM_nViewEnc(int m_nViewEnc) {
		this.m_nViewEnc = m_nViewEnc;
	}

	public int getM_nSateBal() {
		return m_nSateBal;
	}

	public void setM_nSateBal(int m_nSateBal) {
		this.m_nSateBal = m_nSateBal;
	}

    public int getM_nRet() {
        return m_nRet;
    }

    public void setM_nRet(int m_nRet) {
        this.m_nRet = m_nRet;
    }
}
