/*
 * Receives file list messages from the subscriptions in the "sub" config and hands each listed
 * file to the NewFileManager singleton. configure opens the selector and message pool before
 * initSubs, because every TimeoutMonitor is built on both and reports back to this thread through
 * handleResult. onTick then drives the monitors and the manager's own tick.
 */
package com.rennetra.lddsidc.thread.vss;

import com.rennetra.lddsidc.component.ComponentList;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.routing.files.FileInfo;
import com.rennetra.lddsidc.routing.files.NewFileManager;
import com.rennetra.lddsidc.thread.NioThread;
import com.rennetra.lddsidc.timeout.ConversationHost;
import com.rennetra.lddsidc.timeout.ConversationListener;
import com.rennetra.lddsidc.timeout.TimeoutMonitor;
import com.rennetra.lddsidc.utils.BufferReads;

import java.net.URI;
import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 接收文件列表消息，并将其中的文件登记到NewFileManager
 *
 */
public class FileListThread extends NioThread implements ConversationListener  {
    private ComponentList subscribers   = new ComponentList();       // 监控集合
	private FrameHeader  header         = new FrameHeader();
    @Override
    public boolean configure(JSONObject config) {
        tickInterval = config.optInt("intervalTime", 5000);
        if (!openSelector()) {
            LogQ.error("FileListThread init selector error");
            return false;
        }
        if (!initMessagePool(config)) {
            LogQ.error("FileListThread init messagepool error");
            return false;
        }
        if (!initSubs(config)) {
            LogQ.error("FileListThread init sub error");
            return false;
        }
        return true;
    }

    /**
     * Returns false when "sub" is absent, so configure fails; an empty array succeeds with no
     * monitors. A monitor that fails configure stops the loop, and the monitors added before it
     * stay in place.
     */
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

    @Override
    public void onTick(long currentTime) {
        this.subscribers.onTick(currentTime);
        NewFileManager.getInstance().onTick(currentTime);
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
        // On a header mismatch the message is released here and false is returned; every later
        // path also releases it exactly once.
        if(!BufferReads.matchesHeader(msg,this.header)){
            msg.release();
            return  false;
        }
        int msgType = header.getMsgType();
        ByteBuffer buffer = msg.getBuffer();
        // The body starts at byte 40, and the message type is read from the header that was
        // checked above.
        buffer.position(40);
        if (msgType == 12001) //filelist
        {
           int count = buffer.getInt();
           
           // Each entry is three ints, or 12 bytes. With count 3 at position 44 the limit must be
           // at least 80, or the whole list is logged and dropped. A negative count passes this
           // test, but the loop then runs zero times.
           if(buffer.position()+ 3*4*count> buffer.limit()){
               LogQ.info("filelist message error,count="+count+" position:"+buffer.position()+" limit:"+buffer.limit());
           }else{
               int category, channel, time;
               for (int i = 0; i < count; i++) {
                   category = buffer.getInt();
                   channel = buffer.getInt();
                   time = buffer.getInt();
                   NewFileManager.getInstance().addFile(new FileInfo(category, channel, time));
               }
           }
        }
        // Messages of any other type are released and still return true.
        msg.release();
        return true;
    }

    @Override
    public void onBegin(ConversationHost conversation, URI uri,     String serviceName) {
        
    }

    @Override
    public void onEnd(ConversationHost conversation, URI uri,String serviceName) {
        
    }
}
