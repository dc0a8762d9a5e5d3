/*
 * Maps a session type name and role to a concrete Session. Server roles receive the accepted
 * SocketChannel, while client roles get only the selector, pool and owner. A type or role
 * combination without an implementation falls through to null, so callers must check the result.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.sequence.MessagePool;

import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class SessionFactory
{
	public static Session create(String type, boolean isServer, Selector selector, MessagePool bufferFactory, ConnectionListener owner, SocketChannel channel)
	{
		// Names compare case-insensitively, and a null type throws NullPointerException here.
		if (type.equalsIgnoreCase("LDDS"))
		{
			if (isServer)
			{
				return new HeartbeatSession(selector, bufferFactory, owner, channel);
			} else
			{
				return new SubscribeSession(selector, bufferFactory, owner);
			}
		}else if (type.equalsIgnoreCase("DUALLDDS"))
		{
			// DUALLDDS, LDDSRTS, JSE, MDGW and EZEIBINFAST exist only as clients, and their server
			// role returns null.
			if (isServer)
			{
				return null;
			}
			return new DualConversationHub(selector, bufferFactory, owner);
		}else if (type.equalsIgnoreCase("LDDSRTS"))
		{
			if (isServer)
			{
				return null;
			}else {
				return new LddsRetransmitter(selector, bufferFactory, owner);
			}
		}
		else if (type.equalsIgnoreCase("JSE"))
		{
			if (isServer)
			{
				return null;
			}
			return new JseSession(selector, bufferFactory, owner);
		} else if (type.equalsIgnoreCase("STEP"))
		{
			if (isServer)
			{
				return new StepServerSession(selector, bufferFactory, owner, channel);
			} else
			{
				return new StepClientSession(selector, bufferFactory, owner);
			}
		} else if (type.equalsIgnoreCase("SJS"))
		{
			if (isServer)
			{
				return new DecompressingConnection(selector, bufferFactory, owner, channel);
			} else
			{
				return new SessionConnection(selector, bufferFactory, owner);
			}
		} else if (type.equalsIgnoreCase("SJSSTEP"))
		{
			if (isServer)
			{
				return new SjsStepServerSession(selector, bufferFactory, owner, channel);
			} else
			{
				return new FixtSession(selector, bufferFactory, owner);
			}
		} else if (type.equalsIgnoreCase("EZEI"))
		{
			if (isServer)
			{
				return new FixSession(selector, bufferFactory, owner, channel);
			} else
			{
				return new EzeiFixSession(selector, bufferFactory, owner);
			}
		} else if (type.equalsIgnoreCase("EZEIBIN"))
		{
			if (isServer)
			{
				return new EzeiBinSession(selector, bufferFactory, owner, channel);
			} else
			{
				return new EzeiClient(selector, bufferFactory, owner);
			}
		} else if (type.equalsIgnoreCase("EZEITOBIN"))
		{
			// EZEITOBIN, FASTTOBIN and HTTP exist only as servers, and their client role falls
			// through to null.
			if (isServer)
				return new EzeiBinToShSession(selector, bufferFactory, owner, channel);
		} else if (type.equalsIgnoreCase("MDGW"))
		{
			if (isServer)
			{
				return null;
			} else
			{
				return new BinarySession(selector, bufferFactory, owner);
			}
		} else if (type.equalsIgnoreCase("EZEIBINFAST"))
		{
			if (isServer)
			{
				return null;
			} else
			{
				// The owner is wrapped so messages from EzeiClient pass through the FAST
				// conversion before reaching it.
				final ConnectionListener relay = new FastTemplateHandler(owner);
				return new EzeiClient(selector, bufferFactory, relay);
			}
		} else if (type.equalsIgnoreCase("BINARY"))
		{
			if (isServer)
			{
				return new BinarySession2(selector, bufferFactory, owner, channel);
			} else
			{
				return null;
			}
		} else if (type.equalsIgnoreCase("FASTTOBIN"))
		{
			if (isServer)
				return new FastToShSession(selector, bufferFactory, owner, channel);
		} else if (type.equalsIgnoreCase("RAW"))
		{
			if (isServer)
			{
				return new SinkConnection(selector, bufferFactory, owner, channel);
			} else
			{
				return new FastConnection(selector, bufferFactory, owner);
			}
		} else if (type.equalsIgnoreCase("PIPE"))
		{
			// PIPE ignores the role, selector and channel.
			return new PipeConversation(bufferFactory, owner);
		} else if (type.equalsIgnoreCase("ZBX"))
		{
			// ZBX dials out in either role: MonitorThread's pubs ask for the server role. MCastLDDS
			// exists only as a server.
			return new StatusClientSession(selector, bufferFactory, owner);
		} else if (type.equalsIgnoreCase("HTTP"))
		{
			if (isServer)
			{
				return new HttpStatusSession(selector, bufferFactory, owner, channel);
			}
		} else if (type.equalsIgnoreCase("MCastLDDS"))
		{
			if (isServer)
			{
				return new ThrottledSession(selector, bufferFactory, owner, channel);
			}
		}
		
		// Unknown type names also end up here.
		return null;
	}
}
