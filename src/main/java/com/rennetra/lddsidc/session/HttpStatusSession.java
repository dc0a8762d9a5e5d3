/*
 * Answers each request on an accepted socket with a single HTTP response carrying the statistics
 * from StatsCollector. If loadTemplate has read an HTML file, that template is shared by every
 * session and the reply is the page with the status injected as a script variable. Otherwise the
 * reply is the raw JSON. Failures to build a reply fall back to a bare 404 response, and onTick
 * closes idle connections.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.channel.MessageStream;
import com.rennetra.lddsidc.channel.TcpChannel;
import com.rennetra.lddsidc.protocol.FixedHeaderCodec;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.metrics.StatsCollector;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class HttpStatusSession  extends AbstractSocketConnection {
	/**
	 * Static, so one successful loadTemplate switches every session to the HTML reply.
	 */
	private static byte[] htmlTemplate = null;
	FixedHeaderCodec codec = null;
	public static boolean loadTemplate(String path) {
		File file = new File(path);
		if (file.exists() && !file.isDirectory()) {
			try (FileInputStream fis = new FileInputStream(file)) {
				htmlTemplate = new byte[(int)file.length()];
				fis.read(htmlTemplate);
				fis.close();
			} catch (IOException e) {
				LogQ.error(new LoggedException("read html file error", e));
				return false;
			}
		} else {
			LogQ.error("html template file error: " + file);
			return false;
		}
		return true;
	}
	public HttpStatusSession (Selector selector, MessagePool bufferFactory, ConnectionListener listener, SocketChannel channel) {
		super(selector, bufferFactory, listener, channel);
		codec = new FixedHeaderCodec(0);
		protocol = codec;
		this.timeoutMillis = TimeUtils.secondsToMillis(60);
		if (channel != null)
			this.onServerConnect(channel);
	}
	@Override
	public void onServerConnect(SocketChannel channel) {
		// The accepted channel is wrapped and marked ready right away, since no connect step
		// follows.
		connection = new TcpChannel(channel);
		connection.markReady();
		try {
			// A URI that cannot be built is ignored, and the session carries on without it.
			connection.setUri(new URI("http:/" + channel.getRemoteAddress()));
		} catch (URISyntaxException | IOException e) {
		}
		// Both timestamps are set so the idle timeout in onTick counts from the moment of
		// connection.
		super.markReadTime();
		super.markWriteTime();
		try {
			started = false;
			// The stream is created once and reused, with leftover buffers released before reading
			// starts.
			if (this.channel == null)
				this.channel = new MessageStream(bufferFactory, protocol, connection);
			this.channel.releaseBuffers();
			connection.setSending(true);
			super.updateInterest(SelectionKey.OP_READ);
			this.channel.flush();
		} catch (Exception e) {
			// Any setup failure closes the session and reports the error to the owner.
			this.close();
			owner.onError(new LoggedException ("onServerConnect error", e));
		}
	}
	@Override
	protected PooledMessage handleMessage(PooledMessage message) {
		// The request content is never inspected; any inbound message triggers one full response.
		message.release();
		if (htmlTemplate != null) {
			sendStatusPage();
		} else {
			sendStatusJson();
		}
		return null;
	}
	
	private void sendStatusJson() {
		JSONObject json = StatsCollector.getInstance().getJson();
		if (json == null) {
			sendError(404, "NotFound");
			return;
		}
		String msg = json.toString();
		StringBuffer str = new StringBuffer(4096);
		str.append("HTTP/1.1 200 OK\r\n");
		str.append("Server: Ldds\r\n");
		str.append("Content-Type: application/json;charset=UTF-8\r\n");
		// Content-Length counts UTF-8 bytes, not characters; e.g. a 3-character body holding one
		// Chinese character is 5 bytes.
		str.append("Content-Length:").append(msg.getBytes(StandardCharsets.UTF_8).length).append("\r\n");
		str.append("\r\n");
		str.append(msg);
		
		PooledMessage pMsg = bufferFactory.acquire();
		ByteBuffer buf = pMsg.getBuffer();
		try {
			// A response larger than the pooled buffer throws here, and the buffer is then
			// released and a 404 sent instead.
			buf.put(str.toString().getBytes("UTF-8"));
			buf.flip();
			super.sendMessage(pMsg);
		} catch (Exception e) {
			pMsg.release();
			sendError(404, "NotFound");
		} 
	}
	private void sendStatusPage() {
		StringBuffer header = new StringBuffer(4096);
		header.append("HTTP/1.1 200 OK\r\n");
		header.append("Server: Ldds\r\n");
		header.append("Content-Type: text/html;charset=UTF-8\r\n");
		
		StringBuffer body = new StringBuffer(4096);
		BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(htmlTemplate), ByteUtils.UTF8));
		String line = null;
		while (true) {
			try {
				line = reader.readLine();
			} catch (IOException e) {
				LogQ.error(new LoggedException("read html line error", e));
				sendError(404, "NotFound");
				break;
			}
			if (line == null)
				break;
			// the marker line is replaced by the current status as a script variable
			if (line.equals("<!--##insert status json here##-->")) {
				JSONObject json = StatsCollector.getInstance().getJson();
				// When the stats are null, the marker line is dropped with nothing in its place.
				if (json != null) {
					body.append("var moniterStatus = ");
					body.append(json.toString());
					body.append(";\r\n");
				}
			} else {
				// Every template line is re-terminated with CRLF, whatever its original line
				// ending.
				body.append(line).append("\r\n");
			}
		}
		try {
			// The length is taken from the finished body so it matches the bytes written below.
			header.append("Content-Length:").append(body.toString().getBytes("UTF-8").length).append("\r\n");
		} catch (UnsupportedEncodingException e1) {
		}
		header.append("\r\n");
		
		PooledMessage pMsg = bufferFactory.acquire();
		ByteBuffer buf = pMsg.getBuffer();
		try {
			buf.put(header.toString().getBytes("UTF-8"));
			buf.put(body.toString().getBytes("UTF-8"));
			buf.flip();
			super.sendMessage(pMsg);
		} catch (Exception e) {
			pMsg.release();
			sendError(404, "NotFound");
		} 
	}
	
	private void sendError(int errorCode, String message) {
		StringBuffer str = new StringBuffer(128);
		str.append("HTTP/1.1 ").append(errorCode).append(" ").append(message).append("\r\n");
		// The error reply has only a status line and a Server header, with no body.
		str.append("Server: Ldds\r\n\r\n");
		PooledMessage pMsg = bufferFactory.acquire();
		ByteBuffer buf = pMsg.getBuffer();
		buf.put(str.toString().getBytes());
		buf.flip();
		super.sendMessage(pMsg);
	}
	@Override
	public void onTick(long currentTime) {
		if (connection == null || !connection.isOpen())
			return;
		// A connection is closed once nothing has been written for half of timeoutMillis:
		// configure sets 1000, giving 500, while otherwise the constructor's value applies. The
		// owner is then told through onMessage(null). The base onTick is not called, so this check
		// is the only timed behaviour.
		if (this.timeoutMillis > 0 && (currentTime > lastWriteTime + this.timeoutMillis / 2)) {
			this.close();
			if (this.owner != null)
				this.owner.onMessage(null);
		}
	}
	@Override
	public boolean configure(JSONObject config) {
		timeoutMillis = 1000;
		return true;
	}
}
