/*
 * Settings for one FIX security type, plus the lastSeq and lostCount state that FixConversation
 * uses to number its output.
 */
package com.rennetra.lddsidc.binary;

class FixSecurityInfo {
	final FixConversation owner;
	
	public String securityType;
	public int category;
	public int msgType;
	
	public int lostCount;
	public int lastSeq;
	
	FixSecurityInfo(FixConversation conversation) {
		this.owner = conversation;
	}
}
