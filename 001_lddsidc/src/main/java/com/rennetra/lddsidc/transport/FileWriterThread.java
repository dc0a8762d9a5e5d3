/*
 * Runs as the writer for one FileChannelStream, sharing its queue, its running flag and its
 * monitor. While running and data is queued, it writes every buffer in queue order. Once running
 * is false, it closes the channel and the file and clears both fields. Otherwise it waits on the
 * stream until write or close notifies.
 */
package com.rennetra.lddsidc.transport;

import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;

import java.io.IOException;
import java.nio.ByteBuffer;

class FileWriterThread extends Thread {
		final FileChannelStream stream;

		FileWriterThread(FileChannelStream fileChannelStream) {
			stream = fileChannelStream;
		}
		public void run() {
			while (true) {
				if (stream.running && !stream.streamQueue.isEmpty()) {
					try {
						while (!stream.streamQueue.isEmpty()) {
							ByteBuffer buf = (ByteBuffer) stream.streamQueue.poll();
							if (stream.fileChannel != null && buf != null) {
								stream.fileChannel.write(buf);
							}
						}
						// force(true) after each drained batch pushes both data and metadata to
						// storage before the thread goes back to check or sleep.
						stream.fileChannel.force(true);
					} catch (IOException e) {
						LogQ.e(new LoggedException("write " + stream.uri +" error.", e));
					}
				} else {
					if (!stream.running) {
						try {
							stream.closeChannel();
							if (stream.file != null) {
								stream.file.close();
							}
						} catch (IOException e) {
							LogQ.e(new LoggedException("close " + stream.uri + " error.", e));
						} finally {
							// Clearing the fields makes later write calls throw "Channel is null"
							// until open runs again.
							stream.fileChannel = null;
							stream.file = null;
						}
						LogQ.info("close " + stream.uri + " success.");
					}
					synchronized (stream) {
						try {
							// Rechecks the state under the lock so a notify sent after the
							// earlier check is not missed.
							if (!stream.running || stream.streamQueue.isEmpty()) {
								stream.wait(); // sleep for event stream
							}
						} catch (InterruptedException e) {
							// ignore interrupt
						}
					}
				}

			}
	}
	
}
