package com.rennetra.lddsidc.protocol;

import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.utils.ByteUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * FIX协议编解码器
 */

/*
Header: BeginString(8), Length(9), MessageType(35), ..., MsgSeqNum(34), SendingTime(52). Body: ... (MsgSeqNum(34) and SendingTime(52) are in header but part of normal message fields).
Trailer: Checksum(10).
 */

public class FixCodec{
    
    protected static final SimpleDateFormat secondFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
    protected static final SimpleDateFormat millisFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS");
    
    protected String beginString; // 协议版本号，例如 FIXT.1.1
    protected String timeUnit = "second"; // 时间格式 second/millisecond
    protected String beginPrefix; //  beginString+\x01+"9="
    protected int beginPrefixLength = 0;
    protected String senderId = null; // 发送方ID
    protected String target = null; // 接收方ID
    protected String charset = "UTF-8";  // 协议编码格式，例如 UTF-8
    protected StringBuffer tagBuffer = new StringBuffer(32);
    protected StringBuffer valueBuffer = new StringBuffer(256);
    protected LinkedHashMap fields = new LinkedHashMap(); // FIX消息字段缓存
    
    /**
     * 构造函数
     *
     * @param BeginString 协议版本号，例如 FIXT.1.1
     */
    public FixCodec(String BeginString){
        setBeginString(BeginString);
    }
    
    /**
     * 设置协议版本号
     *
     * @param BeginString 协议版本号，例如 FIXT.1.1
     */
    public void setBeginString(String BeginString){
        this.beginString = BeginString;
        StringBuffer sb = new StringBuffer(32);
        sb.append(this.beginString);
        sb.append('\u0001');
        sb.append("9=");
        beginPrefix = sb.toString();
        beginPrefixLength = beginPrefix.length();
    }
    
    public void setTimeUnit(String tu){
        timeUnit = tu;
    }
    
    public int getMinLength(PooledMessage message){
        // 最小长度为"beginString"加"\x01"，再加"9=",再加一个字符的消息长度"Length"，再加最少一个字符的消息类型"MessageType"，再加最后“checksum”
        return beginPrefixLength+6+3+1+2;
    }
    
    public int getPacketLength(PooledMessage message) throws IOException{
        StringBuffer sb = new StringBuffer(32);
        ByteBuffer bb = message.getByteBuffer();
        int p = bb.position();
        bb.position(40); // 跳过40个字节的系统头
        // 匹配协议头
        if(!ByteUtils.readString(bb, beginPrefixLength).equals(beginPrefix)){
            throw new IOException("STEP head error(-1)");
        }
        int i = 0; // beginString后，最多接收 8位消息体长度字段
        for(;i<8;i++){
            char c = (char)bb.get();
            if(c=='\u0001'){break;}
            sb.append(c);
        }
        // 如果长度超过8位，网络传输有误
        if(i>=8){ 
            throw new IOException("STEP length error(-2)");
        }
        int length = Integer.parseInt(sb.toString());
        // 以字节为单位：消息头 + 消息长度 + Length的消息体 + "10=" + checksum(3位) + \x01(SOH)
        int ll = beginPrefixLength+i+1+length+7;
        if(ll<0 || ll>bb.capacity()){
            throw new IOException("STEP Protocol Length error:"+ll);
        }
        bb.position(p);
        return ll;
    }
    
    /**
     * 内部协议头长度
     */
    public int getHeaderLength(){
        return 40;
    }
    
    /**
     * 编码包
     */
    public void encode(PooledMessage message,String msg_type,int seq,HashMap tags,byte[] msg){
        StringBuffer sbBody = new StringBuffer(1024);
        StringBuffer sbHead = new StringBuffer(32);
        sbBody.append(35); // Message Type 消息类型
        sbBody.append('=');
        sbBody.append(msg_type);
        sbBody.append('\u0001');
        sbBody.append(49); // Sender ID 发送者ID
        sbBody.append('=');
        sbBody.append(senderId);
        sbBody.append('\u0001');
        sbBody.append(56); // Target ID 目的地ID
        sbBody.append('=');
        sbBody.append(target);
        sbBody.append('\u0001');
        sbBody.append(34); // Sequence Number 包序号
        sbBody.append('=');
        sbBody.append(seq);
        sbBody.append('\u0001');
        Date dt = new Date();
        sbBody.append(52); // Sending Time 发送时间
        sbBody.append('=');
        if(timeUnit!=null && timeUnit.equals("millisecond")){
            synchronized(millisFormat){
                sbBody.append(millisFormat.format(dt));
            }
        }else{
            synchronized(secondFormat){
                sbBody.append(secondFormat.format(dt));
            }
        }
        sbBody.append('\u0001');
        Iterator iter = tags.entrySet().iterator();
        while(iter.hasNext()){
            Map.Entry entry = (Map.Entry)iter.next();
            sbBody.append(entry.getKey());
            sbBody.append('=');
            sbBody.append((String)entry.getValue());
            sbBody.append('\u0001');
        }
        if(msg!=null){
            sbBody.append("95"); // 业务数据长度
            sbBody.append('=');
            sbBody.append(msg.length);
            sbBody.append('\u0001');
            sbBody.append("96"); // 业务数据
            sbBody.append('=');
        }
        sbHead.append(beginString); // Protocol 协议版本
        sbHead.append('\u0001');
        int blen = sbBody.toString().getBytes(Charset.forName(charset)).length;
        if(msg!=null){
            blen += (msg.length+1);
        }
        sbHead.append(9); // Body Length 消息体长度
        sbHead.append('=');
        sbHead.append(blen);
        sbHead.append('\u0001');
        sbBody.insert(0, sbHead);
        // 从系统头之后开始写入消息数据
        ByteBuffer bb = message.getByteBuffer();
        bb.position(getHeaderLength());
        bb.put(sbBody.toString().getBytes(Charset.forName(charset)));
        if(msg!=null){ // 写入业务数据
            bb.put(msg);
            bb.put((byte)1);
        }
        bb.flip(); // 包尺寸确定
        bb.position(getHeaderLength()); // 从头部开始计算
        String checksum = computeChecksum(bb);
        bb.position(bb.limit());
        bb.limit(bb.limit()+7);
        bb.put(checksum.getBytes(Charset.forName(charset)));
        bb.flip();
    }
    
    /**
     * 计算校验和
     */
    public String computeChecksum(ByteBuffer bb){
        StringBuffer sb = new StringBuffer(32);
        sb.append("10=");
        int tot = 0;
        // 调用此方法前要先调整好bb的控制位置
        for(int i=bb.position();i<bb.limit();i++){
            tot += bb.get();
        }
        int cs = tot % 256;
        if(cs<0){
            cs += 256;
        }
        if(cs<10){
            sb.append("00");
            sb.append(cs);
        }else if(cs<100){
            sb.append("0");
            sb.append(cs);
        }else{
            sb.append(cs);
        }
        sb.append('\u0001');
        return sb.toString();
    }
    
    /**
     * 解码包
     * @param message -- 包含解码后数据的消息包，从内部协议头后开始
     * @return 如果正确则返回HashMap，否则返回null
     */
    public HashMap decode(PooledMessage message){
        fields.clear();
        ByteBuffer bb = message.getByteBuffer();
        bb.position(getHeaderLength());
        int tot = 0;
        char c = 0;
        // 计算消息包校验和(跳过尾部7字节的“10=xxx\x01”)
        while(bb.position()<bb.limit()-7){
            tot += bb.get();
        }
        int cs = tot % 256;
        if(cs<0){
            cs += 256;
        }
        int tag = 0;
        int state = 0; // 处理状态：0-读tag,1-读value
        int i = getHeaderLength();
        tagBuffer.setLength(0);
        valueBuffer.setLength(0);
        bb.position(getHeaderLength());
        for(;i<bb.limit();i++){
            c = (char)bb.get();
            if(state==0){ // 情况1：读tag
                if(c=='='){ // 当前字节遇到=号，转入情况2
                    state = 1;
                    try{
                        tag = Integer.parseInt(tagBuffer.toString());
                    }catch(NumberFormatException e){
                        return null;
                    }
                    tagBuffer.setLength(0);
                    if(tag==96){ // 消息体数据
                        valueBuffer.setLength(0);
                        valueBuffer.append(i+1);
                        if(fields.containsKey(95)){
                            int l;
                            try{
                                l = Integer.parseInt((String)fields.get(95));
                            }catch(NumberFormatException e){
                                return null;
                            }
                            if(l<0 || l>bb.limit()-(i+1)){
                                return null; // 业务数据长度超出消息包
                            }
                            i += l;
                            bb.position(i+1); // 直接跳过二进制数据
                        }
                    }
                }else{
                    tagBuffer.append(c);
                }
            }else{ // 情况2：读value
                if(c=='\u0001'){ // 当前字节遇到SOH符号，转入情况1
                    fields.put(tag, valueBuffer.toString());
                    valueBuffer.setLength(0);
                    state = 0;
                }else{
                    valueBuffer.append(c);
                }
            }
        }
        // 校验和
        try{
            if(!fields.containsKey(10) || cs!=Integer.parseInt((String)fields.get(10))){
                return null; // 校验错误
            }
        }catch(NumberFormatException e){
            return null; // 校验错误
        }
        return fields;
    }
    
}
