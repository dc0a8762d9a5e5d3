/*
 * Decodes FAST-encoded market data with OpenFAST and re-encodes it into fixed-layout binary frames
 * in a caller's ByteBuffer. load must run before parseFast, which decodes every message in a byte
 * array into a reused list and records the template id seen after the first message; encodeFast
 * then uses that id to pick the writer for each record. Every frame begins with a header whose
 * body-length slot is reserved, later filled by finalizeFrame, which also appends a checksum.
 * Decoder context, message list, template id and record count live on the instance, so calls on
 * one instance must not overlap.
 */
package com.rennetra.lddsidc.ezei.fix;

import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.utils.GroupValues;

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

public class MessageConverter
{
  /**
   * Loader and registry are built once by load; the context carries the registry into every
   * decoder parseFast creates.
   */
  private XMLMessageTemplateLoader templateLoader = null;
  private Context context = new Context();
  private TemplateRegistry templateRegistry = null;
  /**
   * Reused on every parseFast call and returned directly, so the next call clears a list a caller
   * may still hold.
   */
  private List messages = new ArrayList();
  
  private String templatePath;
  /**
   * Template id read in the last parseFast call; selects the writer in encodeFast.
   */
  private int msgType = 0;
  /**
   * Records written by the current encodeFast call; finishMessage copies it into the frame header.
   */
  private int count = 0;
  
  /**
   * Two-byte tags written at the start of the two extra entries appended for the MD_CODE_301
   * stream.
   */
  private static final byte[] marker1 = "z1".getBytes();
  private static final byte[] marker2 = "z2".getBytes();

  private static final BigDecimal PRICE_SCALE = new BigDecimal(100000); // 5 decimal places
  private static final BigDecimal AMOUNT_SCALE = new BigDecimal(100); // 2 decimal places

  public MessageConverter(String templatePath)
  {
    this.templatePath = templatePath;
  }
  
  public void load()
  {
    try
    {
      // Only the first call reads the template file; later calls change nothing.
      if (this.templateLoader == null)
      {
        this.templateLoader = new XMLMessageTemplateLoader(false);
        this.templateLoader.setLoadTemplateIdFromAuxId(true);
        
        try
        {
          // With no template path no templates are loaded into the registry.
          if ((this.templatePath != null) && (!this.templatePath.isEmpty())) {
            try (FileInputStream templateStream = new FileInputStream(this.templatePath)) {
              this.templateLoader.load(templateStream);
            }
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
      // Checked exceptions such as a missing template file leave unwrapped through sneakyThrow.
      throw sneakyThrow(localThrowable);
    }
  }

  public List parseFast(byte[] data)
  {
    Message msg = null;
    try
    {
      this.messages.clear();

      ByteArrayInputStream dataInputStream = new ByteArrayInputStream(data);
      // The context is reset for each buffer so no decoding state carries over from the previous
      // one.
      this.context.reset();

      FastDecoder decoder = new FastDecoder(this.context, dataInputStream);

      msg = decoder.readMessage();
      // Read just after the first message, so it reflects the first message's template even if
      // later ones use others.
      this.msgType = this.context.getLastTemplateId();

      while (msg != null)
      {
        this.messages.add(msg);
        msg = decoder.readMessage();
      }
    }
    catch (FastException ex)
    {
      // Code 104 ends decoding quietly with the messages read so far; any other FAST error is
      // rethrown as a new exception with the same message and code.
      if (ex.getCode().getCode() != 104)
      {
        throw new FastException(ex.getMessage(), ex.getCode());
      }
    }
    return this.messages;
  }
  
  /**
   * Writes the 24-byte prefix: a 4-byte type, the timestamp from field 52, the next BizIndex
   * value, and a 4-byte slot for the body length whose position is returned.
   */
  public int writeMessageHeader(ByteBuffer bb, String type, Map msgStep, AtomicLong BizIndex)
  {

    bb.put(type.getBytes()); //4 Bytes
    
    String Time = (String)msgStep.get(Integer.valueOf(52));
    String TimeStamp = "";
    // Removing every non-digit also removes commas, so split yields one digit string; for example
    // "12:34:56.789" becomes 123456789.
    String[] timelst = Time.replaceAll("[^0-9]", "").split(",");
    
    for (String str : timelst) 
 	  {
 		if (str.length() > 0)
 		      TimeStamp += str;
 	  }
    
    // msgStep must hold field 52 as a string with at least one digit, or the null or empty value
    // fails here.
    bb.putLong(Long.valueOf(TimeStamp).longValue()); //8 Bytes
    bb.putLong(BizIndex.incrementAndGet()); //8 Bytes

    int lengthIndex = bb.position();
    
    bb.putInt(0); //4 Bytes
    return lengthIndex;
  }
  
  /**
   * Writes the batch header: the first 4 bytes of the message type's decimal text (so it needs at
   * least four digits), the current local time as a yyyyMMddHHmmssSSS number, the next BizIndex,
   * the reserved body length, category, source id and a zero count; returns the length slot
   * position.
   */
  public int writeHeader(ByteBuffer bb, FrameHeader header, AtomicLong BizIndex)
  {
    bb.put(String.valueOf(header.getMsgType()).getBytes(),0,4); //4 Bytes

    String TimeStamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    
    bb.putLong(Long.valueOf(TimeStamp).longValue());//8 Bytes
    bb.putLong(BizIndex.incrementAndGet()); //8 Bytes
    
    int lengthIndex = bb.position();
    
    bb.putInt(0); // 4 bytes Bodylen 消息体长度
    bb.putInt(header.getCategory()); // 4 bytes
    bb.putInt(header.getSourceId());
    bb.putInt( 0); // message count, filled in by finishMessage
    
    return lengthIndex;
  }

  /**
   * Patches the record count into the header, restores the position to the end of the last record,
   * then lets finalizeFrame fill the length and append the checksum.
   */
  public void finishMessage(ByteBuffer bb, int lengthIdx, int startPosition)
  {
    int position = bb.position();
    // The message count is written 12 bytes past the body-length slot, skipping category and
    // source ids; this offset only matches the layout built by writeHeader.
    bb.position(lengthIdx + 12);
    bb.putInt(this.count);
    bb.position(position);
    
    finalizeFrame(bb, lengthIdx, startPosition);
  }
  
  /**
   * The length excludes the appended checksum. For a frame starting at 0 and ending at 124, len is
   * 100, the checksum covers 124 bytes and the frame ends at 128.
   */
  public void finalizeFrame(ByteBuffer bb, int lengthIndex, int startPosition)
  {
    int len = bb.position() - startPosition - 24; // length of everything after the first 24 header bytes
    
    int position = bb.position();

    bb.position(lengthIndex);
 
    bb.putInt(len);

    bb.position(startPosition);
    int checkSumValue = FixUtil.checksumBuffer(bb, startPosition, position - startPosition);
    // The position is put back to the frame end so the checksum follows the body instead of
    // overwriting it.
    bb.position(position);
    bb.putInt(checkSumValue);
  }

  /**
   * Encodes one market data group as an M102 frame: header from msgStep, two single-byte and two
   * int step values, stream id, ids, scaled prices and amounts, phase code, then the entry group,
   * and finally length and checksum.
   */
  public void encodeGroup(GroupValue fields, ByteBuffer bb, Map msgStep, AtomicLong BizIndex)
  {
    int startPosition = bb.position();
    int lengthIndex = writeMessageHeader(bb, "M102", msgStep, BizIndex);        

    // The casts keep only the low 8 bits of steps 167 and 339.
    bb.put((byte)GroupValues.getStepInt(msgStep, Integer.valueOf(167)));
    bb.put((byte)GroupValues.getStepInt(msgStep, Integer.valueOf(339)));

    
    bb.putInt(GroupValues.getStepInt(msgStep, Integer.valueOf(75)));
    bb.putInt(GroupValues.getStepInt(msgStep, Integer.valueOf(779)));

    
    String mdStreamId = new String(GroupValues.getBytesOrEmpty(fields, "MDStreamID"));

    // An M0301 stream id, ignoring case and surrounding spaces, is replaced by
    // FixUtil.MD_CODE_301, which then selects the extended layout in writeMdFullGroup.
    if ("M0301".equalsIgnoreCase(mdStreamId.trim())) {
      mdStreamId = FixUtil.MD_CODE_301;
    }
    
    GroupValues.putPadded(bb, mdStreamId.getBytes(), 5);

    GroupValues.putField(bb, fields, "SecurityID", 8);

    GroupValues.putField(bb, fields, "Symbol", 8);
    
    bb.putLong(GroupValues.getScaledLong(fields, "PrevClosePx", PRICE_SCALE));
    bb.putLong(GroupValues.getLongOrZero(fields, "TradeVolume"));

    bb.putLong(GroupValues.getLongOrZero(fields, "NumTrades"));
    bb.putLong(GroupValues.getScaledLong(fields, "TotalValueTraded", AMOUNT_SCALE));

    GroupValues.putField(bb, fields, "TradingPhaseCode", 8);
    
    this.writeMdFullGroup(bb, fields, mdStreamId);
    
    finalizeFrame(bb, lengthIndex, startPosition);
  }
  
  /**
   * An absent or empty group writes only a zero count. For the MD_CODE_301 stream the count is the
   * entry count plus 2, covering two extra entries appended after the real ones; for example 3
   * entries are announced as 5.
   */
  private void writeMdFullGroup(ByteBuffer bb, GroupValue fields, String mdStreamID)
  {
    SequenceValue mdFullGroup = fields.getSequence("MDFullGrp");

    if (mdFullGroup == null)
    {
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
    if (mdStreamID.equalsIgnoreCase(FixUtil.MD_CODE_301))
    {
      bb.putShort((short)(grpSize + 2));
      writeMdEntries(bb, mdEntries, mdStreamID);

      // First extra entry: marker1 as two bytes, the scaled PrevSetPx, a zero long and a zero
      // byte, the same shape as a full entry.
      GroupValues.putPadded(bb, marker1, 2);
      bb.putLong(GroupValues.getScaledLong(fields, "PrevSetPx", PRICE_SCALE));
      bb.putLong(0L);
      bb.put((byte)0);

      // Second extra entry: marker2, a zero long, TotalLongPosition and a zero byte.
      bb.put(marker2);
      bb.putLong(0L);

      bb.putLong(GroupValues.getLongOrZero(fields, "TotalLongPosition"));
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
      GroupValues.putField(bb, mdEntry, "MDEntryType", 2);
      bb.putLong(GroupValues.getScaledLong(mdEntry, "MDEntryPx", PRICE_SCALE));
      // MD_CODE_ONE streams carry only type and price per entry; all other streams also get size
      // and position number.
      if (!mdStreamID.equalsIgnoreCase(FixUtil.MD_CODE_ONE))
      {
        bb.putLong(GroupValues.getLongOrZero(mdEntry, "MDEntrySize"));
        bb.put(GroupValues.getByteOrZero(mdEntry, "MDEntryPositionNo"));
      }
    }
  }

  /**
   * Encodes an M101 frame from a tag-keyed map: tags 167 and 339 parsed from strings into single
   * bytes, tag 336 as 8 bytes and tag 393 as an int. Missing or non-numeric 167 or 339 fails the
   * parse. Returns the same buffer.
   */
  public ByteBuffer encodeMessage(ByteBuffer bb, HashMap map, AtomicLong BizIndex)
  {
    int startPosition = bb.position();
    int lengthIndex = writeMessageHeader(bb, "M101", map, BizIndex);

    bb.put((byte)Integer.valueOf((String)map.get(Integer.valueOf(167))).intValue());
    bb.put((byte)Integer.valueOf((String)map.get(Integer.valueOf(339))).intValue());

    bb.put(GroupValues.mapBytes(map, 336, 8));
    
    bb.putInt(GroupValues.mapInt(map, 393));

    finalizeFrame(bb, lengthIndex, startPosition);

    return bb;
  }
  
  public void encodeFast(ByteBuffer bb, List messages, FrameHeader header, AtomicLong BizIndex)
  {
    try
    {
      // The count restarts per frame and grows only for records actually written, so skipped
      // records are not counted.
      count=0; 
      int startPosition = bb.position();
      int lengthIndex = writeHeader(bb, header, BizIndex);
      
      // msgType holds the template id from the last parseFast and picks the writer for every
      // record in the list.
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
          
          // continue skips both the write and the count increment for ImageStatus 2 records.
          if (data.getInt("ImageStatus") == 2) {
            continue;
          }
          writeMarketSnapshot(bb, data);
          break;
        case 3108:
          
          if (data.getInt("ImageStatus") == 2) {
            continue;
          }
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
          
          // An unknown template id throws before that record is counted, leaving the header
          // already written in the buffer.
          throw new Exception(strErr);
        }
      
        this.count+=1;
      }
      
      this.finishMessage(bb, lengthIndex, startPosition); 
      
    }
    catch (Throwable localThrowable)
    {
      // The checked Exception for an unknown id leaves through sneakyThrow without wrapping.
      throw sneakyThrow(localThrowable);
    }     
  }

  /**
   * Writes one full snapshot record: fixed scalars, ten bid and ten offer level slots, up to fifty
   * quantities from the best bid and best offer order queues, then bid, offer and ETF totals. Each
   * level block is a count byte followed by ten 20-byte slots, with slots past the real levels
   * zeroed.
   */
  public void writeMarketSnapshot(ByteBuffer bb, GroupValue data)
  {
    try
    {
      
      // Status 2 throws here; encodeFast skips such records before calling this method.
      if (data.getInt("ImageStatus") == 2) {
        throw new ParseException("ImageStatus is update, ignore", this.count);
      }

      bb.put(GroupValues.getBytesPadded(data, "SecurityID", 8)); //char[8]
      bb.putInt(GroupValues.getIntOrZero(data, "DataTimeStamp")); //uint32
      bb.put(GroupValues.getBytesPadded(data, "InstrumentStatus", 8)); //char[8]
      // Prices are read through getIntOrZero and widened to the 8-byte field.
      bb.putLong(GroupValues.getIntOrZero(data, "PreClosePx")); //int64
      bb.putLong(GroupValues.getIntOrZero(data, "OpenPx")); //int64
      bb.putLong(GroupValues.getIntOrZero(data, "HighPx")); //int64
      bb.putLong(GroupValues.getIntOrZero(data, "LowPx")); //int64
      bb.putLong(GroupValues.getIntOrZero(data, "LastPx")); //int64
      bb.putLong(GroupValues.getIntOrZero(data, "ClosePx")); //int64
      bb.putLong(GroupValues.getLongOrZero(data, "TotalVolumeTrade")); //int64
      bb.putLong(GroupValues.getLongOrZero(data, "TotalValueTrade")); //int64
      bb.putLong(GroupValues.getIntOrZero(data, "NumTrades")); //int64
             
      SequenceValue BidLevels = data.getSequence("BidLevels");

      GroupValue[] BidLevelArry = null;
      if (BidLevels != null) {
        BidLevelArry = BidLevels.getValues();
        int lenBidLevelArry = BidLevelArry.length;
        bb.put((byte)lenBidLevelArry);
      
        for (int i=0; i<10; i++){
          if (i < lenBidLevelArry) {
            bb.putLong(GroupValues.getIntOrZero(BidLevelArry[i], "Price")); //int64
            bb.putLong(GroupValues.getLongOrZero(BidLevelArry[i], "OrderQty")); //int64
            bb.putInt(GroupValues.getIntOrZero(BidLevelArry[i], "NumOrders")); //uint32
          } else {
            bb.putLong(0L); //int64
            bb.putLong(0L); //int64
            bb.putInt(0); //uint32    
          }
        }
      }
      else{
        // With no sequence, the count byte and all ten slots are zero, 201 bytes, the same size as
        // the filled branch.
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
            bb.putLong(GroupValues.getIntOrZero(OfferLevelArry[i], "Price")); //int64
            bb.putLong(GroupValues.getLongOrZero(OfferLevelArry[i], "OrderQty")); //int64
            bb.putInt(GroupValues.getIntOrZero(OfferLevelArry[i], "NumOrders")); //uint32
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
          
      

      // The order queue comes from the first level only; with no levels it is 201 zero bytes,
      // matching 1 + 4 × 50.
      if ((BidLevelArry != null) && (BidLevelArry.length > 0)){
        SequenceValue firstBidOrders = BidLevelArry[0].getSequence("NoOrders");
      
        GroupValue[] firstBidOrdersArry = null;
      
        if (firstBidOrders != null){
          firstBidOrdersArry = firstBidOrders.getValues();
          int lenfirstBidOrdersArry = firstBidOrdersArry.length;
          bb.put((byte)lenfirstBidOrdersArry);      
        
          for (int i=0; i<50; i++){
            if (i < lenfirstBidOrdersArry) {
              // Quantities are divided by 1000 with truncation before narrowing to an int; for
              // example 2500 becomes 2.
              bb.putInt((int) (GroupValues.getLongOrZero(firstBidOrdersArry[i], "OrderQty") / 1000L)); //uint32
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
              bb.putInt((int)(GroupValues.getLongOrZero(firstOfferOrdersArry[i], "OrderQty") / 1000L)); //uint32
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

       
  
      bb.putLong(GroupValues.getLongOrZero(data, "TotalBidQty")); //uint64
      bb.putLong(GroupValues.getLongOrZero(data, "WeightedAvgBidPx")); //int64
      bb.putInt(GroupValues.getIntOrZero(data, "WithdrawBuyNumber")); //uint32
      bb.putLong(GroupValues.getLongOrZero(data, "WithdrawBuyAmount")); //uint64
      bb.putLong(GroupValues.getLongOrZero(data, "WithdrawBuyMoney")); //int64
      bb.putInt(GroupValues.getIntOrZero(data, "TotalBidNumber")); //uint32
      bb.putInt(GroupValues.getIntOrZero(data, "NumBidOrders")); //uint32
      bb.putInt(GroupValues.getIntOrZero(data, "BidTradeMaxDuration")); //uint32
      bb.putLong(GroupValues.getLongOrZero(data, "TotalOfferQty")); //uint64
      bb.putLong(GroupValues.getLongOrZero(data, "WeightedAvgOfferPx")); //int64
      bb.putInt(GroupValues.getIntOrZero(data, "WithdrawSellNumber")); //uint32
      bb.putLong(GroupValues.getLongOrZero(data, "WithdrawSellAmount")); //uint64
      bb.putLong(GroupValues.getLongOrZero(data, "WithdrawSellMoney")); //int64
      bb.putInt(GroupValues.getIntOrZero(data, "TotalOfferNumber")); //uint32
      bb.putInt(GroupValues.getIntOrZero(data, "NumOfferOrders")); //uint32
      bb.putInt(GroupValues.getIntOrZero(data, "OfferTradeMaxDuration")); //uint32
      bb.putInt(GroupValues.getIntOrZero(data, "IOPV")); //uint32
      bb.putInt(GroupValues.getIntOrZero(data, "EtfBuyNumber")); //uint32
      bb.putLong(GroupValues.getLongOrZero(data, "EtfBuyAmount")); //uint64
      bb.putLong(GroupValues.getLongOrZero(data, "EtfBuyMoney")); //int64
      bb.putInt(GroupValues.getIntOrZero(data, "EtfSellNumber")); //uint32
      bb.putLong(GroupValues.getLongOrZero(data, "EtfSellAmount")); //uint64
      bb.putLong(GroupValues.getLongOrZero(data, "EtfSellMoney")); //int64
      bb.putInt(GroupValues.getIntOrZero(data, "YieldToMaturity")); //uint32
      bb.putLong(GroupValues.getLongOrZero(data, "WarLowerPx")); //int64
    
    } 
    catch (Throwable localThrowable2)
    {
      throw sneakyThrow(localThrowable2);
         
    } 
    
    
    
  }

  /**
   * Writes a shorter snapshot: a few scalars, one level slot per side, the best-level order queues
   * laid out as in writeMarketSnapshot, then withdrawal totals. Each side's level slot is 13
   * bytes: a count byte then 12 bytes of quantity and order count.
   */
  public void writeBriefSnapshot(ByteBuffer bb, GroupValue data)
  {
    try
    {
      
      if (data.getInt("ImageStatus") == 2) {
        throw new Exception("ImageStatus is update, ignore");
      }
      
      bb.put(GroupValues.getBytesPadded(data, "SecurityID", 8)); //char[8]
      bb.putInt(GroupValues.getIntOrZero(data, "DataTimeStamp")); //uint32
      bb.put(GroupValues.getBytesPadded(data, "InstrumentStatus", 8)); //char[8]
      bb.putLong(GroupValues.getIntOrZero(data, "ClosePx")); //int64
      bb.putLong(GroupValues.getLongOrZero(data, "TotalVolumeTrade")); //int64
      bb.putLong(GroupValues.getLongOrZero(data, "TotalValueTrade")); //int64
      bb.putLong(GroupValues.getIntOrZero(data, "NumTrades")); //int64
             
      SequenceValue BidLevels = data.getSequence("BidLevels");

      GroupValue[] BidLevelArry = null;
      if (BidLevels != null) {
        BidLevelArry = BidLevels.getValues();
        int lenBidLevelArry = BidLevelArry.length;
        bb.put((byte)lenBidLevelArry);
      
        // Any count other than one, zero or several, leaves the 12 bytes zero while the count byte
        // still records the real count.
        if (lenBidLevelArry == 1) {
          bb.putLong(GroupValues.getLongOrZero(BidLevelArry[0], "OrderQty")); //int64
          bb.putInt(GroupValues.getIntOrZero(BidLevelArry[0], "NumOrders")); //uint32
        }
        else{
          bb.put(new byte[12]); //1 Occurs are all nulls    
        }
      }
      else{
        // 13 zero bytes stand for the count byte plus the 12-byte slot.
        bb.put(new byte[13]); //1 Occur is null
      }
      
      
      SequenceValue OfferLevels = data.getSequence("OfferLevels");
      GroupValue[] OfferLevelArry = null;
      
      if (OfferLevels != null){
        OfferLevelArry = OfferLevels.getValues();

        int lenOfferLevelArry = OfferLevelArry.length;
        bb.put((byte)lenOfferLevelArry);
      
        if (lenOfferLevelArry == 1) {
          bb.putLong(GroupValues.getLongOrZero(OfferLevelArry[0], "OrderQty")); //int64
          bb.putInt(GroupValues.getIntOrZero(OfferLevelArry[0], "NumOrders")); //uint32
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
              bb.putInt((int) (GroupValues.getLongOrZero(firstBidOrdersArry[i], "OrderQty") / 1000L)); //uint32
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
              bb.putInt((int)(GroupValues.getLongOrZero(firstOfferOrdersArry[i], "OrderQty") / 1000L)); //uint32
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

       
  
      bb.putLong(GroupValues.getLongOrZero(data, "TotalBidQty")); //uint64
      bb.putInt(GroupValues.getIntOrZero(data, "WithdrawBuyNumber")); //uint32
      bb.putLong(GroupValues.getLongOrZero(data, "WithdrawBuyAmount")); //uint64
      bb.putLong(GroupValues.getLongOrZero(data, "TotalOfferQty")); //uint64
      bb.putInt(GroupValues.getIntOrZero(data, "WithdrawSellNumber")); //uint32
      bb.putLong(GroupValues.getLongOrZero(data, "WithdrawSellAmount")); //uint64
      
    } 
    catch (Throwable localThrowable2)
    {
      throw sneakyThrow(localThrowable2);
         
    } 
    
    
    
  }

  /**
   * Writes an index record: an 8-byte id, two ints and eight longs, 80 bytes in all, with missing
   * fields as zero.
   */
  public void writeIndex(ByteBuffer bb, GroupValue data)
  {    
    bb.put(GroupValues.getBytesPadded(data, "SecurityID", 8)); //char[8]
    bb.putInt(GroupValues.getIntOrZero(data, "DataTimestamp")); //uint32
    bb.putInt(GroupValues.getIntOrZero(data, "TradeTime")); //uint32
    bb.putLong(GroupValues.getLongOrZero(data, "PreCloseIndex")); //int64
    bb.putLong(GroupValues.getLongOrZero(data, "OpenIndex")); //int64
    bb.putLong(GroupValues.getLongOrZero(data, "HighIndex")); //int64
    bb.putLong(GroupValues.getLongOrZero(data, "LowIndex")); //int64
    bb.putLong(GroupValues.getLongOrZero(data, "LastIndex")); //int64
    bb.putLong(GroupValues.getLongOrZero(data, "CloseIndex")); //int64
    bb.putLong(GroupValues.getLongOrZero(data, "Turnover")); //int64
    bb.putLong(GroupValues.getLongOrZero(data, "TotalVolumeTraded")); //uint64
  }

  /**
   * Writes a trading-session record: three ints and an 8-byte session id, 20 bytes.
   */
  public void writeTradingSession(ByteBuffer bb, GroupValue data)
  {
    bb.putInt(GroupValues.getIntOrZero(data, "OrigTime")); //uint32
    bb.putInt(GroupValues.getIntOrZero(data, "OrigDate")); //uint32
    bb.putInt(GroupValues.getIntOrZero(data, "TotNoRelatedSym")); //uint32
    bb.put(GroupValues.getBytesPadded(data, "TradingSessionID", 8)); //char[8]
  }
  
  /**
   * Writes a trade record of 69 bytes: 8-byte id, three ints, six longs and a 1-byte flag.
   */
  public void writeTrade(ByteBuffer bb, GroupValue data) {
    bb.put(GroupValues.getBytesPadded(data, "SecurityID", 8)); // char[8]
    bb.putInt(GroupValues.getIntOrZero(data, "TradeTime")); // uint32
    bb.putInt(GroupValues.getIntOrZero(data, "TradeChannel")); // uint32
    bb.putInt(GroupValues.getIntOrZero(data, "TradeIndex")); // uint32
    bb.putLong(GroupValues.getLongOrZero(data, "BizIndex")); // int64
    bb.putLong(GroupValues.getLongOrZero(data, "TradePrice")); // int64
    bb.putLong(GroupValues.getLongOrZero(data, "TradeQty")); // int64
    bb.putLong(GroupValues.getLongOrZero(data, "TradeMoney")); // int64
    bb.putLong(GroupValues.getLongOrZero(data, "TradeBuyNo")); // int64
    bb.putLong(GroupValues.getLongOrZero(data, "TradeSellNo")); // int64
    bb.put(GroupValues.getBytesPadded(data, "TradeBSFlag", 1)); // char[1]
  }
  
  /**
   * Executions share the trade layout and field names.
   */
  public void writeExecution(ByteBuffer bb, GroupValue data) {
    writeTrade(bb, data);
  }

  /**
   * Writes an order record of 58 bytes: 8-byte id, three ints, four longs, then 1- and 5-byte
   * flags; OrderPrice is read as an int and widened.
   */
  public void writeOrder(ByteBuffer bb, GroupValue data) {
    bb.put(GroupValues.getBytesPadded(data, "SecurityID", 8)); // char[8]
    bb.putInt(GroupValues.getIntOrZero(data, "OrderTime")); // uint32
    bb.putInt(GroupValues.getIntOrZero(data, "OrderChannel")); // uint32
    bb.putInt(GroupValues.getIntOrZero(data, "OrderIndex")); // uint32
    bb.putLong(GroupValues.getLongOrZero(data, "BizIndex")); // int64
    bb.putLong(GroupValues.getIntOrZero(data, "OrderPrice")); // int64
    bb.putLong(GroupValues.getLongOrZero(data, "Balance")); // int64
    bb.putLong(GroupValues.getLongOrZero(data, "OrderNO")); // int64
    bb.put(GroupValues.getBytesPadded(data, "OrderType", 1)); // char[1]
    bb.put(GroupValues.getBytesPadded(data, "OrderBSFlag", 5)); // char[5]
  }

  // rethrows any throwable, checked or not, without wrapping it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast to T is erased at runtime, so the throwable is thrown as it is; the
    // RuntimeException return type only lets callers write throw sneakyThrow(...) for the
    // compiler.
    throw (T) thrown;
  }

}
