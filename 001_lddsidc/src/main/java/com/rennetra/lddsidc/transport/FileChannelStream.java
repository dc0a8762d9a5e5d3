/*
 * Writes to a file through a background thread: write copies the caller's bytes into a shared
 * queue and notifies, and a FileWriterThread drains that queue into the FileChannel. open must run
 * before write; close only clears running, and the writer thread then closes the channel and the
 * file.
 */
package com.rennetra.lddsidc.transport;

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

public class FileChannelStream extends UriChannel {
	FileChannel fileChannel;
	RandomAccessFile file;
	
	protected boolean running = false;
	protected Queue streamQueue = new ConcurrentLinkedQueue();
	protected Thread writerThread = new FileWriterThread(this);

	@Override
	protected ByteChannel getChannel() {
		return fileChannel;
	}

	@Override
	public boolean open() throws IOException {
		// uri must be a file URI, since the File(URI) constructor rejects any other kind.
		File f = new File(uri);
		file = new RandomAccessFile(f.getPath(), "rw");
		fileChannel = file.getChannel();
		if (sendMode) {
			// In send mode the file is emptied, so each open starts a fresh output.
			fileChannel.truncate(0);
		}
		streamQueue.clear();
		running = true;
		// A Thread can be started only once, so a reopen reuses the writer that is still alive.
		if (!writerThread.isAlive()) {
			writerThread.setDaemon(true);
			writerThread.start();
		}
		return true;
	}

	@Override
	public SelectionKey register(Selector sel, int ops, Object att) {
		// not supports for polling.
		return null;
	}
	
	public int write(ByteBuffer src) throws IOException {
		if (fileChannel == null) {
			throw new IOException("Channel is null");
		}
		// The remaining bytes are copied so the caller may reuse src at once, and the whole
		// remainder is reported as written.
		byte[] buf = new byte [src.remaining()];
		src.get(buf);
		streamQueue.add(ByteBuffer.wrap(buf));
		synchronized (this) {
			notify(); // wake up writer thread
		}
		return buf.length;
	}
	@Override
	public void close() {
		running = false;
		synchronized (this) {
			notify(); // wake up writer thread
		}
	}
	void closeChannel() throws IOException {
		super.close();
	}
}
