/*
 * Mutable holder for one parsed message: its type, sending time, sequence number and security
 * type, plus a list of records that callers fill through getRecords.
 */
package com.rennetra.lddsidc.ezei.message;

import java.util.ArrayList;
import java.util.List;

public class EzeiMessage {
	private String msgType;
	private String sendingTime;
	private String seqNum;
	private String securityType;
	/**
	 * Raw list created empty in the constructor. getRecords hands out this same list, and toString
	 * reports only its size.
	 */
	private List records;
	public EzeiMessage() {
		records = new ArrayList<>();
	}
	public void setSecurityType(String securityType) {
		this.securityType = securityType;
	}
	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}
	
	public void setSendingTime(String sendingTime) {
		this.sendingTime = sendingTime;
	}
	public void setSeqNum(String seqNum) {
		this.seqNum = seqNum;
	}
	
	public List getRecords() {
		return records;
	}
	@Override
	public String toString() {
		return "EzeiMessage [msgType=" + msgType + ", sendingTime=" + sendingTime + ", seqNum=" + seqNum
				+ ", securityType=" + securityType + ", dataNum=" + records.size() + "]";
	}
}
