/*
 * Receives real-time market messages over subscribed conversations and passes each body to the
 * VSSMktdtHandler registered for its message type. configure opens the selector and pool, builds
 * one TimeoutMonitor per "sub" entry, then creates, initialises and starts one handler per "file"
 * entry. handleResult dispatches the bodies, while onBegin and onEnd call startDay and closeDay on
 * every registered handler. The handler field is shared scratch space, reassigned both while
 * loading and on each dispatch.
 */
package com.rennetra.lddsidc.thread.vss;

import com.rennetra.lddsidc.component.ComponentList;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.thread.NioThread;
import com.rennetra.lddsidc.timeout.ConversationHost;
import com.rennetra.lddsidc.timeout.ConversationListener;
import com.rennetra.lddsidc.timeout.TimeoutMonitor;
import com.rennetra.lddsidc.utils.BufferReads;
import com.sseinfonet.ce.config.PipeParams;
import com.sseinfonet.ce.mktdt.app.VSSMktdtHandler;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 实时行情客户端，按消息类型将行情数据交给对应的VSSMktdtHandler处理
 *
 */
public class RealTimeClientThread extends NioThread implements ConversationListener  {
    private FrameHeader  header         = new FrameHeader();
	private ComponentList subscribers   = new ComponentList();       // 监控集合
	/**
	 * Keys are Integers from "lddsType", and key 0 holds the fallback handler for unlisted types.
	 * Lookups with an int message type autobox to the same Integer keys.
	 */
	private HashMap handlersByType = new HashMap();    // 按消息类型的行情处理器
	private VSSMktdtHandler handler = null; 
    LddsCodec compressor = new LddsCodec();
    @Override
    public boolean configure(JSONObject config) {
        tickInterval = config.optInt("intervalTime",5000);
        if (!openSelector()) {
            LogQ.error("RealTimeClientThread init selector error");
            return false;
        }
        if (!initMessagePool(config)) {
            LogQ.error("RealTimeClientThread init messagepool error");
            return false;
        }
        if (!initSubs(config)) {
            LogQ.error("RealTimeClientThread init sub error");
            return false;
        }
        if (!initMktdt(config)) {
            LogQ.error("RealTimeClientThread init mktdt error.");
            return false;
        }
        compressor.setCompressionEnabled(config.optBoolean("compress", true));
        return true;
    }

    public boolean initSubs(JSONObject config) {
        if (config.has("sub")) {
            JSONArray ja = config.getJSONArray("sub");
            for (int i = 0; i < ja.length(); i++) {
                TimeoutMonitor monitor = new TimeoutMonitor(selector, messagePool,this);
                if(!monitor.configure(ja.getJSONObject(i))){
                    return false;
                }
                this.subscribers.addComponent(monitor);
            }
            return  true;
        }
        return false;
    }
	/**
	 * Returns false without "file", or if a class cannot be loaded, or if init throws. Handlers
	 * registered before such a failure stay in handlersByType.
	 */
	public boolean initMktdt(JSONObject config){
		if (config.has("file")) {
			JSONArray ja = config.getJSONArray("file");
			for (int i = 0; i < ja.length(); i++) {
				PipeParams pipeParams = new PipeParams();
				JSONObject cnf = ja.getJSONObject(i);
				if (cnf.has("class")) {
					try {
						handler = (VSSMktdtHandler) Class.forName(cnf.getString("class")).newInstance();
					} catch (Exception e) {
						LogQ.error("RealTimeClientThread.initMktdt() load class error:" + e.getMessage());
						return false;
					}
				} else {
					handler = new VSSMktdtHandler();
				}
				// Every string value, including "class" itself, becomes a pipe parameter; numbers,
				// booleans and objects are skipped.
				Iterator<String> keys = cnf.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					Object obj = cnf.get(key);
					if (obj instanceof String) {
						pipeParams.setParameter(key, obj.toString());
					}else if(obj instanceof JSONArray){
						// Int arrays are joined with '|', so [3,5,7] gives "3|5|7". An empty array
						// gives an empty string, because the trailing separator is removed only
						// when something was appended. This also turns "lddsType" into a
						// parameter.
						StringBuffer sb = new StringBuffer(20);
						for(int j=0;j<((JSONArray)obj).length();j++){
							sb.append(((JSONArray)obj).getInt(j)).append("|");
						}
						if(sb.length()>0) sb.deleteCharAt(sb.length()-1);
						pipeParams.setParameter(key, sb.toString());
					}
				}
				try {
					handler.init(pipeParams,null);
				} catch (Exception e) {
					LogQ.error("RealTimeClientThread.initMktdt() error:" + e.getMessage());
					return false;
				}
				// A later entry listing the same type replaces the earlier handler in the map. An
				// entry without "lddsType" becomes the fallback under key 0.
				JSONArray types = cnf.optJSONArray("lddsType");
				if (types != null) {
					for (int j = 0; j < types.length(); j++) {
						this.handlersByType.put(types.getInt(j), handler);
					}
				} else {
					this.handlersByType.put(0, handler);
				}
                handler.start();
			}
			return  true;
		}
		return false;
	}
      
    

    @Override
    public void onTick(long currentTime) {
        this.subscribers.onTick(currentTime);
    }

    @Override
    public void reset() {
        this.subscribers.reset();
        this.messagePool.reset();
    }

    @Override
    public boolean collectStatus(JSONObject collector) {
        this.messagePool.collectStatus(collector);
        this.subscribers.collectStatus(collector);
        super.collectStatus(collector);
        return true;
    }

    @Override
    public boolean handleResult(ConversationHost conversation, PooledMessage msg) {
        if(!BufferReads.matchesHeader(msg,this.header)){
            msg.release();
            return  false;
        }
        
        // The body is copied from byte 40 to the limit after any inflation, so the pooled message
        // can be released before the handler sees the data.
        if(this.header.isCompressed()){
            compressor.inflateBody(msg);
        }
        int msgType = header.getMsgType();
        ByteBuffer buffer = msg.getBuffer();
        buffer.position(40);
        byte[] bs = new byte[buffer.limit()-40];
        buffer.get(bs);
        msg.release();
        // The exact type is tried first, then the key-0 fallback. With handlers for types 1 and 2
        // plus a fallback, type 3 goes to the fallback; with no fallback it is dropped while still
        // returning true.
        handler = (VSSMktdtHandler)handlersByType.get(msgType);
        if(handler==null) handler = (VSSMktdtHandler)handlersByType.get(0);
        if(handler!=null) handler.dateReceived(bs);
        return true;
    }

    @Override
    public void onBegin(ConversationHost conversation, URI uri,     String serviceName) {
        // values() yields one entry per mapped type, so a handler listed under two types gets
        // startDay twice; onEnd does the same with closeDay.
        for(Iterator itr=this.handlersByType.values().iterator();itr.hasNext();){
            VSSMktdtHandler hand = (VSSMktdtHandler)itr.next();
            hand.startDay();
        }
    }

    @Override
    public void onEnd(ConversationHost conversation, URI uri,String serviceName) {
        for(Iterator itr=this.handlersByType.values().iterator();itr.hasNext();){
            VSSMktdtHandler hand = (VSSMktdtHandler)itr.next();
            hand.closeDay();
        }
    }
}
