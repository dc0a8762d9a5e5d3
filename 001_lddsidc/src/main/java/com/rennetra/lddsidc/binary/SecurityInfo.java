/*
 * Settings for one ezei security type, plus the running output sequence that EzeiConversation
 * increments for each message.
 */
package com.rennetra.lddsidc.binary;

class SecurityInfo {
	final EzeiConversation owner;
	public byte securityType;
	public int category;
	public int msgType;
	public int sequence;

	SecurityInfo(EzeiConversation conversation) {
		this.owner = conversation;
	}
}
