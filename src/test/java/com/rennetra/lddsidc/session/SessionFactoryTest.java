/*
 * Checks SessionFactory.create against a table of every conversation name, in the spelling a conf
 * may use, and both roles. Each row gives the expected server class and client class, and null
 * means create must return null for that name and role. One pool, selector and no-op owner are
 * shared across all calls.
 */
package com.rennetra.lddsidc.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;

import java.net.URI;
import java.nio.channels.Selector;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SessionFactoryTest {

	/** Every conversation name a conf can give, as a user may spell it, with the class per role (null: none). */
	private static final Object[][] TABLE = {
		{ "LDDS", HeartbeatSession.class, SubscribeSession.class },
		{ "dualldds", null, DualConversationHub.class },
		{ "LDDSRTS", null, LddsRetransmitter.class },
		{ "JSE", null, JseSession.class },
		{ "STEP", StepServerSession.class, StepClientSession.class },
		{ "SJS", DecompressingConnection.class, SessionConnection.class },
		{ "SJSSTEP", SjsStepServerSession.class, FixtSession.class },
		{ "EZEI", FixSession.class, EzeiFixSession.class },
		{ "EZEIBIN", EzeiBinSession.class, EzeiClient.class },
		{ "EZEITOBIN", EzeiBinToShSession.class, null },
		{ "MDGW", null, BinarySession.class },
		{ "EZEIBINFAST", null, EzeiClient.class },
		{ "BINARY", BinarySession2.class, null },
		{ "FASTTOBIN", FastToShSession.class, null },
		{ "raw", SinkConnection.class, FastConnection.class },
		{ "PIPE", PipeConversation.class, PipeConversation.class },
		{ "ZBX", StatusClientSession.class, StatusClientSession.class },
		{ "HTTP", HttpStatusSession.class, null },
		{ "McastLdds", ThrottledSession.class, null },
		{ "NOSUCH", null, null },
	};

	@Test
	void givesTheListedSessionForEveryNameAndRole() throws Exception {
		MessagePool pool = new MessagePool();
		pool.configure(new JSONObject("{\"size\":4,\"bufferSize\":4096}"));
		// The owner ignores every event except onMessage, which releases each message back to the
		// four-slot pool.
		ConnectionListener owner = new ConnectionListener() {
			public void onConnect(URI a, String d) { }
			public void onDisconnect(URI a, String d) { }
			public void onMessage(PooledMessage m) { m.release(); }
			public void onError(LoggedException ex) { }
			public void onClose() { }
		};
		try (Selector selector = Selector.open()) {
			for (Object[] row : TABLE) {
				// Role 0 is the server and role 1 the client, so row[1 + role] picks column 1 or 2
				// of the table.
				for (int role = 0; role < 2; role++) {
					boolean isServer = role == 0;
					Session s = SessionFactory.create((String) row[0], isServer, selector, pool, owner, null);
					String what = row[0] + (isServer ? " server" : " client");
					// A null entry, as for "NOSUCH" in both roles, means no session may be built.
					if (row[1 + role] == null) {
						assertNull(s, what);
					} else {
						// Turning a null session into a null class makes an unexpected null fail
						// as an unequal value labelled with the name and role, rather than as a
						// NullPointerException.
						assertEquals(row[1 + role], s == null ? null : s.getClass(), what);
					}
				}
			}
		}
	}
}
