/*
 * Frames messages over a UriChannel using pooled buffers, with PacketCodec giving the header,
 * minimum and packet lengths. receive builds one incoming message across calls and keeps a partial
 * read in pendingRead. Outgoing messages go straight to the channel while it is writable and are
 * queued otherwise. drainWriteList resumes a partial write, merges queued messages on stream
 * channels and reports whether everything went out. resume and close release every held buffer
 * back to the pool.
 */
package com.rennetra.lddsidc.transport;

import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.protocol.PacketCodec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class MessageStream {
	private UriChannel channel;
	private PacketCodec header;
	private MessagePool pool;
	private PooledMessage pendingRead = null;
	/**
	 * writable starts false, so the first queueWrite queues its message. Because lastWriteTime is
	 * 0, the three-second check then passes at once and drains the queue.
	 */
	private boolean writable = false;
	private PooledMessage writeMessage = null;
	/**
	 * Offset in writeMessage where the next write starts. It begins at the header length, so the
	 * bytes before it are never sent.
	 */
	private int writePosition = 0;
	private LinkedList writeList = new LinkedList();
	private long lastWriteTime = 0;
	private boolean canForceWrite = true;

	public MessageStream(MessagePool pool, PacketCodec header, UriChannel channel) {
		this.pool = pool;
		this.header = header;
		this.channel = channel;
	}
	/**
	 * Reads until b holds length bytes counted from position 0. It returns true when full and
	 * false when the channel has nothing more yet. A length not below the capacity, or end of
	 * stream, throws.
	 */
	public boolean readInto(ByteBuffer b, int length) throws IOException {
		if (length >= b.capacity()) {
			throw new IOException("MessageStream read too larger message:"
					+ length + "<" + b.capacity());
		}
		b.limit(length);
		if (channel.read(b) < 0) {
			throw new IOException("MessageStream read -1");
		}
		if (b.position() == b.limit()) return true;
		return false;
	}
	public PooledMessage receive() throws IOException {
		PooledMessage ret = null;
		if (pendingRead == null) {
			pendingRead = pool.allocate();
			pendingRead.getByteBuffer().position(header.getHeaderLength());
		}
		ByteBuffer b = pendingRead.getByteBuffer();

		// if channel is message oriented then read once only
		if (channel.isMessage()) {
			// Message channels read one whole datagram. Anything of at least the minimum length must
			// match the declared packet length exactly, or the call throws.
			b.limit(b.capacity());
			channel.read(b);
			// A datagram shorter than the minimum leaves ret null and keeps pendingRead with its
			// advanced position.
			if (b.position() >= header.getHeaderLength() + header.getMinLength(pendingRead)) {
				if (b.position() != header.getHeaderLength() + header.getPacketLength(pendingRead)) {
					throw new IOException("can not receive complete message at once");
				}
				ret = pendingRead;
			}
		} else {
			// Stream channels fill in two phases: first up to the minimum length, so the codec can
			// read the packet length, then to the full packet. With header 4, minimum 8 and packet
			// 100, the targets are 12 and then 104. A false result keeps pendingRead for the next
			// call.
			if (b.position() < header.getHeaderLength() + header.getMinLength(pendingRead)) {
				if (!readInto(b, header.getHeaderLength() + header.getMinLength(pendingRead))) {
					return null;
				}
				if (!readInto(b, header.getHeaderLength() + header.getPacketLength(pendingRead) )
					) {
					return null;
				}
				ret = pendingRead;
			} else {
				if (!readInto(b, header.getHeaderLength() + header.getPacketLength(pendingRead))
					) {
					return null;
				}
				ret = pendingRead;
			}
		}
		if (ret != null) {
			pendingRead = null;
		}
		return ret;
	}
	public boolean drainWriteList() throws IOException {

		// With nothing pending, the stream is marked writable and the forced drain in queueWrite
		// is re-enabled.
		if (writeMessage == null && writeList.isEmpty()) {
			writable = true;
			canForceWrite = true;
		} else {
			writable = false;
			if (writeMessage == null) {
				writeMessage = (PooledMessage) writeList.poll();
				writePosition = header.getHeaderLength();
				// Merging happens only on stream channels with more than five queued messages,
				// because datagrams must keep their boundaries.
				if (!channel.isMessage() && writeList.size() > 5) {
					// merge queued messages into one buffer while they fit
					PooledMessage newMsg = null;
					ByteBuffer to = writeMessage.getByteBuffer();
					ByteBuffer from;
					while (!writeList.isEmpty() ){
						PooledMessage nextMessage = (PooledMessage) writeList.getFirst();
						from = nextMessage.getByteBuffer();
						// This check counts the whole of from's limit, header included, though
						// only the bytes after the header are copied. For example, with capacity
						// 1000, to limit 400 and from limit 300, the total of 700 fits.
						if (to.capacity() > (to.limit() + from.limit())) {
							if (newMsg == null) {
								// The first merge works on writeMessage.copy() and releases the
								// original before anything is appended.
								newMsg = writeMessage.copy();
								writeMessage.release();
								writeMessage = newMsg;
								to = writeMessage.getByteBuffer();
							}
							from.position(header.getHeaderLength());
							to.position(to.limit());
							to.limit(to.capacity());
							to.put(from);
							// flip leaves position 0 and the limit at the end of the appended
							// bytes, and writePosition still skips only the first message's
							// header.
							to.flip();
							writeList.removeFirst();
							nextMessage.release();
						} else {
							break;
						}
					}
				}
			}
			flushWriteMessage();
		}
		return writable;
	}
	public boolean queueWrite(PooledMessage msg) throws IOException {
		if (writable) {
			writeMessage = msg;
			writePosition = header.getHeaderLength();
			writable = flushWriteMessage();
			return writable;
		} else {
			addToWriteList(msg);
		}
		// After more than three seconds with no write, this drains once and then stays off until
		// drainWriteList finds nothing pending.
		if (canForceWrite) {
			long d = System.currentTimeMillis() - lastWriteTime;
			if (d > 3000) { // 3sec
				drainWriteList();
				LogQ.debug(channel.getURI().toString()+" forceWrite WriteList:" + 
						writeList.size() +" delayTime:" + d + " Writable:" + writable);
				canForceWrite = false;
			}
		}
		return false;
	}
	private void addToWriteList(PooledMessage msg) throws IOException {
		writeList.add(msg);
		// The message remains in the list when this throws, so resume still releases it.
		if (pool.shouldDiscard(writeList.size())) {
			// only throw when lengthy pending write
			LogQ.info("Writelist length exceed throttle level, msgWriteList length: " + 
				writeList.size() + ", poolSize: " + pool.size());
			throw new IOException("write list too long:"
					+ writeList.size() + " to used:"+pool.getUsedCount());
		}
	}
	private boolean flushWriteMessage() throws IOException {
		lastWriteTime = System.currentTimeMillis();
		writeMessage.getByteBuffer().position(writePosition);
		channel.write(writeMessage.getByteBuffer());
		if (writeMessage.getByteBuffer().hasRemaining()) {
			// On a partial write the offset is kept so the next flush continues there, and the
			// message stays held until it is fully sent.
			writePosition = writeMessage.getByteBuffer().position();
			return false;
		}
		writeMessage.release();
		writeMessage = null;
		return true;
	}

	public void close() throws IOException {
		// size is read before resume empties the list, so the log shows how many messages were
		// pending.
		int size = writeList.size();
		resume();
		LogQ.info(channel.getURI().toString()+" pool usedCount:" + pool.getUsedCount() + 
				" WriteList:" + size +" lastWriteTime:" + (System.currentTimeMillis() - lastWriteTime)
				+ " Writable:" + writable);
		channel.close();

	}

	public void resume() {
		// release every buffer still held for reading or writing
		if (pendingRead != null) {
			pendingRead.release();
			pendingRead = null;
		}
		if (writeMessage != null) {
			writeMessage.release();
			writeMessage = null;
		}
		while (!writeList.isEmpty()) {
			PooledMessage msg = (PooledMessage) writeList.poll() ;
			msg.release();
		}
	}

}
