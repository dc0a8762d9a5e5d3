/*
 * Server-side session whose configure runs the base setup and then installs a FrameTranslator as
 * converter. The result of its accepts(null) decides success, and any exception is logged and
 * reported as failure.
 */
package com.rennetra.lddsidc.binary;

import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.translator.frame.FrameTranslator;
import com.rennetra.lddsidc.logger.LogQ;

import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.json.JSONObject;

/**
 * 用于接收ezei格式的证券消息<br>
 *
 */
public class EzeiBinToShConversation extends BinaryServerSession {
	public EzeiBinToShConversation(Selector selector, MessagePool connector,
			SessionListener listener, SocketChannel channel) {
		super(selector, connector, listener, channel);
	}

	@Override
	public boolean configure(JSONObject config) {
		try {
			if (!super.configure(config)) {
				return false;
			}
			
			converter = new FrameTranslator();
			return converter.accepts(null);
		} catch (Exception ex) {
			LogQ.error("EzeiBinToSHBinary init error, " + ex.getMessage());
		}
		return false;
	}
}
