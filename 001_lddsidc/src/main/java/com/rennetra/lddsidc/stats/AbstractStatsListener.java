/*
 * Tracks the connection side of a session listener: up to two endpoints, a primary and a backup,
 * plus a running flag, a connect time and a display string of the live addresses. onConnected and
 * onDisconnected keep the two URIs and that string in step, while errors and closes only drop the
 * running flag. Subclasses supply the report itself.
 */
package com.rennetra.lddsidc.stats;

import com.rennetra.lddsidc.binary.SessionListener;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.net.URI;

public abstract class AbstractStatsListener implements SessionListener, StatsReport{
	protected boolean running = false;
	protected URI uri = null;
	protected URI backupUri = null;
	protected int connectCount = 0;
	protected String category;
	protected String addressSummary = null;
	protected String startTime = null;
	
	@Override
	public void onConnected(final URI uri, final String category) {
		this.running = true;
		// The first URI becomes primary and a different one becomes backup; a third distinct URI
		// overwrites the backup, and reconnecting to the primary changes neither.
		if (this.uri == null){
			this.uri = uri;
		}else if(!this.uri.equals(uri)){
			this.backupUri = uri;
		}
		this.category = category;
		this.updateAddressSummary();
		this.startTime = TimeUtils.formatTime(TimeUtils.toDayMillis(System.currentTimeMillis()));
	}

	@Override
	public void onDisconnected(final URI uri, final String category) {
		if (this.uri != null && this.uri.equals(uri)){
			this.uri = null;
		}else if (this.backupUri != null && this.backupUri.equals(uri)){
			this.backupUri = null;
		}
		// running stays true while either endpoint remains, although startTime is cleared on every
		// disconnect.
		if (this.uri == null && this.backupUri == null){
			this.running = false;
		}
		this.updateAddressSummary();
		this.startTime = null;
	}

	@Override
	public void onError(final LoggedException e) {
		this.running = false;
	}

	@Override
	public void onClosed() {
		this.running = false;
	}

	/**
	 * Only this method raises connectCount; onConnected does not call it.
	 */
	public void incrementCount(){
		this.connectCount++;
	}
	
	/**
	 * Yields "primary|backup", just one address when only one is set, or null when neither is.
	 */
	protected void updateAddressSummary(){
		this.addressSummary = null;
		if (this.uri != null){
			this.addressSummary = this.uri.toString();
			if (this.backupUri != null){
				this.addressSummary += "|"+this.backupUri.toString();
			}
		}else if (this.backupUri != null){
			this.addressSummary = this.backupUri.toString();
		}
	}
}
