/*
 * Holds one configured type's mapping plus its own record sequence, which starts at one.
 */
package com.rennetra.lddsidc.session;

class SecurityEntry {
	public byte type;
	public int category;
	public int messageType;
	public int sequence;
	final EzeiClient owner;

	SecurityEntry(final EzeiClient aOwner) {
		super();
		this.owner = aOwner;
		sequence = 1;
	}
}
