/*
 * Measures inbound packet delay and sequence gaps, then writes them with the inherited retry count
 * into a JSON object. onPacket accumulates, fillInfo reports and clears the delay figures, and
 * reset clears everything.
 */
package com.rennetra.lddsidc.metrics;

import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class SubInfo extends BaseInfo {
	private long totalDelay = 0;
	private int delayCount = 0;
	private int maxDelay = 0;
	private int lostCount = 0;
	private HashMap lastSeqByCategory = new HashMap();
	
	public SubInfo() {
		super("sub");
	}
	@Override
	public void onPacket(final FrameHeader pkt){
		if (pkt.getTimestamp() != 0){
			// The delay is signed against the local time of day: at 1000 ms with a stamp of 1200
			// it is -200, which totalDelay sums as is while maxDelay takes 200.
			int delaySend = TimeUtils.millisOfDay(System.currentTimeMillis()) - pkt.getTimestamp();
			this.delayCount ++;
			this.totalDelay += delaySend;
			if (delaySend < 0){
				delaySend = -delaySend;
			}
			if (delaySend > this.maxDelay){
				this.maxDelay = delaySend;
			}
		}
		if (pkt.getSequence()>0){
			if(this.lastSeqByCategory.containsKey(pkt.getCategory())){
				int lastSeq = (Integer) this.lastSeqByCategory.get(pkt.getCategory());
				// Counts gap events per category, not missing messages: last 5 then 8 adds one, as
				// does any drop to a lower number.
				if (lastSeq != pkt.getSequence() - 1){
					this.lostCount++;
					LogQ.warn("sub "+uriDescription+" category "+pkt.getCategory()+" lost message from "+lastSeq+" to "+pkt.getSequence());
				}
			}
			this.lastSeqByCategory.put(pkt.getCategory(), pkt.getSequence());
		}
	}
	@Override
	public void fillInfo(final JSONObject json){
		json.put("change", this.retryCount);
		if (this.delayCount != 0){
			// This is an integer average, so 250 over 3 gives 83; lostCount is not cleared here
			// and keeps growing until reset.
			this.totalDelay = this.totalDelay / this.delayCount;
		}
		json.put("avgDelay", this.totalDelay);
		json.put("maxDelay", this.maxDelay);
		json.put("lost", this.lostCount);
		this.totalDelay = 0;
		this.delayCount = 0;
		this.maxDelay = 0;
	}

	@Override
	public void reset() {
		super.reset();
		this.totalDelay = 0;
		this.maxDelay = 0;
		this.delayCount = 0;
		this.lostCount = 0;
		this.lastSeqByCategory.clear();
	}

}
