package com.rennetra.lddsidc.auth;

import com.rennetra.lddsidc.boot.Configurable;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.stats.StatsReport;
import com.rennetra.lddsidc.utils.BitMask;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.JsonArrayUtils;
import com.rennetra.lddsidc.utils.KeyStoreUtils;

import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 建立请求数据者安全身份及令牌信息
 */
public class ClientIdentity implements Configurable, StatsReport {
	/**
	 * Process-wide instance returned by getInstance; the public constructor still allows extra
	 * independent instances.
	 */
	private static ClientIdentity instance;

	private String name;
	private String ip;

	private String password;
	private PrivateKey privateKey;
	private Certificate certificate;

	private boolean checkToken;
	private boolean multiConnection;

	/**
	 * Holds the accepted token, or null when none was accepted; the field is volatile so other
	 * threads see the current value.
	 */
	private volatile byte[] token;
	private long expireTime;
	private long category;

	public static ClientIdentity getInstance() {
		if (instance == null) {
			instance = new ClientIdentity();
		}
		return instance;
	}

	public ClientIdentity() {
		name = null;
		ip = null;
		password = null;
		privateKey = null;
		certificate = null;
		token = null;
		expireTime = -1;
		checkToken = true;
		multiConnection = false;
	}

	@Override
	public boolean fillReport(JSONObject statsList) {
		JSONArray report = JsonArrayUtils.getOrCreateArray("item", statsList);
		JsonArrayUtils.addKeyValue(report, "ip_address", ip);
		// The report gives "2" when no password and certificate are set, "1" when a token was
		// accepted, and "0" when authenticated but no token is held.
		if (this.isAuthenticated()) {
			if (this.token == null) {
				JsonArrayUtils.addKeyValue(report, "auth", "0");
			} else {
				JsonArrayUtils.addKeyValue(report, "auth", "1");
			}
		} else {
			JsonArrayUtils.addKeyValue(report, "auth", "2");
		}
		return true;
	}

	@Override
	public void reset() {
	}

	@Override
	public boolean configure(JSONObject conf) {
		// A configuration without "name" is rejected before any key material is loaded.
		if (!conf.has("name")) {
			return false;
		}
		name = conf.getString("name");
		ip = conf.optString("ip", "127.0.0.1");

		password = conf.optString("password", null);
		// The keystore is loaded before the certificate; if either is given and fails to load,
		// configuration stops and the later options are not applied.
		if (!loadPfx(conf.optString("pfx", null), password)) {
			return false;
		}
		if (!loadCert(conf.optString("cert", null))) {
			return false;
		}

		checkToken = conf.optBoolean("checkToken", true);
		multiConnection = conf.optBoolean("multiConnection");

		return true;
	}

	public boolean isAuthenticated() {
		// Both a password and a certificate are required; a private key alone does not count.
		return (password != null && certificate != null);
	}

	public boolean needsToken() {
		return (checkToken && certificate != null);
	}

	public int getAuthLevel() {
		// Level 2 means a private key was loaded; level 1 means buildToken falls back to the
		// certificate's public key.
		return (privateKey == null) ? 1 : 2;
	}

	public String getIP() {
		return ip;
	}

	public boolean isMultiConnection() {
		return multiConnection;
	}

	public String getName() {
		return name;
	}

	public String getHostName() {
		if (name != null) {
			return "host_" + name;
		}
		return null;
	}

	public Certificate getCertificate() {
		return certificate;
	}

	/**
	 * The certificate opens the token. The layout read here is expiry, then category, then a
	 * 24-byte name; parseToken reads the category first. On failure, or when the name differs
	 * (case-sensitive), the token, expiry and category are all cleared.
	 */
	public void verifyToken(byte[] token) {
		byte[] data = KeyStoreUtils.encryptRsa(certificate, token);
		if (data == null) {
			this.token = null;
			expireTime = -1;
			category = 0;
		} else {
			ByteBuffer bb = ByteBuffer.wrap(data);
			expireTime = bb.getLong();
			category = bb.getLong();
			String realName = ByteUtils.readString(bb, 24);
			if (realName.equals(name)) {
				LogQ.info(name + " auth succeed!");
				this.token = token;
			} else {
				this.token = null;
				expireTime = -1;
				category = 0;
			}
		}

	}

	/**
	 * 服务器端起判断username的token信息
	 *
	 * @param bbuff         字节流
	 * @param category      支持的数据 位图
	 * @param checkUserName 期望值 用户名称
	 * @param finalName     接收令牌中的用户名
	 * @return 类目位图，校验失败返回0
	 */
	public long parseToken(ByteBuffer bbuff, long category, String checkUserName, StringBuilder finalName) {
		// 1、token size
		int size = (bbuff.remaining() >= 4) ? bbuff.getInt() : 0;
		// A buffer holding fewer than 4 bytes is treated the same as a size of 0.
		if (0 == size) {
			if (checkUserName != null) {
				LogQ.info(checkUserName + " need token");
			} else {
				LogQ.info(checkUserName + " is null,need token");
			}
			return 0;
		}
		// 2、token size校验
		if (size != KeyStoreUtils.getModulusSize(certificate)) {

			if (checkUserName != null) {
				LogQ.info(checkUserName + " token length error:" + size);
			} else {
				LogQ.info("userName is null, token length error:" + size);
			}
			return 0;
		}

		// 3、token 内容校验
		if (certificate == null) {
			LogQ.info("cert is null");
			return 0;
		}

		final byte[] token = new byte[size];
		// When the buffer is short, nothing is consumed past the 4-byte size field.
		if (bbuff.remaining() >= size) {
			bbuff.get(token);

			byte[] decryptData = KeyStoreUtils.encryptRsa(certificate, token);
			if (decryptData == null) {
				if (checkUserName != null) {
					LogQ.info(checkUserName + " token error");
				} else {
					LogQ.info(checkUserName + " is null, token error");
				}
				return 0;
			}
			ByteBuffer bb = ByteBuffer.wrap(decryptData);
			// 3.1 取出类目
			long tokenCategory = bb.getLong();
			// 3.2 取得过期时间
			long expire = bb.getLong();
			// 3.3 取用户名
			String userName = ByteUtils.readString(bb, 24);

			// 4、核对个人信息
			// 4.1 用户名角度校验用户信息
			if (checkUserName != null && !userName.equalsIgnoreCase(checkUserName)) {
				LogQ.info("token name error:" + userName + " " + checkUserName);
				return 0;
			}

			if (finalName != null) {
				finalName.append(userName);
			}

			// 4.2 过期判断
			if (expire < System.currentTimeMillis()) {
				LogQ.info(userName + " token expired");
				return 0;
			}
			// 4.3 类目判断
			if (category == -1) {
				return tokenCategory;
			} else if (!BitMask.containsAll(tokenCategory, category)) {
				LogQ.info(userName + " category error");
				return 0;
			} else {
				return category;
			}
		} else {
			if (checkUserName != null) {
				LogQ.info(checkUserName + " token error length:" + size + " remain:" + bbuff.remaining());
			} else {
				LogQ.info("userName is null , token error length:" + size + " remain:" + bbuff.remaining());
			}
			return 0;
		}

	}

	public byte[] getToken() {
		return token;
	}

	public long getExpireTime() {
		return expireTime;
	}

	/**
	 * The 32-byte plaintext is an 8-byte timestamp followed by a 24-byte field. At level 2 the
	 * field holds the name and is encrypted with the private key; otherwise it holds the password
	 * and is encrypted with the certificate key, which fails if no certificate is loaded.
	 */
	public byte[] buildToken() {
		long curTime = System.currentTimeMillis();
		byte[] data = new byte[32];
		ByteBuffer bb = ByteBuffer.wrap(data);
		if (getAuthLevel() == 2) {
			bb.putLong(curTime);
			ByteUtils.putString(bb, name, 24);
			return KeyStoreUtils.encryptRsa(privateKey, data);
		} else {
			bb.putLong(curTime);
			ByteUtils.putString(bb, password, 24);
			return KeyStoreUtils.encryptRsa(certificate.getPublicKey(), data);
		}
	}

	/**
	 * A missing path is not an error and leaves any earlier certificate in place.
	 */
	private boolean loadCert(String certFile) {
		if (certFile == null) {
			return true;
		}
		try {
			certificate = KeyStoreUtils.loadCertificate(certFile);
			return true;
		} catch (Exception e) {
			LogQ.e(new LoggedException("loadCert error:" + certFile, e));
			return false;
		}
	}

	/**
	 * The store is opened without a password, and pwdFile is used only to get the private key.
	 */
	private boolean loadPfx(String pfxFile, String pwdFile) {
		if (pfxFile == null) {
			return true;
		}
		KeyStore keystore;
		try {
			keystore = KeyStoreUtils.loadKeyStore(pfxFile, null);
		} catch (Exception e) {
			LogQ.e(new LoggedException("loadPfx error:" + pfxFile, e));
			return false;
		}
		try {
			privateKey = KeyStoreUtils.loadPrivateKey(keystore, pwdFile);
			return true;
		} catch (Exception e) {
			LogQ.e(new LoggedException("getPrivateKey error:" + pfxFile, e));
		}
		return false;
	}

}
