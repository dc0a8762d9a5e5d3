/*
 * Converts FAST-encoded messages from a connection before passing them to the next listener;
 * connect, disconnect, error and close events are forwarded unchanged. Each message must first
 * pass a frame-header check against fastParams. It is then parsed by the converter built in
 * onConnect, and its buffer is rewritten in place with the first parsed record. configure must run
 * before onConnect, because the converter is built from the template name and connection context
 * set there. A buffer that is not forwarded is released here, so ownership passes to next only on
 * success.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.boot.JsonConfigurable;
import com.rennetra.lddsidc.ezei.fix.FixMessageCodec;
import com.rennetra.lddsidc.ezei.message.EzeiMessage;
import com.rennetra.lddsidc.ezei.message.MessageConverter;
import com.rennetra.lddsidc.ezei.message.MessageParser;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.timeout.ConnectionContext;
import com.rennetra.lddsidc.utils.BufferReads;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;

import org.json.JSONObject;

/*
* FastTemplateHandler functions as a ConnectionListener: it converts FAST messages
* with MessageConverter and hands the result over to the next listener.
*/
public class FastTemplateHandler implements JsonConfigurable, ConnectionListener
{
	protected final ConnectionListener next;
	protected String templateName;
	/**
	 * Shared per handler; fastConvert reads its category, message type, sequence and source id
	 * after the header check.
	 */
	protected FrameHeader fastParams = new FrameHeader();
	protected LddsCodec decoder = new LddsCodec();
	/**
	 * Writes the output record; its compression follows the "compress" option.
	 */
	private LddsCodec compressor = new LddsCodec();
	protected ConnectionContext connectionContext;
	private MessageParser converter;
	private FixMessageCodec fixCodec;
	
	public FastTemplateHandler(ConnectionListener next)
	{
		this.next = next;
	}
	
	@Override
	public void onConnect(URI socketAddress, String description)
	{
		// A fresh codec and converter are built on every connect, so state from an earlier
		// connection is not reused.
		fixCodec = new FixMessageCodec();
		converter = new MessageConverter(templateName, fixCodec, connectionContext);
		next.onConnect(socketAddress, description);
	}
	@Override
	public void onDisconnect(URI socketAddress, String description)
	{
		next.onDisconnect(socketAddress,description);
	}
	
	@Override
	public void onMessage(PooledMessage buffer)
	{
		if (!BufferReads.matchesHeader(buffer, fastParams)) 
		{
			buffer.release();
			return;
		}
		else 
		{
			fastConvert(buffer);
			return;
		}
	}

	protected void fastConvert(PooledMessage buffer)
	{
		ByteBuffer rawBuffer = buffer.getBuffer();
		try 
		{
			EzeiMessage m = converter.parse(rawBuffer, fastParams.getCategory());
			if (m == null) 
			{
				LogQ.warn("fast convert failed");
				buffer.release();
				return;
			}
			
			// Only the first record is forwarded; any further records in the parsed message are
			// dropped.
			List<byte[]> l = m.getRecords();
			if (l.size() <= 0) 
			{
				LogQ.warn("fast convert failed");
				buffer.release();
				return;
			}
			
			// Clears position and limit so the record is written over the original bytes of the
			// same pooled buffer.
			rawBuffer.clear();
			byte[] b = l.get(0);
			compressor.writeBufferedRecord(buffer, ByteBuffer.wrap(b), 0, fastParams.getMsgType(), 
					fastParams.getCategory(), fastParams.getSequence(), fastParams.getSourceId());

			next.onMessage(buffer);
		} 
		catch (Exception ex) 
		{
			LogQ.error(new LoggedException("fast convert error.", ex));
			buffer.release();
		}
	}

	@Override
	public void onError(LoggedException ex)
	{
		next.onError(ex);
	}

	@Override
	public void onClose() 
	{
		next.onClose();
	}
	
	@Override
	public boolean configure(JSONObject json)
	{
		templateName = json.optString("fastTemplate");
		boolean compressed = json.optBoolean("compress", false);
		// specify if we want to compress output
		compressor.setCompressionEnabled(compressed); 
		
		decoder.setHeader(fastParams); 
		decoder.setCompressionEnabled(true);
		// org.json's get throws JSONException when the key is missing, and the cast fails if the
		// value is not a ConnectionContext.
		connectionContext = (ConnectionContext) json.get("connection_context");
		return true;
	}
}
