/*
 * Translates one incoming market data frame into output records written to a caller buffer.
 * translate reads the frame header into the shared header field, then routes by category. Level-1
 * categories go through a tag=value scan whose message type picks snapshot or status handling, and
 * level-2 categories are decoded directly as FAST messages. Every path hands decoded data to the
 * FastMessageConverter built by accepts, so accepts must succeed first, and every failure is
 * rethrown unchanged, checked exceptions included.
 */
package com.rennetra.lddsidc.fastbinary;

import com.rennetra.lddsidc.translator.MessageTranslator;
import com.rennetra.lddsidc.protocol.MessageHeader;
import com.rennetra.lddsidc.utils.GroupValueUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.openfast.GroupValue;

public class MarketDataHandler implements MessageTranslator {

	/**
	 * Null until accepts succeeds; every handler dereferences it.
	 */
	private FastMessageConverter templateCodec;
    private String templatePath="../conf/SSE_GP_MarketData_Templates.xml";
    /**
     * Each parse clears and returns the same map instance, so a returned map is only valid until
     * the next parse call.
     */
    private TagValueParser tagParser=new TagValueParser();
	/**
	 * Filled by translate for each frame and read by handleFastMessage, so frames must be
	 * translated one at a time.
	 */
	private MessageHeader header = new MessageHeader();
	
    /**
     * Parses tag=value fields from position 0 and requires checksum tag 10. Tag 96 holds the
     * offset where the binary body starts (the parser stores the index just past its '=' instead
     * of text) and tag 95 holds the body length. Example: offset 120, length 300 and limit 450
     * leave 330 bytes, which is enough, so 300 bytes are FAST-decoded and each decoded message is
     * written with the same fields and serial counter.
     */
    public void handleSnapshot(ByteBuffer msg, ByteBuffer buffer, AtomicLong serialno) {
        try {
            HashMap tv =  tagParser.parseFields(msg);
            if (null == tv.get(10)) {
                throw new Exception("message is incomplete");
            }
            
            int body_l = GroupValueUtils.getStepValue(tv,96);
            int body_j = GroupValueUtils.getStepValue(tv,95);
            if(body_j < 0) {
                throw new Exception("bodyLength < 0");
            } else if(body_l < 0 || body_l > msg.limit()) {
                throw new Exception("message is incomplete");
            } else {
                msg.position(body_l);
                if(msg.remaining() >= body_j) {
                    byte[] bs = new byte[body_j];
                    msg.get(bs);
                    List ms =  this.templateCodec.decodeMessages(bs);
                    for(int i=0;i<(ms.size());i++) {
                    	GroupValue gv = (GroupValue) ms.get(i);
                    	templateCodec.writeMdStreamMessage(gv, buffer, tv, serialno);
                    }
                    return ;
                } else {
                    throw new Exception("message is incomplete");
                }
            }
        } catch (Throwable t) {
            // The throw only satisfies the compiler; sneakyThrow itself throws t unchanged.
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Consumes h one message at a time: each parse stops after tag 10's delimiter, and the record
     * is written before the next parse clears the shared field map.
     */
    public void handleStatus(ByteBuffer h, ByteBuffer buffer, AtomicLong serialno) {
        while(h.hasRemaining()) {
            HashMap tv =  this.tagParser.parseFieldsToChecksum(h);
            this.templateCodec.writeM101(buffer, tv, serialno);
        }
    }
    
    /**
     * Level-1 categories are 11, 30 and 17.
     */
    private boolean isLevel1Type(MessageHeader header) {
        if(header.getCategory() == MessageCategory.level1TypeOne || 
        		header.getCategory() == MessageCategory.level1TypeTwo || 
        		header.getCategory() == MessageCategory.level1TypeThree) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Level-2 categories are 6, 7, 56, 57 and 58.
     */
    private boolean isLevel2Type(MessageHeader header) {
        if(header.getCategory() == MessageCategory.level2TypeOne || 
        		header.getCategory() == MessageCategory.level2TypeFive || 
        		header.getCategory() == MessageCategory.level2TypeTwo || 
        		header.getCategory() == MessageCategory.level2TypeThree ||
                header.getCategory() == MessageCategory.level2TypeFour) {
            return true;
        }
        
        return false;
    }
    
    private void handleFastMessage(ByteBuffer h, ByteBuffer buffer, AtomicLong serialno){
        try {
            // Copies all remaining bytes, which leaves h fully consumed.
            byte[] bs = new byte[h.limit()-h.position()];
            h.get(bs);
            List ms = templateCodec.decodeMessages(bs);
            if(ms != null) {
            	templateCodec.writeFastMessages(buffer, ms, header,serialno);
            } else {
                throw new Exception("fast message parse error!");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    

    /**
     * Reads tag 35 from a copy of h's remaining bytes. The scan stops at tag 49, so tag 35 must
     * come before it. W selects snapshot handling and h selects status handling. If tag 35 is
     * missing, msgType is null, and switching on null throws NullPointerException.
     */
    private void dispatchLevel1(ByteBuffer h, ByteBuffer buffer, AtomicLong serialno) {
        try {
            byte[] bs = new byte[h.limit() - h.position()];
            h.get(bs);
            String msgType = tagParser.parseMsgType(bs);
            // Wrapped at position 0, which parseFields also resets to.
            ByteBuffer msg = ByteBuffer.wrap(bs);
            switch(msgType) {
                case "W":
                	handleSnapshot(msg, buffer, serialno);
                    break;
                case "h":
                	handleStatus(msg, buffer, serialno);
                    break;
                default:
                    throw new Exception("invalid msgType for Level-1, which is " + msgType);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

        @Override
        public void translate(ByteBuffer h, ByteBuffer buffer, AtomicLong serialno) {	
          try {
            header.readFrom(h);
            // Records are written from offset 40, which leaves the first 40 bytes before them;
            // flip then sets the limit to the end of the written data and the position to 0.
            buffer.position(40);
            if(isLevel1Type(header)) {
                this.dispatchLevel1(h, buffer, serialno);
            } else {
                if(!isLevel2Type(header)) {
                    throw new Exception("no support catogry:"+header.getCategory());
                }
                this.handleFastMessage(h, buffer, serialno);
            }
            buffer.flip();
            // Runs only on the success path and prepares the shared header for the next frame.
            header.reset(0);
          } catch (Throwable t) {
            throw sneakyThrow(t);
          }
        }
		   
        /**
         * A non-empty String source becomes the template path; otherwise the current path is kept.
         * The converter is then built and initialised. A non-String source fails the cast and,
         * like any init failure, returns false.
         */
        @Override
        public boolean accepts(Object source){
        	try{
        		if (source != null) {
        			String path = (String) source;
        			if(!"".equals(path)){
        				this.templatePath = path;
        			}
        		}
				templateCodec=new FastMessageConverter(this.templatePath);
				templateCodec.init();
				return true;
			}catch(Exception e){
				e.printStackTrace();
				return false;
			}
		}

        // rethrows any exception, checked ones included, without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // Erasure makes the cast unchecked, so thrown leaves as is.
            throw (T) thrown;
        }
}
