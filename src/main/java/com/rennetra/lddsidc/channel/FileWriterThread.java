/*
 * Background loop for FileOutChannel. While the owner is writing, it drains the pending queue into
 * the file and forces it to disk. Once writing is cleared, it closes the file and drops its
 * references to it. Between rounds it waits on the owner's monitor, which write() and close()
 * notify.
 */
package com.rennetra.lddsidc.channel;

import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;

import java.io.IOException;
import java.nio.ByteBuffer;

class FileWriterThread extends Thread {
	FileOutChannel owner;
	FileWriterThread(FileOutChannel owner){
		this.owner = owner;
	}
    @Override
    public void run(){
    	while(true){
    		if(owner.writing && !owner.pending.isEmpty()){
	    		try {
	                // Drains everything queued, including buffers added during the loop, before a
	                // single force call.
	                while(!owner.pending.isEmpty()){
	                    ByteBuffer buf = (ByteBuffer)owner.pending.poll();
	                    if(owner.fileChannel != null && buf != null){
	                        owner.fileChannel.write(buf);
	                    }
	                }
	                owner.fileChannel.force(true);
	                // Loops back without waiting, so buffers queued during the force are picked
	                // up.
	                continue;
	            } catch (IOException e) {
	            	LogQ.error(new LoggedException("write " + owner.uri + " error.", e));
	            	// On a write error, the failed buffer has already been taken from the queue,
	            	// and the loop carries on with what remains.
	            	continue;
	            }
    		}else if(!owner.writing){
    			try{
    				owner.closeChannel();
    				if(owner.file != null) {
    					owner.file.close();
    				}
    			}catch(IOException e){
    				LogQ.error(new LoggedException("close "+owner.uri + " error.",e));
    			}finally{
    				// The fields are nulled even if closing fails, so later writes throw until the
    				// channel is opened again.
    				owner.fileChannel = null;
    				owner.file = null;
    			}
    			LogQ.info("close "+owner.uri + " success.");
    		}
            synchronized (owner){
            	try {
					// Interrupts are ignored; the loop simply checks the state again.
					// The state is checked under the monitor so a notify sent before the wait is not missed.
					boolean hasWork = owner.writing ? !owner.pending.isEmpty()
							: (owner.fileChannel != null || owner.file != null);
					if(!hasWork){
						owner.wait();
					}
				} catch (InterruptedException e) {
				}
            }
    	}
    }
}
