/*
 * Holds the latest VHF port information in one lazily created shared instance and turns its
 * working and listening channel lists into display rows of channel name, frequency text and
 * remark. refreshView stores new data and tells whichever of the two VHF activities exists to
 * reload, and each activity then calls the matching retrieve method.
 */
package com.sytaro.msa_shpg_android;

import android.content.Context;

import com.renvibex.android.model.types.VHFChannelType;
import com.renvibex.android.model.types.VHFPortInfoType;

import java.util.ArrayList;

public final class PortvhfItem {
	private static PortvhfItem instance;
	private VHFPortInfoType vhf;
	public static PortvhfItem instance(){
		if(null==instance)
			instance=new PortvhfItem();
		return instance;
	}
	public class VHFDetail{
		public String channel;
		public String frequencies;
		public String remark;
	}
	ArrayList<VHFDetail> workvhfslist=new ArrayList<VHFDetail>();
	/**
	 * Clears and refills the same list object on each call and returns it, so a list handed out
	 * earlier changes too; null channels are skipped, and an empty list comes back when no data
	 * has been stored.
	 */
	public ArrayList<VHFDetail> retrieveWorkVHFsInfo(Context context)
	{
		workvhfslist.clear();
		if(this.vhf != null){
			ArrayList<VHFChannelType> vec_work=this.vhf.m_vecWorkVHFChannel;
			if(null!=vec_work){
				for(int i=0;i<vec_work.size();i++){
					VHFChannelType vhfChannel=vec_work.get(i);
					if(null!=vhfChannel){
						VHFDetail vhfItem=new VHFDetail();
						vhfItem.channel=vhfChannel.getM_szName();
						// Frequency text is the work label and working frequency, two spaces, then
						// the listen label and listening frequency, with both labels taken from
						// the context's string resources.
						vhfItem.frequencies=context.getString(R.string.vhfworkstr)+" : "+vhfChannel.getM_szWorkingFreq()+"  "+context.getString(R.string.vhflistenstr)+" : "+vhfChannel.getM_szListeningFreq();
						vhfItem.remark=vhfChannel.getM_szRmk();
						workvhfslist.add(vhfItem);
					}
				}
			}
		}
		return workvhfslist;
	}
	
	ArrayList<VHFDetail> listenvhfslist=new ArrayList<VHFDetail>();
	public ArrayList<VHFDetail> retrieveListenVHFsInfo(Context context){
		listenvhfslist.clear();
		if(this.vhf != null){
			ArrayList<VHFChannelType> vec_listen=this.vhf.m_vecListenVHFChannel;
			if(null!=vec_listen){
				for(int i=0;i<vec_listen.size();i++){
					VHFChannelType vhfChannel=vec_listen.get(i);
					if(null!=vhfChannel){
					   VHFDetail vhfItem=new VHFDetail();
					   vhfItem.channel=vhfChannel.getM_szName();
					   vhfItem.frequencies=context.getString(R.string.vhfworkstr)+" : "+vhfChannel.getM_szWorkingFreq()+"  "+context.getString(R.string.vhflistenstr)+" : "+vhfChannel.getM_szListeningFreq();
					   vhfItem.remark=vhfChannel.getM_szRmk();
					   listenvhfslist.add(vhfItem);
					}
				}
			}
		}
		return listenvhfslist;
	}
	/**
	 * A null argument keeps the stored data but still asks the activities to reload.
	 */
	public void refreshView(VHFPortInfoType vhfInfo){
		if(null!=vhfInfo)
		   this.vhf=vhfInfo;
		if(null!=PortvhfListenActivity.instance())
			PortvhfListenActivity.instance().refreshView();
		if(null!=PortvhfworkActivity.instance())
			PortvhfworkActivity.instance().refreshView();
	}
}
