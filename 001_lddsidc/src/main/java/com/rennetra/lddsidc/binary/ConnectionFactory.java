/*
 * Maps a protocol name, matched case-insensitively, and a server or client mode to a session
 * object. Server-mode sessions receive the accepted SocketChannel, while client-mode sessions get
 * none. Names are checked in order and the first match returns. A name with no class for the
 * requested mode falls through to null, so callers must check the result.
 */
package com.rennetra.lddsidc.binary;

import com.rennetra.lddsidc.buffer.MessagePool;

import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * 构造消息通道.
 */
public class ConnectionFactory {
	/**
	 * 按名称和模式构造通道, 不支持的组合返回null.
	 */
	public static NetworkSession createConnection(String name, boolean serverMode, Selector selector,
			MessagePool pool, SessionListener listener, SocketChannel sc) {

		// name must not be null, since equalsIgnoreCase is called on it.
		if (name.equalsIgnoreCase("LDDS")) {
			if (serverMode) {
				return new LddsSession(selector, pool, listener, sc);
			} else {
				return new SubscribeSession(selector, pool, listener);
			}
		}
		if (name.equalsIgnoreCase("DUALLDDS")) {
			if (serverMode) {
				// DUALLDDS, LDDSRTS, JSE and EZEIBIN exist only as clients, and server mode
				// returns null for them.
				return null;
			} else {
				return new DualUriConversation(selector, pool, listener);
			}
		}
		if (name.equalsIgnoreCase("LDDSRTS")) {
			if (serverMode) {
				return null;
			} else {
				return new LddsRetrans(selector, pool, listener);
			}
		}
		if (name.equalsIgnoreCase("JSE")) {
			if (serverMode) {
				return null;
			} else {
				return new JseSession(selector, pool, listener);
			}
		}
		if (name.equalsIgnoreCase("STEP")) {
			if (serverMode) {
				return new StepServerSession(selector, pool, listener, sc);
			} else {
				return new StepClientSession(selector, pool, listener);
			}
		}
		if (name.equalsIgnoreCase("SJS")) {
			if (serverMode) {
				return new SjsConnection(selector, pool, listener, sc);
			} else {
				return new FixConnection(selector, pool, listener);
			}
		}
		if (name.equalsIgnoreCase("SJSSTEP")) {
			if (serverMode) {
				return new FixtServerSession(selector, pool, listener, sc);
			} else {
				return new FixtClientSession(selector, pool, listener);
			}
		}
		if (name.equalsIgnoreCase("EZEI")) {
			if (serverMode) {
				return new FixSocketConversation(selector, pool, listener, sc);
			} else {
				return new FixConversation(selector, pool, listener);
			}
		}
		if (name.equalsIgnoreCase("EZEIBIN")) {
			if (serverMode) {
				return null;
			} else {
				return new EzeiConversation(selector, pool, listener);
			}
		}
		if (name.equalsIgnoreCase("EZEITOBIN")) {
			// EZEITOBIN and FASTTOBIN are server-only. In client mode they fall through the
			// remaining checks and end at null.
			if (serverMode) {
				return new EzeiBinToShConversation(selector, pool, listener, sc);
			}
		}
		if (name.equalsIgnoreCase("BINARY")) {
			if (serverMode) {
				return new BinaryServerSession(selector, pool, listener, sc);
			} else {
				return new BinaryClient(selector, pool, listener);
			}
		}
		if (name.equalsIgnoreCase("FASTTOBIN")) {
			if (serverMode) {
				return new FastToShConversation(selector, pool, listener, sc);
			}
		}
		if (name.equalsIgnoreCase("RAW")) {
			if (serverMode) {
				return new RawConnection(selector, pool, listener, sc);
			} else {
				return new MessageConversation(selector, pool, listener);
			}
		}
		if (name.equalsIgnoreCase("PIPE")) {
			// PIPE ignores the mode and takes neither the selector nor the channel.
			return new PipeConversation(pool, listener);
		}
		if (name.equalsIgnoreCase("ZBX")) {
			// ZBX is client-only, while HTTP and MCastLDDS are server-only.
			if (!serverMode) {
				return new StatusSession(selector, pool, listener);
			}
		}
		if (name.equalsIgnoreCase("HTTP")) {
			if (serverMode) {
				return new HttpStatusSession(selector, pool, listener, sc);
			}
		}
		if (name.equalsIgnoreCase("MCastLDDS")) {
			if (serverMode) {
				return new McastSession(selector, pool, listener, sc);
			}
		}

		// Reached for unknown names and for any mode a known name does not support.
		return null;
	}

}
