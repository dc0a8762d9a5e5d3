/*
 * Adapts a pipe created by PipeFactory into a polled, receive-only session. configure builds the
 * pipe, a map from message type to category, and one sequence counter per category. open and
 * stop open and close the pipe. onTick drains every packet the pipe has ready, and LddsCodec
 * wraps each mapped packet into a pooled message with its category, that category's next sequence
 * number and the configured source id, then hands it to the listener. configure must succeed
 * before any other call, because pipe and both maps stay null until then.
 */
package com.rennetra.lddsidc.session;

import com.sse.idc.common.ApplicationContext;
import com.sse.idc.common.IDCLauncher;
import com.sse.idc.common.mmb.AdminClient;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.sseinfonet.ce.IPipe;
import com.sseinfonet.ce.PipeFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.SelectionKey;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.utils.TimeUtils;

/**
 * 管道连接会话
 */
public class PipeConversation implements Session {

	/**
	 * Every message built in onTick, data or heartbeat, is acquired from this pool before it is
	 * handed to the listener.
	 */
	protected MessagePool messageFactory;

	protected ConnectionListener listener;

	/**
	 * Writes packets and heartbeats into pooled messages; configure turns compression on or off
	 * from the compress flag.
	 */
	private LddsCodec messageBuilder = new LddsCodec();

	protected IPipe pipe;

	protected String errorText = "";
	/**
	 * pipe.read fills this array: header[0] > 0 means a packet was read, and header[2] is its
	 * message type; both are passed on to writeBufferPacket.
	 */
	protected int[] header = new int[10];
	// 262144
	protected byte[] buffer = new byte[1024 * 256];

	/**
	 * Maps category id to the next sequence number for that category; open resets every entry to
	 * 0.
	 */
	protected Map categoryCounts;
	/**
	 * Maps message type to category id; packets whose type is not a key are dropped.
	 */
	protected Map msgTypeCategory;
	private URI uri;
	private int sourceId = 0;

	protected boolean open = false;
	/**
	 * Last return codes of pipe.open and pipe.close; 0 means success, and -1 means no attempt
	 * since the opposite transition. They make open and stop return early once they have
	 * already succeeded.
	 */
	protected int openResult = -1;
	protected int closeResult = -1;
	/**
	 * Time of the last packet or heartbeat, compared with the now passed to onTick; open sets it
	 * to System.currentTimeMillis().
	 */
	private long lastActivity = 0;
	/**
	 * heartbeatInt, given in seconds, held in milliseconds; 0 disables heartbeats.
	 */
	private int heartbeatInterval = 0;

	public PipeConversation(MessagePool messageFactory,
			ConnectionListener listener) {
		super();
		this.messageFactory = messageFactory;
		this.listener = listener;
	}

	/**
	 * Returns null for unmapped types, so no pool message is used for them. Otherwise the
	 * category's current count becomes the sequence number and count+1 is stored back. Example: a
	 * type in category 3 whose count is 7 is numbered 7, and the count becomes 8.
	 */
	private PooledMessage buildMessage(int header[], byte[] data) {
		if (!this.msgTypeCategory.containsKey(header[2])) {
			return null;
		}
		int category = (Integer) this.msgTypeCategory.get(header[2]);
		int sn = (Integer) categoryCounts.get(category);
		PooledMessage message = messageFactory.acquire();
		this.messageBuilder.writeBufferPacket(message, header[2], header[0],
				category, sn, this.sourceId, data);
		categoryCounts.put(category, ++sn);
		return message;
	}

	@Override
	public void onAccept(SelectionKey key) {
	}

	@Override
	public void onConnect(SelectionKey key) {
	}

	@Override
	public void onTick(long now) {
		// Keeps reading while packets arrive, so one tick drains everything the pipe has ready;
		// the first empty read ends the tick.
		while (open) {
			int result = pipe.read(this.header, this.buffer);
			if (header[0] > 0) {
				PooledMessage message = buildMessage(header, buffer);
				if (message != null) {
					listener.onMessage(message);
				}
				lastActivity = now;
			} else {
				// An empty read with a nonzero result is a status or error; its text is kept in
				// errorText and logged.
				if (result != 0) {
					this.errorText = pipe.getErrorText(result);
					logReadResult(result, errorText);
				}

				// A heartbeat is sent only on an empty read once more than heartbeatInterval has
				// passed. Example: interval 3000 and lastActivity 10000 give a heartbeat at now
				// 13001 but not at 13000.
				if (heartbeatInterval > 0
						&& now > (lastActivity + heartbeatInterval)) {
					PooledMessage message = this.messageFactory.acquire();
					messageBuilder.writeHeartbeat(message);
					listener.onMessage(message);
					lastActivity = now;
				}

				break;
			}
		}

	}

	/**
	 * The log level follows the code's range: 40000–59999 is error, 60000–69999 is warn, and
	 * everything else is info. onTick calls this only with nonzero results.
	 */
	private void logReadResult(int result, String errorText) {
		if (result == 0) {
			LogQ.info("pipe read info:" + errorText);
		} else if ((result >= 40000) && (result <= 49999)) {
			LogQ.error("pipe read error:" + errorText);
		} else if ((result >= 50000) && (result <= 59999)) {
			LogQ.error("pipe read error:" + errorText);
		} else if ((result >= 60000) && (result <= 69999)) {
			LogQ.warn("pipe read warn:" + errorText);
		} else if ((result >= 70000) && (result <= 79999)) {
			LogQ.info("pipe read info:" + errorText);
		} else {
			LogQ.info("pipe read info:" + errorText);
		}
	}

	@Override
	public void onRead(SelectionKey key) {

	}

	@Override
	public void onWrite(SelectionKey key) {
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean configure(JSONObject session) {
		// Every setting comes from the params object, which must exist.
		JSONObject config = session.getJSONObject("params");
		// 是否压缩
		messageBuilder.setCompressionEnabled(config.optBoolean("compress",
				false));
		this.sourceId = config.optInt("sourceID", 0);
		this.heartbeatInterval = TimeUtils.secondsToMillis(config.optInt("heartbeatInt", 0));

		// Names the pipe implementation for PipeFactory, and also serves as the URI when the
		// session has no uri.
		String classname = config.getString("class");
		try {
			// A malformed URI is only logged; uri stays null, and toString then prints just
			// "uri:".
			uri = new URI(session.optString("uri", classname));
		} catch (URISyntaxException e) {
			LogQ.info(new LoggedException("uri error", e));
		}
		try {
			this.pipe = PipeFactory.createPipe(classname);
		} catch (InstantiationException e) {
			LogQ.error(new LoggedException("PipeConversation.init() error:", e));
			return false;
		} catch (IllegalAccessException e) {
			LogQ.error(new LoggedException("PipeConversation.init() error:", e));
			return false;
		} catch (UnsatisfiedLinkError e) {
			LogQ.error(new LoggedException("PipeConversation.init() error:", e));
			return false;
		}
		// Both maps are rebuilt on each configure, so earlier counters and mappings are discarded.
		this.categoryCounts = new HashMap();
		this.msgTypeCategory = new HashMap();

		int number = 0;
		try {
			// Any lookup or parse failure, or a count of zero or less, makes configure return
			// false.
			number = Integer.parseInt((String) config
					.getString("category.number"));
		} catch (Exception e) {
			LogQ.error("PipeConversation.init(): invalid number format or no value for category.number in properties");
			return false;
		}
		if (number <= 0) {
			LogQ.error("PipeConversation.init(): invalid input for category.number (<=0) in properties");
			return false;
		}

		int categoryId = 0;
		// Entry i is described by category.id.i, which must be positive, and category.msgtype.i, a
		// list of types separated by "|".
		for (int i = 0; i < number; ++i) {
			// 获得categoryid
			try {
				categoryId = Integer.parseInt((String) config
						.getString("category.id." + i));
			} catch (Exception e) {
				LogQ.error("PipeConversation.init(): invalid number format or no value for category.id."
						+ i + " in properties");
				return false;
			}

			if (categoryId <= 0) {
				LogQ.error("PipeConversation.init(): invalid input for category.id."
						+ i + " (<=0) in properties");
				return false;
			}
			this.categoryCounts.put(categoryId, 0);

			// 获得msgtype 列表
			String str = "";
			try {
				str = (String) config.getString("category.msgtype." + i);
			} catch (Exception e) {
				LogQ.error("PipeConversation.init(): no value for category.msgtype."
						+ i + " in properties");
				return false;
			}
			if ((str == null) || (str.equals(""))) {
				LogQ.error("PipeConversation.init(): value of category.msgtype."
						+ i + " is empty in properties");
				return false;
			}
			String[] items = new String[0];
			items = str.split("\\|");
			for (int j = 0; j < items.length; j++) {
				// Each item needs at least three characters; the first two are skipped and the
				// rest is parsed as the type, so "ab123" maps type 123. A type listed again in a
				// later category takes that later category.
				if (items[j].length() < 3) {
					LogQ.error("PipeConversation.init(): illage msgtype:"
							+ items[j]);
					return false;
				}
				this.msgTypeCategory.put(Integer.parseInt(items[j]
						.substring(2)), categoryId);

			}
		}
		// Only string-valued params are forwarded: each goes to pipe.setProperty and into props
		// for the application context and pipe.init.
		Properties props = new Properties();
		Iterator keys = config.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			Object val = config.get(key);
			if (val instanceof String) {
				String vstr = config.getString(key);
				pipe.setProperty(key, vstr);
				props.setProperty(key, vstr);
			}

		}

		// 设置applicationContext s
		ApplicationContext.getInstance()
				.setAdminClient(new AdminClient());
		// The shared ApplicationContext singleton gets an admin client, these props and a launcher
		// before pipe.init receives it; every configure replaces them.
		ApplicationContext.getInstance().setAppProps(props);
		ApplicationContext.getInstance().setLauncher(new IDCLauncher());

		try {
			// A failing init returns false even though the pipe object already exists.
			pipe.init(ApplicationContext.getInstance(), props);
		} catch (Exception e) {
			LogQ.error(new LoggedException("PipeConversation.init() error:", e));
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.rennetra.lddsidc.session.Session#close()
	 */
	@Override
	public void close() {
		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.rennetra.lddsidc.session.Session#open()
	 */
	@Override
	public boolean open() {
		// Returns early after a successful open. On success it sets open so onTick starts reading,
		// clears closeResult so stop will close again, notifies the listener and restarts every
		// category count at 0. On failure it logs the pipe's error text, and a later call retries.
		if (this.openResult == 0) {
			return true;
		}
		this.openResult = pipe.open();
		if (this.openResult == 0) {
			lastActivity = System.currentTimeMillis();
			this.open = true;
			this.closeResult = -1;
			listener.onConnect(uri, null);
			for (Integer cid : (Set<Integer>) this.categoryCounts.keySet()) {
				this.categoryCounts.put(cid, 0);
			}

			return true;
		}
		this.open = false;
		this.errorText = pipe.getErrorText(openResult);
		LogQ.error("pipe open error:" + errorText);
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.rennetra.lddsidc.session.Session#stop()
	 */
	@Override
	public boolean stop() {
		// Closes the pipe, and once that has succeeded further calls return true without touching
		// it. Success stops onTick reads, clears openResult so open can run again and notifies
		// onDisconnect. On failure open stays true, so reading continues and a later call retries
		// the close.
		if (closeResult == 0) {
			return true;
		}
		this.closeResult = pipe.close();
		if (this.closeResult == 0) {
			this.open = false;
			this.openResult = -1;
			listener.onDisconnect(uri, null);
			return true;
		}
		this.open = true;
		this.errorText = pipe.getErrorText(closeResult);
		LogQ.error("pipe close error:" + errorText);
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.rennetra.lddsidc.session.Session#sendMessage(com.rennetra.lddsidc.
	 * com.rennetra.lddsidc.sequence.PooledMessage)
	 */
	@Override
	public boolean sendMessage(PooledMessage message) {
		// Sending is not supported: the message goes back to its pool and false is returned.
		message.release();
		return false;
	}

	@Override
	public String toString() {
		StringBuffer str = new StringBuffer(50);
		str.append("uri:");
		if (uri != null) {
			str.append(uri);
		}
		return str.toString();
	}	
}
