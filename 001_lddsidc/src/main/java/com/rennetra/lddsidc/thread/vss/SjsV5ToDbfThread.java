/*
 * Connects one scheduled subscription directly to a TradeStatusPublisher, which is passed to the
 * subscriber as its third argument so received data reaches it. configure needs both pub and sub
 * objects and builds the publisher first, because the subscriber is built from it. Each tick,
 * reset and report call the subscriber before the publisher.
 */
package com.rennetra.lddsidc.thread.vss;

import com.rennetra.lddsidc.conversation.ScheduledGroup;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.publish.TradeStatusPublisher;
import com.rennetra.lddsidc.thread.SelectorThread;

import org.json.JSONObject;

/**
 * 订阅数据并交由发布者处理<br>
 * 
 * 配置字段：<br>
 * intervalTime:触发间隔，默认1000毫秒
 * pub:发布配置
 * sub:订阅配置
 * 
 * @see com.rennetra.lddsidc.conversation.ScheduledGroup
 *
 */
public class SjsV5ToDbfThread extends SelectorThread {
	
	private ScheduledGroup subscriber;
	private TradeStatusPublisher publisher;
	
	@Override
	public boolean configure(JSONObject jsonObj) {
		tickInterval = jsonObj.optInt("intervalTime", 1000);
		if(!openSelector()){
			LogQ.error("SjsV5ToDbfThread init selector error");
			return false;
		}
		if(!initMessagePool(jsonObj)){
			LogQ.error("SjsV5ToDbfThread init messagepool error");
			return false;
		}
		publisher = new TradeStatusPublisher();
		// getJSONObject throws when pub or sub is missing, rather than returning false.
		if(!publisher.configure(jsonObj.getJSONObject("pub"))){
			return false;
		}
		subscriber = new ScheduledGroup(selector, messagePool,publisher);
		if(!subscriber.configure(jsonObj.getJSONObject("sub"))){
			return false;
		}
		return true;
	}

	@Override
	public void onTimeout(long current) {
		subscriber.onTimeout(current);
		publisher.onTimeout(current);
	}

	@Override
	public void reset() {
		subscriber.reset();
		publisher.reset();
	}
	
	@Override
	public boolean fillReport(JSONObject jsobj) {
		messagePool.fillReport(jsobj);
		subscriber.fillReport(jsobj);
		publisher.fillReport(jsobj);
		super.fillReport(jsobj);
		return true;
	}
	
}
