/*
 * Receives real-time market data from subscribed sources and hands each message body to a
 * VSSMktdtHandler chosen by message type. configure must build, in order, the selector, message
 * pool, subscriptions and handlers, and then set the codec's compression flag. Each entry of the
 * file array becomes one started handler, registered under every listed lddsType, or under 0 when
 * none is given. Session open and close are broadcast to the registered handlers as startDay and
 * closeDay.
 */
package com.rennetra.lddsidc.thread.vss;

import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.cache.HandlerGroup;
import com.rennetra.lddsidc.conversation.ConversationListener;
import com.rennetra.lddsidc.conversation.ScheduledGroup;
import com.rennetra.lddsidc.conversation.Session;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.protocol.MessageHeader;
import com.rennetra.lddsidc.thread.SelectorThread;
import com.rennetra.lddsidc.utils.PositionalReader;
import com.sseinfonet.ce.config.PipeParams;
import com.sseinfonet.ce.mktdt.app.VSSMktdtHandler;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 向VSS订阅实时行情，通过pipeline处理数据生成各存储格式，
 * 默认每5秒触发<br>
 * 
 * 配置字段：<br>
 * intervalTime:配置的触发间隔，默认5000毫秒<br>
 * sub：为列表，订阅配置
 * file：为列表，存储文件的配置
 * 
 * @see com.rennetra.lddsidc.conversation.ScheduledGroup
 *
 */
public class RealTimeClientThread extends SelectorThread implements ConversationListener{

  private MessageHeader header = new MessageHeader();
  private HandlerGroup subs = new HandlerGroup();
  /**
   * Integer message type to handler. One handler may sit under several keys, so iterating values()
   * reaches it once per key, and onOpen and onClose call it that many times.
   */
  private HashMap handlers = new HashMap();
  /**
   * Scratch reference reused both while initHandlers builds handlers and for each incoming
   * message.
   */
  private VSSMktdtHandler currentHandler = null;
  
  @Override
  public void reset() {
    subs.reset();
    
    messagePool.reset();
  }
  
  LddsCodec compressor = new LddsCodec();
  
  @Override
  public boolean onData(Session conn, PooledMessage msg) {
    if(!PositionalReader.readHeader(msg, header)) {
      msg.release();
      return false;
    }
    // The body is inflated before it is copied, so handlers receive uncompressed bytes.
    if(header.isCompressed()) {
      compressor.inflateBody(msg);
    }
    int type =header.getMsgType();
    ByteBuffer buff = msg.getByteBuffer();
    buff.position(40);
    // Copies the body from offset 40 up to the limit into its own array, so the pooled message can
    // be released before the handler runs; a limit of 140 gives a 100-byte array.
    byte[] data = new byte[buff.limit()-40];
    buff.get(data);
    msg.release();
    // The int type is autoboxed to Integer to match the keys put by initHandlers. A type with no
    // handler is dropped silently, and the key 0 used when no lddsType is configured matches only
    // messages whose type is 0.
    currentHandler = (VSSMktdtHandler)handlers.get(type);
    if(currentHandler != null) {
      currentHandler.dateReceived(data);
    }
    return true;
  }

  @Override
  public boolean configure(JSONObject jsonObj) {
    tickInterval = jsonObj.optInt("intervalTime", 5000);
    if(!openSelector()){
      LogQ.error("RealTimeClientThread init selector error");
      return false;
    }
    if(!initMessagePool(jsonObj)){
      LogQ.error("RealTimeClientThread init messagepool error");
      return false;
    }
    if(!initSubs(jsonObj)){
      LogQ.error("RealTimeClientThread init sub error");
      return false;
    }
    
    if(!initHandlers(jsonObj)){
      LogQ.error("RealTimeClientThread init mktdt error.");
      return false;
    }
    
    // Compression is on unless compress is set to false.
    compressor.setCompressEnabled(jsonObj.optBoolean("compress", true));
    
    return true;
  }
    

  public boolean initSubs(JSONObject jsonObj){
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

  public boolean initHandlers(JSONObject jsobj){
    if(jsobj.has("file")){
      JSONArray ja = jsobj.getJSONArray("file");
      for(int i=0;i<ja.length();i++){
        PipeParams params = new PipeParams();
        JSONObject jobj = ja.getJSONObject(i);
        if(jobj.has("class")){
          try{
            // class names a VSSMktdtHandler type that is loaded reflectively. A load failure ends
            // configuration.
            currentHandler = (VSSMktdtHandler) Class.forName(jobj.getString("class")).newInstance();
          }catch(Exception e){
            LogQ.error("RealTimeClientThread.initMktdt() load class error:"+e.getMessage());
            return false;
          }
        }else
          currentHandler = new VSSMktdtHandler();
        // Every key of the entry becomes a pipe parameter, class and lddsType included. Strings
        // pass unchanged and int arrays are joined with '|', so [3,5,7] becomes "3|5|7". Values of
        // other JSON types, such as numbers or booleans, are skipped.
        Iterator it = jobj.keys();
        while(it.hasNext()){
          String key = (String) it.next();
          Object value = jobj.get(key);
          if(value instanceof String){
            params.setParameter(key, value.toString());
          }else if(value instanceof JSONArray){
            StringBuffer sb = new StringBuffer(20);
            for(int n=0;n < ((JSONArray)value).length();n++){
              sb.append(((JSONArray)value).getInt(n)).append("|");
            }
            // Removes the trailing separator. An empty array yields an empty string.
            if(sb.length() > 0)
              sb.deleteCharAt(sb.length()-1);
            params.setParameter(key, sb.toString());
          }
        }
        try{
          currentHandler.init(params, null);
        }catch(Exception e){
          LogQ.error("RealTimeClientThread.initMktdt() error:"+e.getMessage());
          return false;
        }
        JSONArray lddsTypes = jobj.optJSONArray("lddsType");
        if(lddsTypes != null) {
          for(int j=0;j<lddsTypes.length();j++) {
            handlers.put(lddsTypes.getInt(j), currentHandler);
          }
        }else
          handlers.put(0, currentHandler);
        // Each handler is started right after registration, before the next entry is read.
        currentHandler.start();
      }
      return true;
    }
    // Without a file array, configuration fails.
    return false;
  }
  
  @Override
  public void onTimeout(long current) {
    subs.onTimeout(current);
  }

  @Override
  public boolean fillReport(JSONObject jsobj) {
    messagePool.fillReport(jsobj);
    subs.fillReport(jsobj);
    super.fillReport(jsobj);
    return true;
  }
  
  
  @Override
  public void onOpen(Session session, URI uri, String handshakedata) {
    Iterator it = handlers.values().iterator();
    while(it.hasNext()) {
      ((VSSMktdtHandler)it.next()).startDay();
    }
  }
  
  @Override
  public void onClose(Session session, URI uri, String reason) {
    Iterator it = handlers.values().iterator();
    while(it.hasNext()) {
      ((VSSMktdtHandler)it.next()).closeDay();
    }
  }
}
