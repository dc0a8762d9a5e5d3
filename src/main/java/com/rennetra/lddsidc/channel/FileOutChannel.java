/*
 * Writes outgoing bytes to a file through a background thread. write() copies each buffer onto a
 * concurrent queue and wakes the writer, which drains the queue into the FileChannel. close() only
 * flags the writer to close the file. The channel and the writer coordinate through the writing
 * flag, the pending queue and this object's monitor.
 */
package com.rennetra.lddsidc.channel;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FileOutChannel extends AbstractNetChannel {
	
    RandomAccessFile file;
    FileChannel fileChannel;
    protected boolean writing = false;
    /**
     * Holds private copies of the written bytes, so callers may reuse their buffers as soon as
     * write returns.
     */
    protected Queue pending = new ConcurrentLinkedQueue();
    /**
     * Created with the channel and started on the first open(). Later opens reuse it while it is
     * alive.
     */
    protected Thread writer = new FileWriterThread(this);
	
    @Override
    protected ByteChannel getChannel() {
        return fileChannel;
    }
    
	@Override
	public boolean open() throws IOException {
		final File f= new File(this.uri);
        file = new RandomAccessFile(f.getPath(), "rw");
        fileChannel = file.getChannel();
        if(this.sending) {
        	// A sending file starts empty. Otherwise existing content is kept and writes begin at
        	// position 0.
        	fileChannel.truncate(0);
        }
        // Data queued before this open is dropped.
        pending.clear();
        writing = true;
        if(!writer.isAlive()){
            writer.setDaemon(true);
            writer.start();
        }
		return true;
	}
	
	@Override
	public SelectionKey register(Selector sel, int ops, Object att) {
		// A file is not selectable, so no key is returned.
		return null;
	}
    public int write(ByteBuffer buffer) throws IOException {
        if(fileChannel == null){
            throw new IOException("Channel is null");
        }
        byte[] buf = new byte[buffer.remaining()];
        buffer.get(buf);
        pending.add(ByteBuffer.wrap(buf));
        synchronized(this){
        	this.notify();
        }
        // Reports the full length as written, although the bytes reach the file later on the
        // writer thread.
        return buf.length;
    }
    public void close(){
        // The writer thread sees this flag, then closes and nulls the channel and the file. This
        // method returns without waiting for that.
        writing = false;
        synchronized (this) {
            this.notify();
        }    	
    }

    // closes the underlying file channel; used by the writer thread
    void closeChannel() throws IOException {
        super.close();
    }

}
