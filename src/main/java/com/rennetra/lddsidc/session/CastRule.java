/*
 * One mapping from a source msgType to a target category and msgType.
 */
package com.rennetra.lddsidc.session;

class CastRule {
	public int msgType;
	public int toCategory;
	public int toMsgType;
	
	final EzeiBinToFastSession owner;
	CastRule(EzeiBinToFastSession owner) {
		this.owner = owner;
	}
}
