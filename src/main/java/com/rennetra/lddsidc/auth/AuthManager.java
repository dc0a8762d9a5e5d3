/*
 * Holds one client's identity (name, host, password, optional private key and certificate), builds
 * the outgoing token and checks incoming ones. configure must run first: it requires a name, then
 * loads the PFX private key and then the certificate, and authenticate, validateToken and
 * createToken all use what it loaded. authenticate keeps a token received from upstream together
 * with the category bitmap and expiry read from it, which getCategories and fillAuthItem then
 * report. Per-category body keys arrive separately through loadKeys into a concurrent map plus one
 * default key, and clearKeys drops them all.
 */
package com.rennetra.lddsidc.auth;

import com.rennetra.lddsidc.bitset.CategorySet;
import com.rennetra.lddsidc.boot.JsonConfigurable;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.CategoryMasks;
import com.rennetra.lddsidc.utils.CryptoUtils;
import com.rennetra.lddsidc.utils.JsonUtils;

import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 建立请求数据者安全身份及令牌信息
 */
public class AuthManager implements JsonConfigurable {
	/**
	 * Shared instance, created on the first getInstance call; the public constructor still allows
	 * separate instances.
	 */
	private static AuthManager instance;

	private String name;
	private String ip;

	private String password;
	private PrivateKey privateKey;
	private Certificate certificate;

	private boolean checkToken;
	private boolean multiConnection;

	/**
	 * Token accepted by authenticate, or null when none is held; its nullness decides
	 * fillAuthItem's auth status and whether getCategories returns the full set.
	 */
	private volatile byte[] token;
	/**
	 * Expiry read from the accepted token; -1 whenever no token is held.
	 */
	private long expireTime;
	/**
	 * Category bitmap read from the accepted token; reset to 0 whenever authenticate rejects a
	 * token.
	 */
	private long category;

	/**
	 * 数据体解密密钥：按类目存放，defaultKey 用于密钥文件未指定类目时（当日有效，clearKeys 清除）
	 */
	private final Map<Integer, byte[]> keys = new ConcurrentHashMap<Integer, byte[]>();
	private volatile byte[] defaultKey;

	public static AuthManager getInstance() {
		if (instance == null) {
			instance = new AuthManager();
		}
		return instance;
	}

	/**
	 * Starts with no identity, no token (expiry -1), token checking on and a single connection;
	 * configure fills in the rest.
	 */
	public AuthManager() {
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

	/**
	 * Writes the host address and an auth status into the item array: 2 when the password or
	 * certificate is missing, otherwise 0 without a token and 1 with one.
	 */
	public boolean fillAuthItem(JSONObject statsList) {
		JSONArray report = JsonUtils.getOrCreateArray("item", statsList);
		JsonUtils.putValue(report, "ip_address", ip);
		if (this.hasCredentials()) {
			if (this.token == null) {
				JsonUtils.putValue(report, "auth", "0");
			} else {
				JsonUtils.putValue(report, "auth", "1");
			}
		} else {
			JsonUtils.putValue(report, "auth", "2");
		}
		return true;
	}

	public void reset() {
	}

	@Override
	public boolean configure(JSONObject conf) {
		// The name is the only required key; without it nothing else is read and configuration
		// fails.
		if (!conf.has("name")) {
			return false;
		}
		name = conf.getString("name");
		ip = conf.optString("ip", "127.0.0.1");

		password = conf.optString("password", null);
		// The PFX is loaded before the certificate, and either failing aborts configure with
		// earlier fields already set; an absent path counts as success.
		if (!loadPfx(conf.optString("pfx", null), password)) {
			return false;
		}
		if (!loadCert(conf.optString("cert", null))) {
			return false;
		}

		checkToken = conf.optBoolean("checkToken", true);
		// With no default given, a missing key reads as false.
		multiConnection = conf.optBoolean("multiConnection");

		return true;
	}

	public boolean hasCredentials() {
		return (password != null && certificate != null);
	}

	public boolean isTokenCheckEnabled() {
		// Token checking needs a certificate, so without one it is off whatever the checkToken
		// setting says.
		return (checkToken && certificate != null);
	}

	public int getAuthType() {
		// Level 2 means a private key was loaded; level 1 means createToken falls back to the
		// certificate's public key.
		return (privateKey == null) ? 1 : 2;
	}

	public String getHost() {
		return ip;
	}

	public boolean isMultiConnection() {
		return multiConnection;
	}

	public String getUserName() {
		return name;
	}

	public String getName2() {
		return name;
	}

	public String getHostKey() {
		// For name "abc" this yields "host_abc".
		if (name != null) {
			return "host_" + name;
		}
		return null;
	}

	public Certificate getCertificate() {
		return certificate;
	}

	/**
	 * The certificate opens the token. The layout read here is category, then expiry, then a
	 * 24-byte name, as validateToken reads it. On failure, or when the name differs
	 * (case-sensitive), the token, expiry and category are all cleared.
	 */
	public void authenticate(byte[] token) {
		byte[] data = CryptoUtils.encryptWithCertificate(certificate, token);
		if (data == null) {
			this.token = null;
			expireTime = -1;
			category = 0;
		} else {
			ByteBuffer bb = ByteBuffer.wrap(data);
			category = bb.getLong();
			expireTime = bb.getLong();
			String realName = ByteUtils.readString(bb, 24);
			if (realName.equals(name)) {
				LogQ.info(name + " auth succeed!");
				// Only a matching name keeps the token; any other result clears token, expiry and
				// category together.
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
	public long validateToken(ByteBuffer bbuff, long category, String checkUserName, StringBuilder finalName) {
		// 1、token size
		int size = (bbuff.remaining() >= 4) ? bbuff.getInt() : 0;
		// Fewer than 4 bytes left and an explicit zero length are both treated as no token at all.
		if (0 == size) {
			if (checkUserName != null) {
				LogQ.info(checkUserName + " need token");
			} else {
				LogQ.info(checkUserName + " is null,need token");
			}
			return 0;
		}
		// 2、token size校验
		if (size != CryptoUtils.keySizeBytes(certificate)) {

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
		if (bbuff.remaining() >= size) {
			bbuff.get(token);

			// The certificate opens the token, as in authenticate; null means it could not be
			// opened.
			byte[] decryptData = CryptoUtils.encryptWithCertificate(certificate, token);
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

			// The name is appended before the expiry and category checks, so finalName can be
			// filled even when 0 is returned.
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
			} else if (!CategoryMasks.includes(tokenCategory, category)) {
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
	 * 令牌授予的类目；尚未取得令牌时为全集
	 */
	public CategorySet getCategories() {
		if (token == null) {
			return CategoryMasks.allSet();
		}
		return new CategorySet(new long[] { category });
	}

	/**
	 * validateToken 的 CategorySet 形式：令牌（现有 40 字节格式，其类目位图作第 0 段）须含全部请求类目
	 *
	 * @return 请求的类目，校验失败返回 null
	 */
	public CategorySet validateTokenCategories(ByteBuffer bbuff, CategorySet categories, String checkUserName,
			StringBuilder finalName) {
		// Passing -1 returns the token's own bitmap, which becomes word 0; every other word stays
		// zero, so requested categories outside the first 64 bits fail containsAll.
		long tokenCategory = validateToken(bbuff, -1, checkUserName, finalName);
		if (tokenCategory == 0) {
			return null;
		}
		long[] words = new long[CategoryMasks.wordCount];
		words[0] = tokenCategory;
		if (!new CategorySet(words).containsAll(categories)) {
			LogQ.info(checkUserName + " category error");
			return null;
		}
		return categories;
	}

	/**
	 * 某类目的数据体解密密钥，没有时返回 null
	 */
	public byte[] getKey(int category) {
		byte[] key = keys.get(category);
		// Falls back to the default key, so null is returned only when neither a category key nor
		// a default key exists.
		return (key != null) ? key : defaultKey;
	}

	/**
	 * 载入上游下发的密钥文件，格式同 EzeiClient.parseCache：
	 * [4字节异或掩码][int n][n×8 类目位图段][int keyLen][keyLen 字节密钥][int 校验和]，
	 * 密钥 = 密钥字节 XOR 掩码；n 为 0 时该密钥用于所有类目
	 */
	public void loadKeys(byte[] data, String code) {
		try {
			ByteBuffer bb = ByteBuffer.wrap(data);
			// The checksum covers everything but the trailing 4-byte checksum and is computed
			// before any read moves the position.
			int sum = ByteUtils.checksumRange(bb, 0, bb.limit() - 4);
			byte[] xorKey = new byte[4];
			bb.get(xorKey);
			long[] words = new long[bb.getInt()];
			for (int i = 0; i < words.length; i++) {
				words[i] = bb.getLong();
			}
			byte[] keyBytes = new byte[bb.getInt()];
			bb.get(keyBytes);
			// A mismatch discards this file and leaves keys loaded earlier untouched.
			if (bb.getInt() != sum) {
				LogQ.error("loadKeys checksum error:" + code);
				return;
			}
			byte[] key = ByteUtils.xorWithKey(keyBytes, xorKey);
			CategorySet cats = new CategorySet(words);
			if (cats.isEmpty()) {
				defaultKey = key;
			} else {
				// Every category in the set maps to the same key array, overwriting any earlier
				// key for that category.
				for (Object cat : cats.toList()) {
					keys.put((Integer) cat, key);
				}
			}
			LogQ.info("loadKeys " + code + " category:" + cats);
		} catch (RuntimeException e) {
			LogQ.error(new LoggedException("loadKeys error:" + code, e));
		}
	}

	public void clearKeys() {
		keys.clear();
		defaultKey = null;
	}

	/**
	 * Fills 32 bytes with the current time in milliseconds and a 24-byte string, then RSA-encrypts
	 * them. With a private key the string is the name; otherwise it is the password, encrypted
	 * under the certificate's public key, so a certificate must be loaded.
	 */
	public byte[] createToken() {
		long curTime = System.currentTimeMillis();
		byte[] data = new byte[32];
		ByteBuffer bb = ByteBuffer.wrap(data);
		if (getAuthType() == 2) {
			bb.putLong(curTime);
			ByteUtils.putString(bb, name, 24);
			return CryptoUtils.encryptRsa(privateKey, data);
		} else {
			bb.putLong(curTime);
			ByteUtils.putString(bb, password, 24);
			return CryptoUtils.encryptRsa(certificate.getPublicKey(), data);
		}
	}

	private boolean loadCert(String certFile) {
		// No certificate path is not an error; hasCredentials and isTokenCheckEnabled then stay
		// false.
		if (certFile == null) {
			return true;
		}
		try {
			certificate = CryptoUtils.loadCertificate(certFile);
			return true;
		} catch (Exception e) {
			LogQ.error(new LoggedException("loadCert error:" + certFile, e));
			return false;
		}
	}

	private boolean loadPfx(String pfxFile, String pwdFile) {
		if (pfxFile == null) {
			return true;
		}
		KeyStore keystore;
		try {
			// The keystore is opened with a null password; the configured password goes only to
			// the private-key lookup.
			keystore = CryptoUtils.loadKeyStore(pfxFile, null);
		} catch (Exception e) {
			LogQ.error(new LoggedException("loadPfx error:" + pfxFile, e));
			return false;
		}
		try {
			privateKey = CryptoUtils.loadPrivateKey(keystore, pwdFile);
			return true;
		} catch (Exception e) {
			LogQ.error(new LoggedException("getPrivateKey error:" + pfxFile, e));
		}
		return false;
	}

}
