/*
 * Runs one client connection to the market-data server. Once connected it sends a single request
 * chosen by the configured messageType: authentication, subscription, replay or a raw transfer.
 * Every incoming frame then goes through handleMessage. Authentication replies feed AuthManager
 * and always end the connection, and subscription replies either bind the session or close it. All
 * other frames are decrypted and inflated as configured before being returned. configure must run
 * first, since it creates the channel and sets every field the other methods read. onTick keeps
 * the link alive with heartbeats, and checkCategory narrows the subscribed categories to those the
 * authenticated user holds.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.auth.AuthManager;
import com.rennetra.lddsidc.bitset.CategorySet;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.channel.ChannelFactory;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.timeout.TimeoutTolerance;
import com.rennetra.lddsidc.utils.BufferReads;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.CryptoUtils;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;

import org.json.JSONObject;

/**
 * 行情订阅会话
 */
public class SubscribeSession extends AbstractConnectSession {
	/**
	 * Writes all outgoing packets and decrypts or inflates incoming bodies; the constructor also
	 * installs it as protocol.
	 */
	private LddsCodec sender;
	/**
	 * Reused for every frame: it is checked against each frame by matchesHeader and then read for
	 * the message type and category.
	 */
	private FrameHeader header = new FrameHeader();
	/**
	 * Categories actually subscribed; checkCategory replaces it with the intersection of the
	 * user's categories and defaultCategoryList.
	 */
	private CategorySet categoryList;
	private CategorySet defaultCategoryList;// 配置中的categoryList
	/**
	 * The single category, used when no categoryList is configured and sent in replay and
	 * authentication packets.
	 */
	private int category = 0;
	private int messageType = 0; // 复用此字段做为补发行情方式,mt=1201
	private int heartbeatInterval = 30; // 心跳间隔
	// 当messageType为100006时,此为订阅名称，其他时候不用
	private String name = null;
	// 补发行情方式,读配置,1201时有效
	private int method = 1;
	/**
	 * sourceId, begin and end are read only for messageType 1201 and passed unchanged into the
	 * replay packet.
	 */
	private int sourceId = 0;
	private int begin = 0;
	private int end = 0;
	/**
	 * When set, onConnected sends this text as the request, and handleMessage returns every
	 * header-matching frame without decoding it.
	 */
	private String transferMessage = null;
	/**
	 * Whether the current token goes into the raw transfer packet; it is read from configuration
	 * only when transferMessage is set.
	 */
	private boolean addToken = true;
	private boolean compress = false;
	private boolean decryption = true;

	public SubscribeSession(Selector selector, MessagePool pool, ConnectionListener owner) {
		super(selector, pool, owner);
		sender = new LddsCodec();
		this.protocol = sender;
	}

	@Override
	protected void onConnected() {
		AuthManager authManager = AuthManager.getInstance();
		PooledMessage message = this.bufferFactory.acquire();
		try {
			switch (messageType) {
			case 1201:
				// Type 1201 sends the replay packet built from method, sourceId, begin and end
				// plus the current token.
				sender.writeIntsPacket(message, category, method, sourceId, begin, end, authManager.getToken());
				break;
			case 100000:
				// Without a configured transfer text nothing is sent.
				if (transferMessage == null) {
					message.release();
					return;
				}
				if (addToken) {
					sender.writeRawPacket(message, transferMessage, authManager.getToken());
				} else {
					sender.writeRawPacket(message, transferMessage, null);
				}
				break;
			case 100001:
				// The authentication request carries a freshly created token rather than getToken,
				// and its reply is handled in the 100001 branch of handleMessage.
				sender.writeNamedPacket(message, category, authManager.getAuthType(), authManager.getName2(),
						authManager.createToken());
				LogQ.debug("client start auth,category:" + category + " type:" + authManager.getAuthType() + " name:"
						+ authManager.getName2());
				break;
			case 100006:
				// The subscription name falls back to the authenticated user's name when
				// configuration gave none.
				if (name == null) {
					name = authManager.getName2();
				}
				sender.writeLongsPacket(message, this.name, this.categoryList, authManager.getToken());
				break;
			default:
				// Unknown types close the session without sending anything.
				LogQ.debug(getClass().toString() + connection.getUri() + " error messageType:" + messageType);
				message.release();
				close();
				return;
			}
			sendMessage(message);
		} catch (Exception ex) {
			LogQ.error(getClass().toString() + connection.getUri() + " error messageType:" + messageType);
			// The pooled message is released before rethrowing, so the caller still sees the
			// original failure.
			message.release();
			throw ex;
		}
	}

	@Override
	protected PooledMessage handleMessage(PooledMessage message) {
		// Frames whose header does not match are dropped and their buffer released; a null return
		// means nothing is passed on.
		if (!BufferReads.matchesHeader(message, header)) {
			message.release();
			return null;
		}
		// In transfer mode the raw frame goes back unchanged, skipping all reply handling and
		// decryption.
		if (transferMessage != null) {
			return message;
		}

		if (header.getMsgType() == 100001) {
			ByteBuffer buffer = message.getBuffer();
			// Reply bodies start at byte 40 with the status code; on failure a 24-byte reason text
			// follows it.
			buffer.position(40);
			int code = buffer.getInt();
			AuthManager authManager = AuthManager.getInstance();
			if (code == 0) {
				byte[] certBytes = null;
				// The certificate is read only if the rest of the frame holds a full key's worth
				// of bytes; otherwise authenticate receives null.
				int cl = CryptoUtils.keySizeBytes(authManager.getCertificate());
				if (cl <= buffer.remaining()) {
					certBytes = new byte[cl];
					buffer.get(certBytes);
				}
				authManager.authenticate(certBytes);
				// Success is judged by whether authenticate produced a token, in which case the
				// session binds to the user's name.
				if (authManager.getToken() != null) {
					bindUri(authManager.getName2());
				} else {
					LogQ.error(authManager.getName2() + " auth error:auth:cert error");
				}
			} else {
				String text = ByteUtils.readString(buffer, 24);
				LogQ.error(authManager.getName2() + " auth error:" + text);
			}
			message.release();
			// The authentication connection is always closed after its reply, whether it succeeded
			// or not.
			close();
			return null;
		} else if (header.getMsgType() == 100006
				|| header.getMsgType() == 100002) {
			ByteBuffer buffer = message.getBuffer();
			buffer.position(40);
			int code = buffer.getInt();
			AuthManager authManager = AuthManager.getInstance();
			if (code == 0) {
				LogQ.info(authManager.getName2() + " subscribe " + categoryList.toString() + " succeed!");
				message.release();
				bindUri(authManager.getName2());
			} else {
				String text = ByteUtils.readString(buffer, 24);
				LogQ.info(authManager.getName2() + " subscribe " + categoryList.toString() + " error:" + code + text);
				message.release();
				close();
			}
			return null;
		} else if (header.getMsgType() == 100005) {
			ByteBuffer buffer = message.getBuffer();
			buffer.position(40);
			String text = ByteUtils.readString(buffer, 24);
			LogQ.info("connection close," + text);
			message.release();
			close();
			return null;
		} else {
			// For market data, decryption comes before inflation, and a frame failing either step
			// is released and dropped.
			if (decryption) {
				if (!sender.decryptBody(message)) {
					message.release();
					// Decrypt failures are logged at most once per second; after a warning at 5000
					// ms, the next one is logged only once now passes 6000.
					if (System.currentTimeMillis() - lastWarnTime > 1000) {
						LogQ.warn("category:" + header.getCategory() + ", decrypt error");
						lastWarnTime = System.currentTimeMillis();
					}
					return null;
				}
			}
			if (compress) {
				if (!sender.inflateBody(message)) {
					message.release();
					return null;
				}
			}
			return message;
		}
	}

	/**
	 * Time of the last decrypt warning, used only for the one-second throttle.
	 */
	private long lastWarnTime = 0;

	@Override
	public boolean configure(JSONObject json) {
		// The channel is created from uri only on the first call, so later calls keep the existing
		// connection.
		if (connection == null) {
			connection = ChannelFactory.createChannel(json.getString("uri"));
		}
		if (connection == null) {
			return false;
		}
		JSONObject params = json.getJSONObject("params");
		this.name = params.optString("name", null);
		heartbeatInterval = TimeUtils.secondsToMillis(params.optInt("heartbeatInt", 30));
		// When timeout is absent, it is derived from the already converted heartbeatInterval times
		// two divided by 1000; a heartbeatInterval of 30000 gives 60.
		timeoutMillis = TimeUtils
				.secondsToMillis(params.optInt("timeout", heartbeatInterval * 2 / 1000));
		timeoutChecker = new TimeoutTolerance(
				TimeUtils.secondsToMillis(params.optInt("tolerantTime", 0)));
		// A configured heartbeat of 0 is replaced by 30 seconds.
		if (heartbeatInterval == 0L) {
			heartbeatInterval = TimeUtils.secondsToMillis(30);
		}
		category = params.optInt("category", 0);
		if (params.has("categoryList")) {
			// categoryList is a comma-separated string; without it, the single category forms the
			// set.
			categoryList = new CategorySet(params.getString("categoryList"), ",");
		} else {
			categoryList = new CategorySet(category);
		}
		// Keeps the configured set, because checkCategory overwrites categoryList with the
		// narrowed one on each check.
		defaultCategoryList = categoryList;
		enabled = params.optBoolean("sendHeartBt", true);
		messageType = params.optInt("messageType", 100006);
		repeatCount = params.optInt("playspeed", 0);
		compress = params.optBoolean("compress", false);
		if(compress) {
			sender.setCompressionEnabled(compress);
		}
		if (messageType == 1201) {
			method = params.optInt("method", 1);
			sourceId = params.optInt("channel", 0);
			begin = params.optInt("begin", 0);
			end = params.optInt("end", 0);
		}
		// Any configured value here switches the session into raw transfer mode.
		transferMessage = params.optString("tranferMessage", null);
		if (transferMessage != null) {
			addToken = params.optBoolean("addToken", true);
		}
		decryption = params.optBoolean("decryption", true);
		String cast = params.optString("castTable");
		// 需要转换成FAST行情
		if (cast != null && !"".equals(cast.trim())) {
			EzeiBinToFastSession session = new EzeiBinToFastSession(owner);
			owner = session;
			return session.configure(params);
		}
		return true;
	}

	@Override
	public void onTick(long now) {
		super.onTick(now);
		if (!connection.isOpen() || !started) {
			return;
		}
		if (!enabled) {
			return;
		}
		if (!connection.isStream()) {
			return;
		}
		// A heartbeat goes out when nothing was written for longer than heartbeatInterval, or when
		// now is earlier than lastWriteTime. With lastWriteTime 1000 and an interval of 30000, one
		// is sent once now exceeds 31000.
		if (now > lastWriteTime + heartbeatInterval || now < lastWriteTime) {
			PooledMessage message = bufferFactory.acquire();
			sender.writeHeartbeat(message);
			this.sendMessage(message);
		}
	}

	@Override
	protected boolean checkCategory() {
		AuthManager authManager = AuthManager.getInstance();
		// Authentication, raw transfer and replay sessions skip the category check.
		if (messageType == 100001 || messageType == 100000
				|| messageType == 1201) {
			return true;
		}

		// 校验订阅的表合法性
		CategorySet userCategories = authManager.getCategories();
		// Only categories that are both configured and held by the user remain; an empty result
		// makes the check fail.
		categoryList = userCategories.intersect(defaultCategoryList);
		LogQ.debug("checkCategory: valid categoryList is " + categoryList.toString());
		if (categoryList == null || categoryList.isEmpty()) {
			LogQ.warn("checkCategory: user categoryList " + userCategories.toString()
					+ " has no intersection with configuration categoryList " + defaultCategoryList.toString() + " @"
					+ authManager.getName2());
			return false;
		}
		return true;
	}
}
