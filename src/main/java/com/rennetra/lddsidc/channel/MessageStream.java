/*
 * Frames messages over an AbstractNetChannel, using pooled buffers and a Protocol that knows the
 * header and length sizes. Reading fills one pooled message at a time. On a ready channel the
 * whole message comes in one read; otherwise the header is read first and then the body. Writing
 * sends one message at a time and queues the rest. flush(), called when the channel can take more,
 * works through the queue and merges small stream messages into one buffer. Pooled messages are
 * released after a full write, when merged into another message, or in releaseBuffers().
 */
package com.rennetra.lddsidc.channel;

import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.protocol.Protocol;
import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class MessageStream {

    private AbstractNetChannel channel;
    private Protocol format;
    private MessagePool pool;
    
    /**
     * The message currently being filled. It is kept across calls until complete, so partial
     * stream reads resume where they stopped.
     */
    private PooledMessage readBuffer;
    /**
     * Starts false, so messages queue until the first flush() finds nothing pending and opens the
     * direct write path.
     */
    private boolean writable = false;
    private PooledMessage writeBuffer;
    /**
     * Position in writeBuffer where the next write resumes. It starts at format.getHeaderLength(),
     * which skips the reserved prefix.
     */
    private int  writeOffset;
    private LinkedList writeList;
    private long lastWriteTime;
    /**
     * Allows one forced flush per stall. It is cleared after a forced flush and set again when
     * flush() finds nothing left.
     */
    private boolean needsFlushCheck;

    public MessageStream(MessagePool pool,Protocol protocol,AbstractNetChannel channel){
    	readBuffer = null;
    	writeBuffer = null;
        writeList = new LinkedList();
        lastWriteTime = 0;
        writeOffset = 0;
        needsFlushCheck = true;
    	this.pool = pool;     
    	this.format = protocol;
    	this.channel = channel;
    }
    public boolean readInto(ByteBuffer buf,int msgLen) throws IOException{
    	// The limit must stay strictly below capacity; for example, capacity 1024 rejects msgLen
    	// 1024.
    	if(msgLen >= buf.capacity()){
    		throw new IOException("MessageStream read too larger message:" + msgLen +"<" + buf.capacity());
    	}
        buf.limit(msgLen);
        if(channel.read(buf) < 0){
            throw new IOException("MessageStream read -1");
        }
        // True only when the buffer is filled up to msgLen. A short read returns false, and the
        // next call continues from the current position.
        if(buf.position() == buf.limit()){
        	return true;
        }else{
            return false;
        }    	
    }
    public PooledMessage readMessage() throws IOException {
        PooledMessage ret = null;
        if(readBuffer == null){
        	readBuffer = pool.acquire();
        	// Every message reserves format.getHeaderLength() bytes at the front; received bytes
        	// are stored after them.
        	readBuffer.getBuffer().position(format.getHeaderLength());
        }
        ByteBuffer buf = readBuffer.getBuffer();
        // A ready channel delivers one datagram per read. Fewer bytes than a full header leave the
        // buffer in place for the next call. A header whose parsed length disagrees with the bytes
        // received raises an IOException.
        if(channel.getReady()){
        	buf.limit(buf.capacity());
            this.channel.read(buf);
            if(buf.position() >= format.getHeaderLength() + format.getHeaderSize(readBuffer)){
            	if(buf.position() != (format.getHeaderLength() + format.parseLength(readBuffer))){
                	throw new IOException("can not receive complete message at once");            		
            	}
                ret = readBuffer; 
            }
        }else if(buf.position() < format.getHeaderLength() + format.getHeaderSize(readBuffer)){
            boolean ready = this.readInto(buf, format.getHeaderLength() + format.getHeaderSize(readBuffer));
            if(ready){
                ready = this.readInto(buf, format.getHeaderLength() + format.parseLength(readBuffer));
                if(ready){
                    ret = readBuffer;
                }
            }
        }else{
            // The header is already complete, so reading continues up to the limit set by the
            // earlier call.
            boolean ready = this.readInto(buf, buf.limit());
            if(ready){
                ret = readBuffer; 
            }
        }
        if(ret != null){
            // Ownership passes to the caller, who must release the message; the next call acquires
            // a fresh buffer.
            readBuffer = null;
        }
        return ret;
    }

    public boolean flush() throws IOException{
    	// With nothing queued or in flight, the direct path opens and the stall check is re-armed.
    	if(this.writeBuffer == null && this.writeList.isEmpty()){
			writable = true;
			needsFlushCheck = true;
		}else{
			writable = false;
		    if(this.writeBuffer==null){
		    	writeBuffer = (PooledMessage)writeList.poll(); 
		    	writeOffset = format.getHeaderLength();
		    	// on stream channels, merge queued messages into one buffer while they fit
		    	if(!this.channel.getReady() && writeList.size() > 5){
		    		PooledMessage mergeMsg= null;
		    		ByteBuffer mergeBuf = writeBuffer.getBuffer();
			    	while(!writeList.isEmpty()){
			    		PooledMessage nextMsg = (PooledMessage)writeList.getFirst();
			    		ByteBuffer nextBuf = nextMsg.getBuffer();
			    		if(mergeBuf.capacity() > (mergeBuf.limit() + nextBuf.limit())){
			    			if(mergeMsg == null){
			    				PooledMessage tmp = writeBuffer.copy();
			    				writeBuffer.release();
			    				writeBuffer = tmp;
			    				mergeMsg = writeBuffer;
				    			mergeBuf = writeBuffer.getBuffer();
			    			}
				    		nextBuf.position(format.getHeaderLength());
				    		mergeBuf.position(mergeBuf.limit());
				    		mergeBuf.limit(mergeBuf.capacity());
				    		mergeBuf.put(nextBuf);
				    		// flip sets the limit at the new end and the position at 0;
				    		// writeCurrent then moves the position back to writeOffset.
				    		mergeBuf.flip();
				    		writeList.removeFirst();
				    		nextMsg.release();
			    		}else{
			    		   break;	
			    		}
			    	}		    		
		    	}
		    }
		    this.writeCurrent();	
		}
		return this.writable;
    }
    
    public boolean write(PooledMessage msg) throws IOException {
    	// Direct path: the message is written at once, and writable stays true only if it went out
    	// completely.
    	if(writable){
    		writeBuffer = msg;
    		writeOffset = format.getHeaderLength();
    		writable = this.writeCurrent();
    		return writable;
    	}else{
    		enqueue(msg);
    		// If messages keep queuing and nothing has been written for more than 3000 ms, a flush
    		// is forced once.
    		if(needsFlushCheck) {
    			long delayed = (System.currentTimeMillis()-lastWriteTime);
    			if(delayed > 3000) {
    				this.flush();
    				LogQ.debug(channel.getUri().toString()+" forceWrite WriteList:"+ writeList.size() + " delayTime:" + delayed + " Writable:" + writable);
    				needsFlushCheck = false;
    			}
    		}
    		return false;
    	}
    }
    
    private void enqueue(PooledMessage message) throws IOException{
    	writeList.add(message);
        // Queuing fails with IOException when the new length exceeds the pool's queue limit. The
        // message is already in writeList, so releaseBuffers still frees it.
        if(pool.exceedsQueueLimit(writeList.size())){
        	LogQ.info("Writelist length exceed throttle level, msgWriteList length: "+writeList.size()+", poolSize: "+pool.getPoolSize());
        	throw new IOException("write list too long:"+writeList.size()+" to used:"+pool.getUsedCount());
        }
    }
    
    private boolean writeCurrent() throws IOException {
    	lastWriteTime = System.currentTimeMillis();
    	// Resetting the position to writeOffset resumes a partial write without resending bytes.
    	writeBuffer.getBuffer().position(writeOffset);
        this.channel.write(writeBuffer.getBuffer());
        if(writeBuffer.getBuffer().hasRemaining()){
    		writeOffset = writeBuffer.getBuffer().position();
    		return false;
        }else{
        	writeBuffer.release();
            writeBuffer = null;
            return true;
        }
    }

    public void close() throws IOException {
    	int writes = writeList.size();
    	// Buffers go back to the pool before the channel closes. The queue length is read
    	// beforehand for the log line.
    	releaseBuffers();
    	LogQ.info(channel.getUri().toString()+" pool usedCount:"+ pool.getUsedCount() + " WriteList:"+ writes + " lastWriteTime:" + (System.currentTimeMillis()-lastWriteTime) + " Writable:" + writable);
        channel.close();
    }
    public void releaseBuffers(){
    	if(readBuffer != null){
    		readBuffer.release();
    		readBuffer = null;
    	}
    	if(writeBuffer != null){
    		writeBuffer.release();
    		writeBuffer = null;
    	}
    	while(!writeList.isEmpty()){
    		((PooledMessage)writeList.poll()).release();
    	}
    }
}
