/*
 * Runs one client session of a framed binary protocol: a handshake, then ordered data delivery to
 * the owner. Each frame has a 4-byte total length at offset 0, a 4-character type at offset 4, a
 * sequence number read at offset 16, flags at 28, a body from 30 and a 4-byte checksum at the end.
 * On connect a first request goes out, and the replies drive the handshake: S001 is signed and
 * answered, S003 sets keys and report settings and sends logon, S102 sets the heartbeat and sends
 * the subscription. M101/M201 data frames pass through the reorder buffer to deliver, which XORs
 * and decompresses the body and rewrites the frame as a record for the owner. onTick sends
 * periodic heartbeat and report messages, and configure and open must run before any traffic.
 */
package com.rennetra.lddsidc.session;

import com.sse.jni.usbkeycontainer.UsbKeyContainer;
import com.sse.jni.usbkeycontainer.UsbKeyContainer.HASH_TYPE;
import com.rennetra.lddsidc.auth.AuthManager;
import com.rennetra.lddsidc.channel.ChannelFactory;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.sequence.ReorderBuffer;
import com.rennetra.lddsidc.sequence.ReorderSink;
import com.rennetra.lddsidc.protocol.BaseProtocol;
import com.rennetra.lddsidc.protocol.ExtendedProtocol;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.utils.BufferReads;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.CompressionUtils;
import com.rennetra.lddsidc.utils.CryptoUtils;
import com.rennetra.lddsidc.utils.FileUtils;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONObject;

public class EzeiClient extends AbstractConnectSession implements ReorderSink {
	static {
		// parseCertificate asks CertificateFactory for the "BC" provider, so it is registered once
		// here if it is not already present.
		if (null == Security.getProvider("BC")) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/**
	 * Stays 0 until configure or a logon response sets it, and onTick compares elapsed time
	 * against it.
	 */
	private int heartbeatMillis = 0;

	private ReorderBuffer receiveQueue;

	/**
	 * Keys are Byte values taken from SecurityEntry.type, so lookups must also pass a byte; an
	 * Integer key would never match.
	 */
	private Map securityTypes = new HashMap();

	private LddsCodec messageCodec;
	/**
	 * Key for the body XOR in decodeMessage; it comes from the file or AuthManager in open and is
	 * replaced by a non-empty key from S003.
	 */
	private byte[] cacheKey;

	private boolean compress = false;

	private long reportId;

	/**
	 * Milliseconds; 0 (the default) turns off report messages in onTick until S003 supplies a
	 * positive interval.
	 */
	private int reportInterval;

	private BaseProtocol securityProtocol;

	private CertConfig credentials;

	/**
	 * Numbers every outgoing request; onConnected replaces it so each connection starts again at
	 * 1.
	 */
	private AtomicLong requestCounter = new AtomicLong(0);

	/**
	 * Set while signing the S001 challenge and used later to decrypt key data in decryptSymKey;
	 * null when signing used a plain private key.
	 */
	private UsbKeyContainer signingContainer;

	private int sourceId = 0;

	private String encryptFile;

	private long lastHeartbeatTime = 0;
	private long lastDecryptWarnTime = 0;
	private long lastReportTime;

	public EzeiClient(final Selector aSelector, final MessagePool aBufferManager, ConnectionListener aOwner) {
		super(aSelector, aBufferManager, aOwner);
	}

	@Override
	protected PooledMessage handleMessage(final PooledMessage aBuffer) {
		try {
			final String msgType = BufferReads.readStringAt(aBuffer, 0, 4, 4);
			final long msgSeq = BufferReads.readLongAt(aBuffer, 0, 16);

			// A frame that fails the length or checksum check is dropped before dispatch, and the
			// finally block still releases it.
			if (false == verifyChecksum(aBuffer)) {
				LogQ.warn("ezeibin receive checksum error. msgSeq:" + msgSeq);
				return null;
			}

			switch (msgType) {
			case "S301":
				LogQ.debug("receive ezei heartbeat");
				return null;
			case "S001":
				handleSignChallenge(aBuffer);
				return null;
			case "S003":
				handleCertResponse(aBuffer);
				return null;
			case "S102":
				handleLogonResponse(aBuffer);
				return null;
			case "S201":
				handleLogoutResponse(aBuffer);
				return null;
			case "S302":
			case "S303":
			case "M002":
				handleSubResponse(aBuffer);
				return null;
			case "M101":
			case "M201":
				// The reorder buffer may keep the frame; deliver releases it, the finally below only its hold.
				aBuffer.retain();
				receiveQueue.accept(this, aBuffer, msgSeq);
				return null;
			case "F101":
			case "F102":
			case "T101":
			case "FT002":
				return null;
			case "F002":
				handleSubResponse(aBuffer);
				return null;
			// Unknown types are only logged; every path returns null, so this session never hands
			// a frame straight back to the caller.
			default:
				LogQ.debug("receive ezei msgType error:" + msgType);
				return null;
			}

		} catch (Exception e) {
			// Exceptions from the handlers, such as an unsupported subscription mode, end here and
			// do not close the session.
			LogQ.error(new LoggedException(e.getMessage(), e));
			return null;
		} finally {
			aBuffer.release();
		}
	}

	private boolean verifyChecksum(final PooledMessage aBuffer) {
		int msgLen = BufferReads.readIntAt(aBuffer, 0, 0);
		// The declared length must cover at least the checksum and fit inside the buffer limit, or
		// reads below would leave the frame.
		if (msgLen < 4 || msgLen > aBuffer.getBuffer().limit()) {
			return false;
		}
		// The checksum covers bytes 0 to msgLen-4 and is compared with the int stored in the last
		// 4 bytes; for msgLen 100 that is bytes 0..95 against bytes 96..99.
		int calCheckSum = ByteUtils.checksumRange(aBuffer.getBuffer(), 0, msgLen - 4);
		int checksum = BufferReads.readIntAt(aBuffer, msgLen - 4, 0);
		return calCheckSum == checksum;
	}

	private void handleLogoutResponse(PooledMessage aBuffer) {
		LogQ.info("receive logout response.");
		ByteBuffer buff = aBuffer.getBuffer();
		int pos = buff.position();
		// The error number sits right after the 30-byte header, and all remaining bytes are the
		// GBK description.
		buff.position(30);
		short errorNo = buff.getShort();
		byte[] b = new byte[buff.remaining()];
		buff.get(b);
		if (0 == errorNo) {
			LogQ.info("logout.");
		} else {
			String errorDesc = "";
			try {
				errorDesc = new String(b, "GBK").trim();
			} catch (final UnsupportedEncodingException e) {
			}
			LogQ.warn("<logoout>errorNo:" + errorNo + ",desc:" + errorDesc);
		}
		buff.position(pos);
		// The session is closed whatever the error number was.
		close();
	}

	private void handleSubResponse(final PooledMessage aBuffer) {
		LogQ.info("receive sub response.");
		ByteBuffer body = aBuffer.getBuffer();
		int pos = body.position();
		body.position(30);
		short errorNo = body.getShort();
		// The reply body is read as a 2-byte error number followed by a fixed 256-byte
		// description; a shorter frame makes get throw.
		byte[] b = new byte[256];
		body.get(b);
		String errorDesc = new String(b).trim();
		if (errorNo == 0) {
			LogQ.info("sub sucess:" + errorDesc);
		} else {
			LogQ.warn("sub failed:" + errorNo + "|" + errorDesc);
		}
		body.position(pos);
	}

	private void handleLogonResponse(final PooledMessage aBuffer) throws Exception {
		LogQ.info("receive logon response.");
		ByteBuffer body = aBuffer.getBuffer();
		int pos = body.position();
		body.position(30);
		short errorNo = body.getShort();
		// The server heartbeat, in seconds, replaces the configured one; for example 15 gives
		// 15000 ms here and a 30000 ms timeout.
		heartbeatMillis = TimeUtils.secondsToMillis(body.getShort());
		timeoutMillis = heartbeatMillis * 2;
		byte[] b = new byte[256];
		body.get(b);
		String errorDesc = new String(b).trim();
		if (errorNo == 0) {
			LogQ.info(errorDesc.trim() + ",heartbeat:" + heartbeatMillis);
			// bindUri resets the reorder buffer and sets every per-type sequence back to 1 before
			// the subscription is sent.
			bindUri("ezei logon.");
			sendSubscription();
		} else {
			LogQ.warn("logon failed:" + errorDesc);
		}
		body.position(pos);
	}

	private void sendSubscription() throws Exception {
		byte[] types = credentials.getSubTypes();
		ByteBuffer msgBuff;
		// Mode 2 sends a quote subscription and mode 3 a flow subscription; any other mode throws,
		// and handleMessage logs it.
		if (credentials.getMode() == 2) {
			msgBuff = securityProtocol.buildQuote(types, credentials.getAppId(), credentials.getFlags(),
					requestCounter.incrementAndGet());
		} else if (credentials.getMode() == 3) {
			msgBuff = securityProtocol.buildFlow(types, credentials.getAppId(), credentials.getFlags(),
					requestCounter.incrementAndGet());
		} else {
			throw new Exception("subcription error.");
		}

		LogQ.info("send sub:" + credentials.getMode() + ",types:" + Arrays.toString(types));
		sendMessage(msgBuff, "quota subcription.");
	}

	private void sendMessage(ByteBuffer msgBuff, String tip) {
		LogQ.debug("send " + tip);
		// Copies the remaining bytes of msgBuff into a pooled buffer, so msgBuff must already be
		// positioned at its data and fit in the pooled buffer.
		PooledMessage buffer = bufferFactory.acquire();
		ByteBuffer buff = buffer.getBuffer();
		buff.clear();
		buff.put(msgBuff);
		buff.flip();
		sendMessage(buffer);

	}

	private void handleCertResponse(final PooledMessage aBuffer) {
		LogQ.info("receive s003 response.");
		ByteBuffer body = aBuffer.getBuffer();
		int pos = body.position();
		try {
			// S003 layout from offset 28: flags, error number, 256-byte description, method byte,
			// key length, key bytes, report id, report interval in seconds, and for the extended
			// protocol a second key block.
			body.position(28);
			short flags = body.getShort();
			short errorNo = body.getShort();
			byte[] b = new byte[256];
			body.get(b);
			String desc = new String(b).trim();
			LogQ.info(desc);

			byte symEncrypMethod = body.get();
			short symEncryDataLen = body.getShort();
			// The length is checked against the bytes left so a bad value fails here instead of
			// reading past the frame.
			if (symEncryDataLen < 0 || symEncryDataLen > body.remaining()) {
				throw new Exception("invalid symEncryDataLen:" + symEncryDataLen);
			}
			byte[] symBytes = new byte[symEncryDataLen];
			body.get(symBytes);

			// The report fields are read before decryptSymKey because that method reads on from
			// the current position.
			reportId = body.getLong();
			reportInterval = TimeUtils.secondsToMillis(body.getInt());
			LogQ.info("reportID:" + reportId + ",reportInterval(ms):" + reportInterval);

			// decrypt symKey
			decryptSymKey(body, securityProtocol.isEncrypted(flags));

			if (securityProtocol.isEncrypted(flags)) {
				// Decryption happens only when the flags mark the payload as encrypted; otherwise
				// the bytes are used as received.
				symBytes = decryptSecret(symEncrypMethod, symBytes);
			}
			// 未下发对称密钥时保留 open 时载入的密钥（encryFile / AuthManager）
			if (symBytes.length > 0) {
				cacheKey = symBytes;
			}
			if (errorNo == 0) {
				LogQ.info("cert sucess.");

				ByteBuffer buffer = securityProtocol.buildLoginRequest("DCS", "EZEI",
						credentials.getUserName(), credentials.getUserPassword(),
						(short) TimeUtils.millisToSeconds(heartbeatMillis), credentials.getProtocolVer(),
						credentials.getAppVersion(), credentials.getAppId(), credentials.getFlags(),
						requestCounter.incrementAndGet());
				sendMessage(buffer, "logon.");
			} else {
				String errorDesc = new String(b).trim();
				LogQ.warn("cert result:" + errorNo + ",desc:" + errorDesc);
				// A failed certification, or any exception in the block, answers with a logout
				// request.
				sendExit();
			}

		} catch (Exception e) {
			LogQ.warn(new LoggedException("sign error.", e));
			sendExit();
		}
		// Restores the caller's position even after an exception, because the frame is still read
		// or released later.
		body.position(pos);
	}

	/**
	 * Chooses the decryptor by method. Under the extended protocol, method 1 uses the RSA
	 * container only when no private key is configured, and method 2 always uses the M2 container.
	 * In every other case a configured private key decrypts, and with no private key the bytes
	 * come back unchanged.
	 */
	private byte[] decryptSecret(int symEncrypMethod, byte[] symBytes) {
		PrivateKey priKey = credentials.getPrivateKey();
		if (securityProtocol instanceof ExtendedProtocol) {
			if (symEncrypMethod == 0x01 && priKey == null) {
				return credentials.getRsaContainer().decrypt(true, symBytes);
			}
			if (symEncrypMethod == 0x02) {
				return credentials.getM2Container().decrypt(true, symBytes);
			}
		}
		if (priKey != null) {
			symBytes = CryptoUtils.decryptRsa(credentials.getPrivateKey(), symBytes);
		}
		return symBytes;
	}

	private void decryptSymKey(ByteBuffer body, boolean encrypted) {
		// Only the extended protocol carries this second key block; under the base protocol the
		// buffer is not read further.
		if (securityProtocol instanceof ExtendedProtocol) {
			byte symEncrypMethod = body.get();
			short symEncryDataLen = body.getShort();
			if (symEncryDataLen < 0 || symEncryDataLen > body.remaining()) {
				throw new IllegalArgumentException("invalid symEncryDataLen:" + symEncryDataLen);
			}
			byte[] symEncryData = new byte[symEncryDataLen];
			body.get(symEncryData);
			LogQ.debug("symencyrptMethod:" + symEncrypMethod + ",symEncryData:" + symEncryDataLen);
			if (encrypted) {
				// The container chosen during the S001 signing takes priority over a file private
				// key.
				if (signingContainer != null) {
					symEncryData = signingContainer.decrypt(true, symEncryData);
				} else if (credentials.getPrivateKey() != null) {
					symEncryData = CryptoUtils.decryptRsa(credentials.getPrivateKey(), symEncryData);
				}
			}
			LogQ.debug("symencyrptMethod:" + symEncrypMethod + ",symEncryData:" + symEncryData.length);

			byte[] keyBytes = new byte[8];
			ByteBuffer tmp = ByteBuffer.wrap(keyBytes);
			// The user password is written as a fixed 8-byte field and then passed with the
			// received key data to encryptSymmetric, using AES for method 1 and SM4 for method 2.
			securityProtocol.writeFixedString(tmp, credentials.getUserPassword(), 8);

			if (symEncrypMethod == 0x01) {
				keyBytes = CryptoUtils.encryptSymmetric(keyBytes, symEncryData, "AES/CBC/PKCS5Padding");
			} else if (symEncrypMethod == 0x02) {
				keyBytes = CryptoUtils.encryptSymmetric(keyBytes, symEncryData, "SM4/CBC/PKCS5Padding");
			}
			// For a method other than 1 or 2 the plain 8-byte password field is stored.
			credentials.setExtraData(keyBytes);
		}
	}

	private void sendExit() {
		ByteBuffer exit = securityProtocol.buildLogout(credentials.getAppId(), credentials.getFlags(),
				requestCounter.incrementAndGet());
		sendMessage(exit, "exit.");
	}

	private void handleSignChallenge(final PooledMessage aBuffer) throws Exception {
		LogQ.info("receive s001 response.");

		ByteBuffer body = aBuffer.getBuffer();
		int pos = body.position();
		// The challenge is 8 bytes right after the header; under the extended protocol the
		// server's protocol and app versions follow as 8 bytes each and are used only in the log
		// line.
		body.position(30);
		byte[] rnd = new byte[8];
		body.get(rnd);
		int certType = 0;

		String protocolVer = credentials.getProtocolVer();
		String appVer = credentials.getAppVersion();
		byte[] signed;
		byte[] cert = credentials.getCertificate();
		if (securityProtocol instanceof ExtendedProtocol) {
			byte[] tmp = new byte[8];
			body.get(tmp);
			protocolVer = new String(tmp);
			body.get(tmp);
			appVer = new String(tmp);
			// Signer priority is RSA container (cert type 1), then SM2 container (type 2), then
			// file private key (type 1); with none, the raw challenge is sent with an empty
			// certificate and type 0.
			if (null != credentials.getRsaContainer()) {
				signed = credentials.getRsaContainer().signWithHash(rnd, HASH_TYPE.HASH_SHA256);
				certType = 0x01;
				signingContainer = credentials.getRsaContainer();
				cert = parseCertificate(signingContainer.exportCert(true));
			} else if (null != credentials.getM2Container()) {
				signed = credentials.getM2Container().signWithHash(rnd, HASH_TYPE.HASH_SM3);
				certType = 0x02;
				signingContainer = credentials.getM2Container();
				cert = parseCertificate(signingContainer.exportCert(true));
			} else if (credentials.getPrivateKey() != null) {
				signed = CryptoUtils.encryptRsa(credentials.getPrivateKey(), rnd);
				certType = 0x01;
			} else {
				signed = rnd;
				certType = 0x00;
				cert = new byte[0];
			}
		} else {
			// The base protocol always signs with the file private key.
			signed = CryptoUtils.encryptRsa(credentials.getPrivateKey(), rnd);
		}

		LogQ.info("receive s001 response. appVer = " + appVer + ",prtclVer = " + protocolVer);

		ByteBuffer buffer2 = securityProtocol.buildPayload((byte) certType, (byte) 0, signed, cert,
				credentials.getAppId(), credentials.getFlags(), (byte) credentials.getMode(),
				requestCounter.incrementAndGet());

		body.position(pos);

		sendMessage(buffer2, "valid sign.");
	}

	private byte[] parseCertificate(final byte[] aBytes) throws Exception {

		InputStream inStream = null;
		try {
			inStream = new ByteArrayInputStream(aBytes);
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
			X509Certificate cert = (X509Certificate) cf.generateCertificate(inStream);
			System.out.println("serialNum:" + cert.getSerialNumber());
			LogQ.info("cert serialNum:" + cert.getSerialNumber());
			// Returns the certificate re-encoded from the parsed object, after printing its serial
			// number to standard output and the log.
			return cert.getEncoded();
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public void onGap(long gapStart, long gapEnds) {
		// Logs the gap range the reorder buffer reports, starting one below gapStart.
		LogQ.warn("ezeibin receive lost, from: " + (gapStart - 1) + " to: " + gapEnds);
	}

	@Override
	public void onTick(final long now) {
		super.onTick(now);
		if (!started) {
			return;
		}
		// With heartbeatMillis 30000 and a last send at 1000, the next heartbeat goes at tick
		// 31000 or later; the first started tick sends at once because lastHeartbeatTime starts at
		// 0.
		if (now - lastHeartbeatTime >= heartbeatMillis && credentials != null) {
			ByteBuffer buffer = securityProtocol.buildAck(credentials.getAppId(), credentials.getFlags(),
					requestCounter.incrementAndGet());
			sendMessage(buffer, "heartbeat.");
			lastHeartbeatTime = now;
		}
		// Credentials stay null when configure skipped the TCP setup, so both timers stay silent
		// then.
		if (reportInterval > 0 && credentials != null && now - lastReportTime >= reportInterval) {
			ByteBuffer buffer = securityProtocol.buildSeqAck((byte) credentials.getMode(), reportId,
					requestCounter.incrementAndGet());
			sendMessage(buffer, "report.");
			lastReportTime = now;
		}
	}

	@Override
	public void deliver(final PooledMessage aBuffer) {
		try {
			final PooledMessage bufferedRecord = this.decodeMessage(aBuffer, cacheKey);
			if (bufferedRecord == null) {
				return;
			}
			this.owner.onMessage(bufferedRecord);
		} catch (final Exception e) {
			LogQ.error(new LoggedException("ldds decode sse ezei message error!", e));
		} finally {
			aBuffer.release();
		}
	}

	private PooledMessage decodeMessage(final PooledMessage aBuffer, final byte[] aPassword) throws Exception {

		ByteBuffer buffer = aBuffer.getBuffer();
		buffer.position(0);
		// 总长度
		int msgLen = buffer.getInt();
		// 业务数据长度
		int bodyLen = msgLen - 30 - 4;
		if (bodyLen <= 0) {
			throw new Exception("ezei message error! bodyLen = " + bodyLen);
		}

		// Skips type and sequence to reach the flags at offset 28, which puts the body at 30.
		skipBytes(buffer, 24);

		short flags = buffer.getShort();

		if (bodyLen > buffer.remaining()) {
			throw new Exception("ezei message error! bodyLen = " + bodyLen);
		}
		byte[] body = new byte[bodyLen];
		buffer.get(body);

		// 是否encrypt
		if (securityProtocol.isEncrypted(flags)) {
			if (aPassword == null) {
				long now = System.currentTimeMillis();
				// The missing-key warning is logged at most about once a second, and encrypted
				// frames are dropped until a key arrives.
				if (System.currentTimeMillis() - lastDecryptWarnTime > 1000) {
					lastDecryptWarnTime = now;
					LogQ.warn("Dcryption failed,key is null.");
				}
				return null;
			}
			body = ByteUtils.xorWithKey(body, aPassword);
		}
		// 是否compression
		if (securityProtocol.isCompressed(flags)) {
			body = CompressionUtils.decompress(body);
		}
		if (body == null) {
			return null;
		}
		// 覆盖
		buffer.clear();
		byte type = body[0];
		int dataLength = body.length;
		buffer.putInt(dataLength + 30 + 4);
		// 覆盖不加密，不压缩
		flags = (short) (0xFFF3 & flags);
		buffer.position(28);
		buffer.putShort(flags);
		buffer.put(body);
		// A new checksum is appended after the body so the rewritten frame is self-consistent at
		// its new length.
		buffer.putInt(ByteUtils.checksum(buffer, 0));
		buffer.flip();

		// The first body byte selects the configured entry; a type with no entry is dropped and
		// its sequence does not advance.
		SecurityEntry entry = (SecurityEntry) securityTypes.get(type);
		if (entry == null) {
			return null;
		}
		PooledMessage pooledMessage = bufferFactory.acquire();
		messageCodec.writeBufferedRecord(pooledMessage, buffer, buffer.position(), entry.messageType, entry.category,
				entry.sequence, sourceId);
		// Each entry numbers its own records from 1 upward until flush resets it.
		entry.sequence++;
		return pooledMessage;
	}

	private void skipBytes(ByteBuffer aBuffer, int aLength) {
		aBuffer.position(aBuffer.position() + aLength);
	}

	@Override
	public boolean configure(JSONObject aOptions) {

		// The channel is created only once, so reconfiguring does not replace an existing
		// connection.
		if (null == connection) {
			connection = ChannelFactory.createChannel(aOptions.getString("uri"));
		}
		if (false == aOptions.has("params")) {
			return false;
		}

		JSONObject params = aOptions.getJSONObject("params");

		// Defaults to 30 seconds, giving a 30000 ms heartbeat and a 60000 ms timeout until logon
		// replaces them.
		int heartbeatTime = params.optInt("heartbeatInt", 30);
		heartbeatMillis = TimeUtils.secondsToMillis(heartbeatTime);
		timeoutMillis = heartbeatMillis * 2;

		messageCodec = new LddsCodec();
		compress = params.optBoolean("compress", false);
		messageCodec.setCompressionEnabled(compress);

		receiveQueue = new ReorderBuffer(params.optInt("waitQueue", 5));

		this.sourceId = params.optInt("sourceID", 0);

		String fileName = params.optString("encryFile", "");
		// An empty file name means the key comes from AuthManager in loadEncryption.
		if (null == fileName || "".equals(fileName)) {
			encryptFile = null;
		} else {
			encryptFile = fileName;
		}

		repeatCount = params.optInt("playspeed", 0);
		if (repeatCount > 0) {
			LogQ.error("ezeibin does not support playback.");
			return false;
		}
		// Set before configureTransport because configureCredentials may replace it with the
		// extended protocol; securityProtocol is only taken afterwards.
		protocol = new BaseProtocol();
		if (false == configureTransport(aOptions)) {
			return false;
		}

		securityProtocol = (BaseProtocol) protocol;

		final JSONArray streams = params.optJSONArray("securityType");
		if (streams == null) {
			return false;
		}
		for (int i = 0; i < streams.length(); ++i) {

			final SecurityEntry securityEntry = new SecurityEntry(this);
			final JSONObject aOption = streams.getJSONObject(i);
			// The type string is parsed as an int and truncated to a byte, so "300" becomes 44; a
			// repeated type replaces the earlier entry.
			securityEntry.type = Integer.valueOf(aOption.getString("type")).byteValue();
			securityEntry.category = aOption.getInt("category");
			securityEntry.messageType = aOption.getInt("messageType");
			this.securityTypes.put(securityEntry.type, securityEntry);
		}

		if (owner instanceof FastTemplateHandler) {
			messageCodec.setCompressionEnabled(false);
			final FastTemplateHandler fastTemplateHandler = (FastTemplateHandler) owner;
			fastTemplateHandler.configure(params);
		}

		return true;
	}

	private boolean configureTransport(final JSONObject aOption) {
		String uri = aOption.getString("uri");

		try {
			// Non-TCP URIs skip credentials and subscription types entirely and still count as
			// configured.
			if (!new URI(uri).getScheme().equalsIgnoreCase("TCP")) {
				return true;
			}
			JSONObject params = aOption.getJSONObject("params");

			if (false == configureCredentials(params)) {
				return false;
			}

			// A comma list such as "1,2" becomes {1, 2}; a value outside the byte range, such as
			// "200", makes Byte.valueOf throw NumberFormatException.
			String[] types = params.getString("subTypes").split(",");
			byte[] isubtypes = new byte[types.length];
			for (int i = 0; i < types.length; i++) {
				isubtypes[i] = Byte.valueOf(types[i]);
			}
			credentials.setSubTypes(isubtypes);

			return true;
		} catch (URISyntaxException e) {
			LogQ.error("uri error.");
			return false;

		} catch (LoggedException e) {
			LogQ.error(e);
			return false;
		}

	}

	private boolean configureCredentials(final JSONObject aParams) throws LoggedException {

		final String aPin = aParams.getString("cerpassword");
		if (null == aPin || "".equals(aPin.trim())) {
			LogQ.error("cerpassword is a must.");
			return false;
		}
		// 指定客户端使用加密类型（包括 usbKey, fileKey）。字段缺省：fileKey
		String sencyptMode = aParams.optString("encyptMode", "fileKey");
		LogQ.debug("sencyptMode:" + sencyptMode);
		if ("usbKey".equalsIgnoreCase(sencyptMode)) {
			credentials = new CertConfig(aPin);
			List all = UsbKeyContainer.enumAllContainer();
			if (all.size() <= 0) {
				LogQ.error("UsbKeyContainer is empty.");
				return false;
			}
			// In usbKey mode every container must accept the PIN and be RSA or SM2; a single other
			// container fails the whole configuration.
			for (Iterator iter = all.iterator(); iter.hasNext();) {
				UsbKeyContainer container = (UsbKeyContainer) iter.next();
				boolean pinresult = container.verifyPin(aPin.trim());
				String tmp = "name:" + container.containerNmae() + ",type:" + container.containerType() + ",pinresult:"
						+ pinresult;

				if (pinresult
						&& UsbKeyContainer.CONTAINER_TYPE.CONTAINER_RSA == container.containerType()) {
					LogQ.info(tmp);
					credentials.setRsaContainer(container);
				} else if (pinresult
						&& UsbKeyContainer.CONTAINER_TYPE.CONTAINER_SM2 == container.containerType()) {
					LogQ.info(tmp);
					credentials.setM2Container(container);
				} else {
					LogQ.warn(tmp);
					return false;
				}
			}
		} else {
			String certificateFilepath = aParams.getString("certFilePath");
			if (null == certificateFilepath || "".equals(certificateFilepath.trim())) {
				return false;
			}
			credentials = new CertConfig(certificateFilepath, aPin);

		}
		// 应用标识，缺省值为 0
		credentials.setAppId(aParams.optInt("appID", 0));
		// 标志位，二进制字符串，缺省值为 0011
		String s = aParams.optString("flags", "0011");
		// The flags are a binary string, so the default "0011" becomes 3.
		credentials.setFlags(Short.parseShort(s, 2));
		// 用户名
		String username = aParams.getString("username");
		credentials.setUserName(username);
		// 用户密码
		String userPswd = aParams.getString("userPswd");
		credentials.setUserPassword(userPswd);
		// 订阅方式，缺省“2”
		int mode = aParams.optInt("subMethod", 2);
		credentials.setMode(mode);
		// 客户端版本号
		String appver = aParams.optString("appVer", "0.7.0");
		credentials.setAppVersion(appver);
		// 协议版本号，1.8 及以上使用扩展协议
		String protocolver = aParams.optString("protocolVer", "1.7");
		credentials.setProtocolVer(protocolver);
		// The version is compared as a number: "1.8" selects the extended protocol, while "1.10"
		// parses as 1.1 and keeps the base one.
		if (Double.parseDouble(credentials.getProtocolVer()) >= 1.8) {
			protocol = new ExtendedProtocol(credentials);
		}
		LogQ.debug(credentials.toString());
		return true;
	}

	@Override
	protected void onConnected() {
		// A fresh counter per connection makes the first request carry 1.
		requestCounter = new AtomicLong(0);
		long now = System.currentTimeMillis();
		ByteBuffer buffer = securityProtocol.buildHeartbeat(now, credentials.getAppId(), credentials.getFlags(),
				requestCounter.incrementAndGet());
		sendMessage(buffer, "certification.");
	}

	private byte[] readFile(String fileName) {
		if (null == fileName || "".equals(fileName)) {
			return null;
		}
		File file = new File(fileName);
		if (!file.exists()) {
			return null;
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			// The whole file is read with one read call into a buffer sized from the file length.
			byte[] bytes = new byte[(int) file.length()];
			in.read(bytes);
			return bytes;
		} catch (Exception e) {
			LogQ.error(new LoggedException("read file error.", e));
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	@Override
	public boolean open() {
		// Per-connection state is reset only when a channel exists and is not open yet, so the key
		// is reloaded fresh before each connect.
		if (connection != null && !connection.isOpen()) {
			receiveQueue.reset();
			cacheKey = null;
			loadEncryption();

		}
		return super.open();
	}

	private void loadEncryption() {
		if (encryptFile == null) {
			AuthManager authManager = AuthManager.getInstance();
			// Takes the key for the category of the first entry the HashMap returns; with several
			// types that choice is not ordered, and with none the key stays null.
			for (Iterator iter = securityTypes.values().iterator(); iter.hasNext();) {
				SecurityEntry ent = (SecurityEntry) iter.next();
				cacheKey = authManager.getKey(ent.category);
				break;
			}
		} else {

			String encryfilePath = FileUtils.formatDatePattern(encryptFile, 0);
			byte[] cacheEncrypt = readFile(encryfilePath);
			if (null == cacheEncrypt) {
				LogQ.error("loadEncryFile error");
			} else {
				parseCache(cacheEncrypt);
			}

		}

	}

	public void parseCache(final byte[] bytes) {
		ByteBuffer bodyBuff = ByteBuffer.wrap(bytes);
		// The checksum covers every byte except the trailing 4.
		int sum = ByteUtils.checksumRange(bodyBuff, 0, bodyBuff.limit() - 4);
		byte[] xorKey = new byte[4];
		bodyBuff.get(xorKey);
		int version = bodyBuff.getInt();
		// Skips version*8 bytes; with version 2 the 16 bytes at offsets 8..23 are skipped and the
		// key length is read at 24.
		bodyBuff.position(bodyBuff.position() + version * 8);

		byte[] keyBytes = new byte[bodyBuff.getInt()];
		bodyBuff.get(keyBytes);
		int checksum = bodyBuff.getInt();

		// On a mismatch the previous key is kept.
		if (checksum == sum) {
			cacheKey = ByteUtils.xorWithKey(keyBytes, xorKey);
		} else {
			LogQ.error("cachEncrypt checksum error.");
		}
	}

	@Override
	protected void bindUri(String desc) {
		LogQ.debug(getClass().getName() + " clear.");
		// Ordering is reset together with the per-type sequences before the parent binds.
		receiveQueue.reset();
		flush();
		super.bindUri(desc);
	}

	@Override
	public void flush() {
		for (Iterator iter = this.securityTypes.values().iterator(); iter.hasNext();) {
			SecurityEntry securityEntry = (SecurityEntry) iter.next();
			// Record sequences restart at 1 for every configured type.
			securityEntry.sequence = 1;
		}
	}

}
