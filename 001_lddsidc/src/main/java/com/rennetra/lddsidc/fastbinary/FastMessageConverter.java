package com.rennetra.lddsidc.fastbinary;

import com.rennetra.lddsidc.protocol.MessageHeader;
import com.rennetra.lddsidc.utils.GroupValueUtils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.openfast.Context;
import org.openfast.GroupValue;
import org.openfast.Message;
import org.openfast.SequenceValue;
import org.openfast.codec.FastDecoder;
import org.openfast.error.FastException;
import org.openfast.template.TemplateRegistry;
import org.openfast.template.loader.XMLMessageTemplateLoader;

public class FastMessageConverter
{
  private XMLMessageTemplateLoader templateLoader = null;
  private Context context = new Context();
  private TemplateRegistry templateRegistry = null;
  private List messages = new ArrayList();
  
  private String templatePath;
  private int msgType = 0;
  private int count = 0;
  
  private static final byte[] marker1 = "z1".getBytes();
  private static final byte[] marker2 = "z2".getBytes();

  private static final BigDecimal PRICE_SCALE = new BigDecimal(100000); // 5 decimal places
  private static final BigDecimal AMOUNT_SCALE = new BigDecimal(100); // 2 decimal places

  public FastMessageConverter(String templatePath)
  {
    this.templatePath = templatePath;
  }
  
  public void init()
  {
    try
    {
      if (this.templateLoader == null)
      {
        // Runs only once; later calls leave the loaded templates and registry untouched.
        this.templateLoader = new XMLMessageTemplateLoader(false);
        this.templateLoader.setLoadTemplateIdFromAuxId(true);
        
        try
        {
          // With no path, the registry stays empty and every decode will fail to find a template.
          if ((this.templatePath != null) && (!this.templatePath.isEmpty())) {
            this.templateLoader.load(new FileInputStream(this.templatePath));
          }
        }
        catch (FileNotFoundException ex)
        {
          throw ex;
        }
        if (this.templateRegistry == null) {
          this.templateRegistry = this.templateLoader.getTemplateRegistry();
        }
        this.context.setTemplateRegistry(this.templateRegistry);
      }
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }

  public List decodeMessages(byte[] data)
  {
    Message msg = null;
    try
    {
      // The same list is cleared and returned on each call, so a caller holding an earlier result
      // sees it overwritten.
      this.messages.clear();

      ByteArrayInputStream dataInputStream = new ByteArrayInputStream(data);
      // Resetting the context drops FAST dictionary state carried over from the previous buffer;
      // each call must receive a self-contained batch.
      this.context.reset();

      FastDecoder decoder = new FastDecoder(this.context, dataInputStream);

      msg = decoder.readMessage();
      // The template id is read once after the first message, so every later message in the same
      // batch is written as that type.
      this.msgType = this.context.getLastTemplateId();

      while (msg != null)
      {
        this.messages.add(msg);
        msg = decoder.readMessage();
      }
    }
    catch (FastException ex)
    {
      // Code 104 ends the loop when the stream runs out of data; any other decode error is
      // rethrown with its code.
      if (ex.getCode().getCode() != 104)
      {
        throw new FastException(ex.getMessage(), ex.getCode());
      }
    }
    return this.messages;
  }
  
  public int writeMessageHeader(ByteBuffer bb, String type, Map msgStep, AtomicLong BizIndex)
  {

    bb.put(type.getBytes()); //4 Bytes
    
    String Time = (String)msgStep.get(Integer.valueOf(52));
    String TimeStamp = "";
    // All non-digits are stripped first, so the split on commas yields one token; e.g.
    // "20240101-09:30:00.000" becomes 20240101093000000.
    String[] timelst = Time.replaceAll("[^0-9]", "").split(",");
    
    for (String str : timelst) 
 	  {
 		if (str.length() > 0)
 		      TimeStamp += str;
 	  }
    
    // Throws NumberFormatException if tag 52 holds no digits, and NullPointerException if the tag
    // is absent.
    bb.putLong(Long.valueOf(TimeStamp).longValue()); //8 Bytes
    bb.putLong(BizIndex.incrementAndGet()); //8 Bytes

    int lengthIndex = bb.position();
    
    bb.putInt(0); //4 Bytes
    return lengthIndex;
  }
  
  public int writeHeader(ByteBuffer bb, MessageHeader header, AtomicLong BizIndex)
  {
    // Exactly 4 bytes are copied, so a msgType whose decimal form is shorter than 4 characters
    // throws IndexOutOfBoundsException.
    bb.put(String.valueOf(header.getMsgType()).getBytes(),0,4); //4 Bytes

    // The header timestamp is the local wall clock at write time, as a 17-digit number that fits a
    // long.
    String TimeStamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    
    bb.putLong(Long.valueOf(TimeStamp).longValue());//8 Bytes
    bb.putLong(BizIndex.incrementAndGet()); //8 Bytes
    
    int lengthIndex = bb.position();
    
    bb.putInt(0); // 4 bytes Bodylen 消息体长度
    bb.putInt(header.getCategoryId()); // 4 bytes
    bb.putInt(header.getChannelId());
    // Reserved slot 12 bytes after the length index; finishMessage patches it with this.count.
    bb.putInt( 0); // message count, filled in by finishMessage
    
    return lengthIndex;
  }

  public void finishMessage(ByteBuffer bb, int lengthIdx)
  {
    int position = bb.position();
    // The message count is written 12 bytes past the body-length slot, skipping category and
    // channel ids; this offset only matches the layout built by writeHeader.
    bb.position(lengthIdx + 12);
    bb.putInt(this.count);
    bb.position(position);
    
    // The outer frame is always taken to start at position 0, so the buffer must be empty or
    // freshly cleared when writeHeader is called.
    finalizeFrame(bb, lengthIdx, 0);
  }
  
  public void finalizeFrame(ByteBuffer bb, int lengthIndex, int startPosition)
  {
    // 24 is the 4-byte type, 8-byte timestamp, 8-byte index and 4-byte length that lead every
    // frame; e.g. a frame from position 0 to 100 records 76.
    int len = bb.position() - startPosition - 24; // length of everything after the first 24 header bytes
    
    int position = bb.position();

    bb.position(lengthIndex);
 
    bb.putInt(len);

    // The checksum covers every byte from startPosition up to the current position, so the length
    // must be written first or the checksum would cover a zero placeholder.
    bb.position(startPosition);
    int checkSumValue = MessageCategory.generateCheckSum(bb, startPosition, position - startPosition);
    bb.position(position);
    // The checksum is appended after the body and is not counted in the length written above.
    bb.putInt(checkSumValue);
  }

  public void writeMdStreamMessage(GroupValue fields, ByteBuffer bb, Map msgStep, AtomicLong BizIndex)
  {
    int startPosition = bb.position();
    int lengthIndex = writeMessageHeader(bb, "M102", msgStep, BizIndex);        

    bb.put((byte)GroupValueUtils.getStepValue(msgStep, Integer.valueOf(167)));
    bb.put((byte)GroupValueUtils.getStepValue(msgStep, Integer.valueOf(339)));

    
    bb.putInt(GroupValueUtils.getStepValue(msgStep, Integer.valueOf(75)));
    bb.putInt(GroupValueUtils.getStepValue(msgStep, Integer.valueOf(779)));

    
    String mdStreamId = new String(GroupValueUtils.getBytesOrEmpty(fields, "MDStreamID"));

    // M0301 is mapped to the MD301 constant so that writeMdFullGroup recognizes it and appends the
    // extra entries.
    if ("M0301".equalsIgnoreCase(mdStreamId.trim())) {
      mdStreamId = MessageCategory.MD301;
    }
    
    GroupValueUtils.putPadded(bb, mdStreamId.getBytes(), 5);

    GroupValueUtils.putFieldPadded(bb, fields, "SecurityID", 8);

    GroupValueUtils.putFieldPadded(bb, fields, "Symbol", 8);
    
    bb.putLong(GroupValueUtils.getScaledLong(fields, "PrevClosePx", PRICE_SCALE));
    bb.putLong(GroupValueUtils.getLong(fields, "TradeVolume"));

    bb.putLong(GroupValueUtils.getLong(fields, "NumTrades"));
    bb.putLong(GroupValueUtils.getScaledLong(fields, "TotalValueTraded", AMOUNT_SCALE));

    GroupValueUtils.putFieldPadded(bb, fields, "TradingPhaseCode", 8);
    
    this.writeMdFullGroup(bb, fields, mdStreamId);
    
    finalizeFrame(bb, lengthIndex, startPosition);
  }
  
  private void writeMdFullGroup(ByteBuffer bb, GroupValue fields, String mdStreamID)
  {
    SequenceValue mdFullGroup = fields.getSequence("MDFullGrp");

    if (mdFullGroup == null)
    {
      // An absent or empty group still writes a zero count so the frame layout stays fixed.
      bb.putShort((short)0);
      return;
    }
    
    int grpSize = mdFullGroup.getLength();
    if (grpSize == 0)
    {
      bb.putShort((short)0);
      return;
    }

    GroupValue[] mdEntries = mdFullGroup.getValues();
    if (mdStreamID.equalsIgnoreCase(MessageCategory.MD301))
    {
      // The count includes the two marker entries written after the real entries, so readers
      // expect grpSize + 2 items.
      bb.putShort((short)(grpSize + 2));
      writeMdEntries(bb, mdEntries, mdStreamID);

      // Each marker entry mirrors an ordinary entry: 2-byte type, 8-byte price, 8-byte size,
      // 1-byte position.
      GroupValueUtils.putPadded(bb, marker1, 2);
      bb.putLong(GroupValueUtils.getScaledLong(fields, "PrevSetPx", PRICE_SCALE));
      bb.putLong(0L);
      bb.put((byte)0);

      bb.put(marker2);
      bb.putLong(0L);

      bb.putLong(GroupValueUtils.getLong(fields, "TotalLongPosition"));
      bb.put((byte)0);
    }
    else
    {
      bb.putShort((short)grpSize); 
      writeMdEntries(bb, mdEntries, mdStreamID);
    }
  }
  
  private void writeMdEntries(ByteBuffer bb, GroupValue[] mdEntries, String mdStreamID)
  {
    for (GroupValue mdEntry : mdEntries)
    {
      GroupValueUtils.putFieldPadded(bb, mdEntry, "MDEntryType", 2);
      bb.putLong(GroupValueUtils.getScaledLong(mdEntry, "MDEntryPx", PRICE_SCALE));
      // MD001 entries carry only type and price; other streams add size and position, so the entry
      // width depends on the stream id.
      if (!mdStreamID.equalsIgnoreCase(MessageCategory.MD001))
      {
        bb.putLong(GroupValueUtils.getLong(mdEntry, "MDEntrySize"));
        bb.put(GroupValueUtils.getByte(mdEntry, "MDEntryPositionNo"));
      }
    }
  }

  public ByteBuffer writeM101(ByteBuffer bb, HashMap map, AtomicLong BizIndex)
  {
    int startPosition = bb.position();
    int lengthIndex = writeMessageHeader(bb, "M101", map, BizIndex);

    bb.put((byte)Integer.valueOf((String)map.get(Integer.valueOf(167))).intValue());
    bb.put((byte)Integer.valueOf((String)map.get(Integer.valueOf(339))).intValue());

    bb.put(GroupValueUtils.getBytesFromMap(map, 336, 8));
    
    bb.putInt(GroupValueUtils.getIntFromMap(map, 393));

    finalizeFrame(bb, lengthIndex, startPosition);

    return bb;
  }
  
  public void writeMessages(ByteBuffer bb, List messages, MessageHeader header, AtomicLong BizIndex)
  {
    try
    {
      // Reset before writing so finishMessage records only the messages of this batch.
      count=0; 
      int lengthIndex = writeHeader(bb, header, BizIndex);
      
      for (GroupValue data : (List<GroupValue>)messages )
      {
        switch (this.msgType)
        {
        case 3201: 
        
          writeTrade(bb, data);
          break;
        case 5801:
          
          writeOrder(bb, data);
          break;
        case 3209:
          
          writeExecution(bb, data);
          break;
        case 3202:
          
          writeMarketSnapshot(bb, data);
          break;
        case 3108:
          
          writeBriefSnapshot(bb, data);
          break;
        case 3113:
          writeIndex(bb, data);
          break;
        case 3115:
          writeTradingSession(bb, data);
          break;

        default:
          String strErr = "invalid msgType for Level-2, which is " + this.msgType;
          
          throw new Exception(strErr);
        }
      
        // Counted after a successful write; a message that throws aborts the whole batch, with the
        // header already partly written into the buffer.
        this.count+=1;
      }
      
      this.finishMessage(bb, lengthIndex); 
      
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }     
  }

  public void writeMarketSnapshot(ByteBuffer bb, GroupValue data)
  {
    try
    {
      
      // Status 2 aborts the whole batch through the thrown exception, not just this record.
      if (data.getInt("ImageStatus") == 2) {
        throw new ParseException("ImageStatus is update, ignore", this.count);
      }

      bb.put(GroupValueUtils.getFixedLengthBytes(data, "SecurityID", 8)); //char[8]
      bb.putInt(GroupValueUtils.getInt(data, "DataTimeStamp")); //uint32
      bb.put(GroupValueUtils.getFixedLengthBytes(data, "InstrumentStatus", 8)); //char[8]
      bb.putLong(GroupValueUtils.getInt(data, "PreClosePx")); //int64
      bb.putLong(GroupValueUtils.getInt(data, "OpenPx")); //int64
      bb.putLong(GroupValueUtils.getInt(data, "HighPx")); //int64
      bb.putLong(GroupValueUtils.getInt(data, "LowPx")); //int64
      bb.putLong(GroupValueUtils.getInt(data, "LastPx")); //int64
      bb.putLong(GroupValueUtils.getInt(data, "ClosePx")); //int64
      bb.putLong(GroupValueUtils.getLong(data, "TotalVolumeTrade")); //int64
      bb.putLong(GroupValueUtils.getLong(data, "TotalValueTrade")); //int64
      bb.putLong(GroupValueUtils.getInt(data, "NumTrades")); //int64
             
      SequenceValue BidLevels = data.getSequence("BidLevels");

      GroupValue[] BidLevelArry = null;
      if (BidLevels != null) {
        BidLevelArry = BidLevels.getValues();
        int lenBidLevelArry = BidLevelArry.length;
        // The count byte is the real level count, but exactly 10 slots of 20 bytes are always
        // written; more than 10 levels throws past the loop.
        bb.put((byte)lenBidLevelArry);
      
        for (int i=0; i<10; i++){
          if (i < lenBidLevelArry) {
            bb.putLong(GroupValueUtils.getInt(BidLevelArry[i], "Price")); //int64
            bb.putLong(GroupValueUtils.getLong(BidLevelArry[i], "OrderQty")); //int64
            bb.putInt(GroupValueUtils.getInt(BidLevelArry[i], "NumOrders")); //uint32
          } else {
            bb.putLong(0L); //int64
            bb.putLong(0L); //int64
            bb.putInt(0); //uint32    
          }
        }
      }
      else{
        // 1 count byte plus 10 slots of 8+8+4 bytes, all zero, keeping the record length constant.
        bb.put(new byte[1 + 20 * 10]); //10 Occurs are all nulls
      }
      
      
      SequenceValue OfferLevels = data.getSequence("OfferLevels");
      GroupValue[] OfferLevelArry = null;
      
      if (OfferLevels != null){
        OfferLevelArry = OfferLevels.getValues();

        int lenOfferLevelArry = OfferLevelArry.length;
        bb.put((byte)lenOfferLevelArry);
      
        for (int i=0; i<10; i++){
          if (i < lenOfferLevelArry) {
            bb.putLong(GroupValueUtils.getInt(OfferLevelArry[i], "Price")); //int64
            bb.putLong(GroupValueUtils.getLong(OfferLevelArry[i], "OrderQty")); //int64
            bb.putInt(GroupValueUtils.getInt(OfferLevelArry[i], "NumOrders")); //uint32
          } else {
            bb.putLong(0L); //int64
            bb.putLong(0L); //int64
            bb.putInt(0); //uint32    
          }
        }
      }
      else{
        bb.put(new byte[1 + 20 * 10]); //10 Occurs are all nulls
      }
          
      

      if ((BidLevelArry != null) && (BidLevelArry.length > 0)){
        SequenceValue firstBidOrders = BidLevelArry[0].getSequence("NoOrders");
      
        GroupValue[] firstBidOrdersArry = null;
      
        if (firstBidOrders != null){
          firstBidOrdersArry = firstBidOrders.getValues();
          int lenfirstBidOrdersArry = firstBidOrdersArry.length;
          bb.put((byte)lenfirstBidOrdersArry);      
        
          // Only the first price level's order queue is emitted, padded to 50 slots of 4 bytes
          // each.
          for (int i=0; i<50; i++){
            if (i < lenfirstBidOrdersArry) {
              // Quantities are divided by 1000 with truncation; e.g. 2500 becomes 2.
              bb.putInt((int) (GroupValueUtils.getLong(firstBidOrdersArry[i], "OrderQty") / 1000L)); //uint32
            } else {
              bb.putInt(0); //uint32    
            }
          }
        }
        else{
          // 1 count byte plus 50 slots of 4 bytes, all zero.
          bb.put(new byte[1 + 4 * 50]); //50 Occurs are all nulls    
        }      
      }
      else{
        bb.put(new byte[1 + 4 * 50]); //50 Occurs are all nulls
      }


        
      
      if ((OfferLevelArry != null) && (OfferLevelArry.length > 0)){   
        SequenceValue firstOfferOrders = OfferLevelArry[0].getSequence("NoOrders");
        GroupValue[] firstOfferOrdersArry = null;
      
        if (firstOfferOrders != null){
          firstOfferOrdersArry = firstOfferOrders.getValues();
          int lenfirstOfferOrdersArry = firstOfferOrdersArry.length;
          bb.put((byte)lenfirstOfferOrdersArry);
        
          for (int i=0; i<50; i++){
            if (i < lenfirstOfferOrdersArry) {
              bb.putInt((int)(GroupValueUtils.getLong(firstOfferOrdersArry[i], "OrderQty") / 1000L)); //uint32
            } else {
              bb.putInt(0); //uint32    
            }
          }
        }
        else{
          bb.put(new byte[1 + 4 * 50]); //50 Occurs are all nulls       
        }      
      }
      else{
        bb.put(new byte[1 + 4 * 50]); //50 Occurs are all nulls
      }        

       
  
      bb.putLong(GroupValueUtils.getLong(data, "TotalBidQty")); //uint64
      bb.putLong(GroupValueUtils.getLong(data, "WeightedAvgBidPx")); //int64
      bb.putInt(GroupValueUtils.getInt(data, "WithdrawBuyNumber")); //uint32
      bb.putLong(GroupValueUtils.getLong(data, "WithdrawBuyAmount")); //uint64
      bb.putLong(GroupValueUtils.getLong(data, "WithdrawBuyMoney")); //int64
      bb.putInt(GroupValueUtils.getInt(data, "TotalBidNumber")); //uint32
      bb.putInt(GroupValueUtils.getInt(data, "NumBidOrders")); //uint32
      bb.putInt(GroupValueUtils.getInt(data, "BidTradeMaxDuration")); //uint32
      bb.putLong(GroupValueUtils.getLong(data, "TotalOfferQty")); //uint64
      bb.putLong(GroupValueUtils.getLong(data, "WeightedAvgOfferPx")); //int64
      bb.putInt(GroupValueUtils.getInt(data, "WithdrawSellNumber")); //uint32
      bb.putLong(GroupValueUtils.getLong(data, "WithdrawSellAmount")); //uint64
      bb.putLong(GroupValueUtils.getLong(data, "WithdrawSellMoney")); //int64
      bb.putInt(GroupValueUtils.getInt(data, "TotalOfferNumber")); //uint32
      bb.putInt(GroupValueUtils.getInt(data, "NumOfferOrders")); //uint32
      bb.putInt(GroupValueUtils.getInt(data, "OfferTradeMaxDuration")); //uint32
      bb.putInt(GroupValueUtils.getInt(data, "IOPV")); //uint32
      bb.putInt(GroupValueUtils.getInt(data, "EtfBuyNumber")); //uint32
      bb.putLong(GroupValueUtils.getLong(data, "EtfBuyAmount")); //uint64
      bb.putLong(GroupValueUtils.getLong(data, "EtfBuyMoney")); //int64
      bb.putInt(GroupValueUtils.getInt(data, "EtfSellNumber")); //uint32
      bb.putLong(GroupValueUtils.getLong(data, "EtfSellAmount")); //uint64
      bb.putLong(GroupValueUtils.getLong(data, "EtfSellMoney")); //int64
      bb.putInt(GroupValueUtils.getInt(data, "YieldToMaturity")); //uint32
      bb.putLong(GroupValueUtils.getLong(data, "WarLowerPx")); //int64
    
    } 
    catch (Throwable localThrowable2)
    {
      throw sneakyThrow(localThrowable2);
         
    } 
    
    
    
  }

  public void writeBriefSnapshot(ByteBuffer bb, GroupValue data)
  {
    try
    {
      
      if (data.getInt("ImageStatus") == 2) {
        throw new Exception("ImageStatus is update, ignore");
      }
      
      bb.put(GroupValueUtils.getFixedLengthBytes(data, "SecurityID", 8)); //char[8]
      bb.putInt(GroupValueUtils.getInt(data, "DataTimeStamp")); //uint32
      bb.put(GroupValueUtils.getFixedLengthBytes(data, "InstrumentStatus", 8)); //char[8]
      bb.putLong(GroupValueUtils.getInt(data, "ClosePx")); //int64
      bb.putLong(GroupValueUtils.getLong(data, "TotalVolumeTrade")); //int64
      bb.putLong(GroupValueUtils.getLong(data, "TotalValueTrade")); //int64
      bb.putLong(GroupValueUtils.getInt(data, "NumTrades")); //int64
             
      SequenceValue BidLevels = data.getSequence("BidLevels");

      GroupValue[] BidLevelArry = null;
      if (BidLevels != null) {
        BidLevelArry = BidLevels.getValues();
        int lenBidLevelArry = BidLevelArry.length;
        bb.put((byte)lenBidLevelArry);
      
        // Only a single level is written out; any other count leaves 12 zero bytes, though the
        // count byte still shows the real count.
        if (lenBidLevelArry == 1) {
          bb.putLong(GroupValueUtils.getLong(BidLevelArry[0], "OrderQty")); //int64
          bb.putInt(GroupValueUtils.getInt(BidLevelArry[0], "NumOrders")); //uint32
        }
        else{
          bb.put(new byte[12]); //1 Occurs are all nulls    
        }
      }
      else{
        // 1 count byte plus 8-byte quantity plus 4-byte order count, all zero.
        bb.put(new byte[13]); //1 Occur is null
      }
      
      
      SequenceValue OfferLevels = data.getSequence("OfferLevels");
      GroupValue[] OfferLevelArry = null;
      
      if (OfferLevels != null){
        OfferLevelArry = OfferLevels.getValues();

        int lenOfferLevelArry = OfferLevelArry.length;
        bb.put((byte)lenOfferLevelArry);
      
        if (lenOfferLevelArry == 1) {
          bb.putLong(GroupValueUtils.getLong(OfferLevelArry[0], "OrderQty")); //int64
          bb.putInt(GroupValueUtils.getInt(OfferLevelArry[0], "NumOrders")); //uint32
        }
        else{
          bb.put(new byte[12]); //1 Occur are all nulls    
        }
      }
      else{
        bb.put(new byte[13]); //1 Occur is null
      }

      
      if ((BidLevelArry != null) && (BidLevelArry.length > 0)){
        SequenceValue firstBidOrders = BidLevelArry[0].getSequence("NoOrders");
      
        GroupValue[] firstBidOrdersArry = null;
      
        if (firstBidOrders != null){
          firstBidOrdersArry = firstBidOrders.getValues();
          int lenfirstBidOrdersArry = firstBidOrdersArry.length;
          bb.put((byte)lenfirstBidOrdersArry);      
        
          for (int i=0; i<50; i++){
            if (i < lenfirstBidOrdersArry) {
              bb.putInt((int) (GroupValueUtils.getLong(firstBidOrdersArry[i], "OrderQty") / 1000L)); //uint32
            } else {
              bb.putInt(0); //uint32    
            }
          }
        }
        else{
          bb.put(new byte[1 + 4 * 50]); //50 Occurs are all nulls    
        }      
      }
      else{
        bb.put(new byte[1 + 4 * 50]); //50 Occurs are all nulls
      }


        
      
      if ((OfferLevelArry != null) && (OfferLevelArry.length > 0)){   
        SequenceValue firstOfferOrders = OfferLevelArry[0].getSequence("NoOrders");
        GroupValue[] firstOfferOrdersArry = null;
      
        if (firstOfferOrders != null){
          firstOfferOrdersArry = firstOfferOrders.getValues();
          int lenfirstOfferOrdersArry = firstOfferOrdersArry.length;
          bb.put((byte)lenfirstOfferOrdersArry);
        
          for (int i=0; i<50; i++){
            if (i < lenfirstOfferOrdersArry) {
              bb.putInt((int)(GroupValueUtils.getLong(firstOfferOrdersArry[i], "OrderQty") / 1000L)); //uint32
            } else {
              bb.putInt(0); //uint32    
            }
          }
        }
        else{
          bb.put(new byte[1 + 4 * 50]); //50 Occurs are all nulls       
        }      
      }
      else{
        bb.put(new byte[1 + 4 * 50]); //50 Occurs are all nulls
      }        

       
  
      bb.putLong(GroupValueUtils.getLong(data, "TotalBidQty")); //uint64
      bb.putInt(GroupValueUtils.getInt(data, "WithdrawBuyNumber")); //uint32
      bb.putLong(GroupValueUtils.getLong(data, "WithdrawBuyAmount")); //uint64
      bb.putLong(GroupValueUtils.getLong(data, "TotalOfferQty")); //uint64
      bb.putInt(GroupValueUtils.getInt(data, "WithdrawSellNumber")); //uint32
      bb.putLong(GroupValueUtils.getLong(data, "WithdrawSellAmount")); //uint64
      
    } 
    catch (Throwable localThrowable2)
    {
      throw sneakyThrow(localThrowable2);
         
    } 
    
    
    
  }

  public void writeIndex(ByteBuffer bb, GroupValue data)
  {    
    bb.put(GroupValueUtils.getFixedLengthBytes(data, "SecurityID", 8)); //char[8]
    bb.putInt(GroupValueUtils.getInt(data, "DataTimestamp")); //uint32
    bb.putInt(GroupValueUtils.getInt(data, "TradeTime")); //uint32
    bb.putLong(GroupValueUtils.getLong(data, "PreCloseIndex")); //int64
    bb.putLong(GroupValueUtils.getLong(data, "OpenIndex")); //int64
    bb.putLong(GroupValueUtils.getLong(data, "HighIndex")); //int64
    bb.putLong(GroupValueUtils.getLong(data, "LowIndex")); //int64
    bb.putLong(GroupValueUtils.getLong(data, "LastIndex")); //int64
    bb.putLong(GroupValueUtils.getLong(data, "CloseIndex")); //int64
    bb.putLong(GroupValueUtils.getLong(data, "Turnover")); //int64
    bb.putLong(GroupValueUtils.getLong(data, "TotalVolumeTraded")); //uint64
  }

  public void writeTradingSession(ByteBuffer bb, GroupValue data)
  {
    bb.putInt(GroupValueUtils.getInt(data, "OrigTime")); //uint32
    bb.putInt(GroupValueUtils.getInt(data, "OrigDate")); //uint32
    bb.putInt(GroupValueUtils.getInt(data, "TotNoRelatedSym")); //uint32
    bb.put(GroupValueUtils.getFixedLengthBytes(data, "TradingSessionID", 8)); //char[8]
  }
  
  public void writeTrade(ByteBuffer bb, GroupValue data) {
    bb.put(GroupValueUtils.getFixedLengthBytes(data, "SecurityID", 8)); // char[8]
    bb.putInt(GroupValueUtils.getInt(data, "TradeTime")); // uint32
    bb.putInt(GroupValueUtils.getInt(data, "TradeChannel")); // uint32
    bb.putInt(GroupValueUtils.getInt(data, "TradeIndex")); // uint32
    bb.putLong(GroupValueUtils.getLong(data, "BizIndex")); // int64
    bb.putLong(GroupValueUtils.getLong(data, "TradePrice")); // int64
    bb.putLong(GroupValueUtils.getLong(data, "TradeQty")); // int64
    bb.putLong(GroupValueUtils.getLong(data, "TradeMoney")); // int64
    bb.putLong(GroupValueUtils.getLong(data, "TradeBuyNo")); // int64
    bb.putLong(GroupValueUtils.getLong(data, "TradeSellNo")); // int64
    bb.put(GroupValueUtils.getFixedLengthBytes(data, "TradeBSFlag", 1)); // char[1]
  }
  
  public void writeExecution(ByteBuffer bb, GroupValue data) {
    // Executions share the trade record layout byte for byte.
    writeTrade(bb, data);
  }

  public void writeOrder(ByteBuffer bb, GroupValue data) {
    bb.put(GroupValueUtils.getFixedLengthBytes(data, "SecurityID", 8)); // char[8]
    bb.putInt(GroupValueUtils.getInt(data, "OrderTime")); // uint32
    bb.putInt(GroupValueUtils.getInt(data, "OrderChannel")); // uint32
    bb.putInt(GroupValueUtils.getInt(data, "OrderIndex")); // uint32
    bb.putLong(GroupValueUtils.getLong(data, "BizIndex")); // int64
    bb.putLong(GroupValueUtils.getInt(data, "OrderPrice")); // int64
    bb.putLong(GroupValueUtils.getLong(data, "Balance")); // int64
    bb.putLong(GroupValueUtils.getLong(data, "OrderNO")); // int64
    bb.put(GroupValueUtils.getFixedLengthBytes(data, "OrderType", 1)); // char[1]
    // The field is padded or cut to 5 bytes, unlike the 1-byte TradeBSFlag in writeTrade.
    bb.put(GroupValueUtils.getFixedLengthBytes(data, "OrderBSFlag", 5)); // char[5]
  }

  // rethrows any throwable, checked or not, without wrapping it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }

}
