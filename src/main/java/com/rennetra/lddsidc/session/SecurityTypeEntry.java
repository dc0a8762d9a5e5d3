/*
 * Holds one security type's frame settings and sequence counters for EzeiFixSession.
 */
package com.rennetra.lddsidc.session;

class SecurityTypeEntry {
	public String securityType;
	public int category;
	public int messageType;
	public int seqNo;
	public int lastSeq;
	final EzeiFixSession owner;

	SecurityTypeEntry(EzeiFixSession owner) 
	{
		this.owner = owner;
	}
}
