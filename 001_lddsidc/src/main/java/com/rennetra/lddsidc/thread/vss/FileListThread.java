/*
 * Subscribes to scheduled sources and turns file-list messages of type 12001 into FileInfo entries
 * in the shared NewFileTracker. configure opens the selector, builds the message pool and then the
 * subscriptions, in that order, because each ScheduledGroup is built from the selector and the
 * pool. Each tick passes the timestamp first to the subscriptions and then to the tracker.
 */
package com.rennetra.lddsidc.thread.vss;

import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.cache.HandlerGroup;
import com.rennetra.lddsidc.conversation.ConversationListener;
import com.rennetra.lddsidc.conversation.ScheduledGroup;
import com.rennetra.lddsidc.conversation.Session;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.protocol.MessageHeader;
import com.rennetra.lddsidc.route.file.FileInfo;
import com.rennetra.lddsidc.route.file.NewFileTracker;
import com.rennetra.lddsidc.thread.SelectorThread;
import com.rennetra.lddsidc.utils.PositionalReader;

import java.net.URI;
import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileListThread extends SelectorThread implements ConversationListener {
  private HandlerGroup subs = new HandlerGroup();
  private MessageHeader header = new MessageHeader();
  
  @Override
  public boolean onData(Session session, PooledMessage data) {
    if (!PositionalReader.readHeader(data, header)) {
      data.release();
      return false;
    }
    int messageType = header.getMsgType();
    ByteBuffer buff = data.getByteBuffer();
    // Body fields are read from offset 40 onward.
    buff.position(40);
    // Messages of any other type are released without action and still return true.
    if(messageType == 12001){
      int count = buff.getInt();
      // Each entry is three 4-byte ints (category, channel, begin), so a count of 5 needs 60 bytes
      // after the count. A message too short for its count is logged and dropped whole, never
      // partly read.
      if(buff.position() + count*12 > buff.limit()){
        LogQ.info("filelist message error,count="+count+" position:"+buff.position()+" limit:"+buff.limit());
      }else{
        for(int i=0;i<count;i++){
          int category = buff.getInt();
          int channel = buff.getInt();
          int begin = buff.getInt();
          //调用生成rebuild任务
            NewFileTracker.getInstance().add(new FileInfo(category,channel,begin));
        }
      }
    } 
    data.release();
    return true;
  }
  
  @Override
  public boolean configure(JSONObject jsonObj) {
    // Tick interval in milliseconds, 5000 when intervalTime is absent.
    tickInterval = jsonObj.optInt("intervalTime", 5000);
    if(!openSelector()){
      LogQ.error("FileListThread init selector error");
      return false;
    }
    if(!initMessagePool(jsonObj)){
      LogQ.error("FileListThread init messagepool error");
      return false;
    }
    if(!initSubs(jsonObj)){
      LogQ.error("FileListThread init sub error");
      return false;
    }
    return true;
  }
  
  /**
   * 初始化订阅源
   */
  public boolean initSubs(JSONObject jsonObj){
    // A config with no sub array fails. An entry that fails to configure stops the loop there, and
    // the groups added before it stay in subs.
    if(jsonObj.has("sub")){
      JSONArray ja = jsonObj.getJSONArray("sub");
      for(int i=0;i<ja.length();i++){
        ScheduledGroup sub = new ScheduledGroup(selector, messagePool,this);
        if(sub.configure(ja.getJSONObject(i)))
          subs.add(sub);
        else
          return false;
      }
      return true;
    }
    return false;
  }
  
  @Override
  public void onTimeout(long current) {
    subs.onTimeout(current);
    
    NewFileTracker.getInstance().onTimeout(current);
  }

  @Override
  public void onOpen(Session session, URI uri, String info) {
    
  }

  @Override
  public void onClose(Session session, URI uri, String info) {
    
  }

  @Override
  public void reset() {
    subs.reset();
    messagePool.reset();
  }

  @Override
  public boolean fillReport(JSONObject jsobj) {
    messagePool.fillReport(jsobj);
    subs.fillReport(jsobj);
    super.fillReport(jsobj);
    return true;
  }
}
