/*
 * Answers each HTTP request on the connection with one status reply and ignores the request
 * content. When loadTemplate has stored an HTML template, the reply is that page with a
 * status-JSON script line spliced in at a marker line; otherwise the reply is the StatsCollector
 * JSON itself. Each reply, including the 404 sent on failure, is built as a string, encoded into
 * one pooled buffer and handed to the inherited handleIncoming. htmlTemplate is static, so one
 * loadTemplate call switches every session to HTML mode. onTimeout closes connections that have
 * gone half the timeout without a write.
 */
package com.rennetra.lddsidc.binary;

import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.protocol.PlainCodec;
import com.rennetra.lddsidc.stats.StatsCollector;
import com.rennetra.lddsidc.transport.MessageStream;
import com.rennetra.lddsidc.transport.TcpChannel;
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
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class HttpStatusSession extends SocketConnection {
	/**
	 * Shared by all sessions; while null, requests get the bare JSON reply.
	 */
	private static byte[] htmlTemplate = null;
	PlainCodec pendingBuffer = null;

	/**
	 * Returns false and leaves the previous template in place if the path is missing, is a
	 * directory or the read throws; on success it replaces the shared template, sized to the file
	 * length cast to int.
	 */
	public static boolean loadTemplate(String fileName) {
		File file = new File(fileName);
		if (!file.exists() || file.isDirectory()) {
			LogQ.error("html template file error: " + file);
			return false;
		}
		try {
			FileInputStream fin = new FileInputStream(file);
			htmlTemplate = new byte[(int) file.length()];
			fin.read(htmlTemplate);
			fin.close();
			return true;
		} catch (IOException ex) {
			LogQ.e(new LoggedException("read html file error", ex));
		}
		return false;
	}

	/**
	 * The default timeout is 60 seconds; with a null channel, acceptChannel is not run here.
	 */
	public HttpStatusSession(Selector selector, MessagePool bufferPool, SessionListener listener, SocketChannel channel) {
		super(selector, bufferPool, listener, channel);
		pendingBuffer = new PlainCodec(0);
		parser = pendingBuffer;
		timeout = TimeUtils.secondsToMillis(60);
		if (channel != null)
			acceptChannel(channel);
	}

	@Override
	public void acceptChannel(SocketChannel channel1) {
		transport = new TcpChannel(channel1);
		transport.setMessage();
		try {
			// Any exception from reading the address or parsing the URI is ignored, so the URI
			// stays unset in that case.
			transport.setURI(new URI("http:/" + channel1.getRemoteAddress()));
		} catch (URISyntaxException | IOException e) {
		}
		this.updateReadTime();
		this.updateWriteTime();
		try {
			this.active = false;
			// An existing stream is reused and only resumed.
			if (this.stream == null) {
				this.stream = new MessageStream(bufferPool, this.parser, this.transport);
			}
			this.stream.resume();
			this.transport.setSendMode(true);
			super.setInterest(1);
			this.stream.drainWriteList();
		} catch (Exception ex) {
			// Any setup failure closes the session and reports to the listener.
			this.close();
			listener.onError(new LoggedException("onServerConnect error", ex));
		}
	}

	@Override
	protected PooledMessage processIncoming(PooledMessage msg) {
		// The request buffer is released at once; its content never affects the reply.
		msg.release();
		if (htmlTemplate != null) {
			sendHtmlPage();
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
		String jsonStatus = json.toString();
		StringBuffer sb = new StringBuffer(4096);
		sb.append("HTTP/1.1 200 OK\r\n");
		sb.append("Server: Ldds\r\n");
		sb.append("Content-Type: application/json;charset=UTF-8\r\n");
		// Content-Length here counts the UTF-8 bytes of the JSON string.
		sb.append("Content-Length:").append(jsonStatus.getBytes(StandardCharsets.UTF_8).length).append("\r\n");
		sb.append("\r\n");
		sb.append(jsonStatus);
		// Headers and body must fit in one pooled buffer; if put throws, the buffer is released
		// and a 404 goes out instead.
		PooledMessage mm = bufferPool.allocate();
		ByteBuffer bb = mm.getByteBuffer();
		try {
			bb.put(sb.toString().getBytes("UTF-8"));
			bb.flip();
			super.handleIncoming(mm);
		} catch (Exception e1) {
			mm.release();
			sendError(404, "NotFound");
		}
	}

	private void sendHtmlPage() {
		StringBuffer sb = new StringBuffer(4096);
		sb.append("HTTP/1.1 200 OK\r\n");
		sb.append("Server: Ldds\r\n");
		sb.append("Content-Type: text/html;charset=UTF-8\r\n");
		StringBuffer outputHtml = new StringBuffer(4096);
		String line = null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(htmlTemplate), ByteUtils.UTF8));
		while (true) {
			try {
				if ((line = reader.readLine()) == null)
					break;
			} catch (IOException e1) {
				LogQ.e(new LoggedException("read html line error", e1));
				sendError(404, "NotFound");
				break;
			}
			// The marker line must match exactly, with no surrounding whitespace; with no JSON
			// available it is dropped without a replacement.
			if (line.equals("<!--##insert status json here##-->")) {
				JSONObject json = StatsCollector.getInstance().getJson();
				if (json != null) {
					outputHtml.append("var moniterStatus = ");
					outputHtml.append(json.toString());
					outputHtml.append(";\r\n");
				}
			} else {
				// Each line is re-terminated with CRLF, so Content-Length must be measured on this
				// rebuilt text and not on the template bytes.
				outputHtml.append(line);
				outputHtml.append("\r\n");
			}
		}
		try {
			// Counts UTF-8 bytes, not characters: a body holding one "é" plus CRLF gives 4.
			sb.append("Content-Length:").append(outputHtml.toString().getBytes("UTF-8").length).append("\r\n");
		} catch (UnsupportedEncodingException e) {
		}
		sb.append("\r\n");
		PooledMessage mm = bufferPool.allocate();
		ByteBuffer bb = mm.getByteBuffer();
		try {
			bb.put(sb.toString().getBytes("UTF-8"));
			bb.put(outputHtml.toString().getBytes("UTF-8"));
			bb.flip();
			super.handleIncoming(mm);
		} catch (Exception e1) {
			mm.release();
			sendError(404, "NotFound");
		}
	}

	/**
	 * Sends only a status line and the Server header, with no body.
	 */
	private void sendError(int code, String error) {
		StringBuffer sb = new StringBuffer(128);
		sb.append("HTTP/1.1 ").append(code).append(" ").append(error).append("\r\n");
		sb.append("Server: Ldds\r\n");
		sb.append("\r\n");
		PooledMessage mm = bufferPool.allocate();
		ByteBuffer bb = mm.getByteBuffer();
		bb.put(sb.toString().getBytes());
		bb.flip();
		super.handleIncoming(mm);
	}

	@Override
	public void onTimeout(long now) {
		if (transport == null || !transport.isOpen()) {
			return;
		}
		// Closes once more than half the timeout has passed since the last write: 30 seconds with
		// the 60-second default, 500 ms after configure. The listener then gets onMessage(null).
		if (timeout > 0 && now > lastWriteTime + timeout / 2) {
			close();
			if (listener != null) {
				listener.onMessage(null);
			}
		}
	}

	@Override
	public boolean configure(JSONObject params) {
		// The params are ignored; configuring always sets a one-second timeout.
		timeout = 1000;
		return true;
	}

}
