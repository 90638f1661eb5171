/*
 * Groups four lists of TShipOneCommuInfo, one per kind named in the field comments, each created
 * empty in the constructor. clear empties all four in place, and the getters and setters hand out
 * or swap the list objects themselves, not copies.
 */
package com.renvibex.android.model.types;

import java.util.ArrayList;

public class TShipCommuInfo {
    public ArrayList<TShipOneCommuInfo> m_vecVoices;//Voice接口信息向量
    public ArrayList<TShipOneCommuInfo> m_vecFaxs;//传真接口信息向量
    public ArrayList<TShipOneCommuInfo> m_vecTelexs;//电传接口信息向量
    public ArrayList<TShipOneCommuInfo> m_vecDatas;//数据接口信息向量

    /**
     * Allocating here means a new object never holds a null list, so clear can run right after
     * construction.
     */
    public TShipCommuInfo() {
        m_vecVoices = new ArrayList<TShipOneCommuInfo>();
        m_vecFaxs = new ArrayList<TShipOneCommuInfo>();
        m_vecTelexs = new ArrayList<TShipOneCommuInfo>();
        m_vecDatas = new ArrayList<TShipOneCommuInfo>();
    }

    /**
     * Calls clear on each current list, so a list passed in through a setter must be non-null and
     * is emptied for its other holders as well.
     */
    public void clear()
    {
    	m_vecVoices.clear();//Voice接口信息向量
    	m_vecFaxs.clear();//传真接口信息向量
    	m_vecTelexs.clear();//电传接口信息向量
    	m_vecDatas.clear();//数据接口信息向量
    }

    public ArrayList<TShipOneCommuInfo> getM_vecVoices() {
        return m_vecVoices;
    }

    public void setM_vecVoices(ArrayList<TShipOneCommuInfo> m_vecVoices) {
        this.m_vecVoices = m_vecVoices;
    }

    public ArrayList<TShipOneCommuInfo> getM_vecFaxs() {
        return m_vecFaxs;
    }

    public void setM_vecFaxs(ArrayList<TShipOneCommuInfo> m_vecFaxs) {
        this.m_vecFaxs = m_vecFaxs;
    }

    public ArrayList<TShipOneCommuInfo> getM_vecTelexs() {
        return m_vecTelexs;
    }

    public void setM_vecTelexs(ArrayList<TShipOneCommuInfo> m_vecTelexs) {
        this.m_vecTelexs = m_vecTelexs;
    }

    public ArrayList<TShipOneCommuInfo> getM_vecDatas() {
        return m_vecDatas;
    }

    public void setM_vecDatas(ArrayList<TShipOneCommuInfo> m_vecDatas) {
        this.m_vecDatas = m_vecDatas;
    }

}
