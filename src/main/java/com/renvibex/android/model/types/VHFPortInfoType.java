/*
 * Keeps two lists of VHFChannelType, split as the field comments describe, built empty in the
 * constructor so clear can empty them in place.
 */
package com.renvibex.android.model.types;

import java.util.ArrayList;

public class VHFPortInfoType {
	
   public ArrayList<VHFChannelType> m_vecWorkVHFChannel;	//工作信道
   public ArrayList<VHFChannelType> m_vecListenVHFChannel;	//监听信道
   
   public VHFPortInfoType()
   {
	   
	   m_vecWorkVHFChannel = new ArrayList<VHFChannelType>();
	   m_vecListenVHFChannel = new ArrayList<VHFChannelType>();
	   
   }
   
   public void clear()
   {
	   
	   m_vecWorkVHFChannel.clear();
	   m_vecListenVHFChannel.clear();
	   
   }
   
}
