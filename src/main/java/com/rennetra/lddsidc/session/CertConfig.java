/*
 * Holds the client credentials and login settings for a session. The two-argument constructor
 * loads a keystore and reads from it the private key and the encoded bytes of the first
 * certificate. It warns when the certificate has expired and rejects a certificate whose issuer
 * name lacks "CnSCA". The one-argument constructor stores only the password, leaving the
 * certificate and key null. All other fields are plain values set through setters.
 */
package com.rennetra.lddsidc.session;

import com.sse.jni.usbkeycontainer.UsbKeyContainer;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.utils.CryptoUtils;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import lombok.SneakyThrows;

public class CertConfig {
	
	private int appId;
	
	/**
	 * Default used unless setAppVersion replaces it.
	 */
	private String appVersion = "0.0.15";
	
	private String certPassword;
	
	/**
	 * Boxed, so it stays null until set.
	 */
	private Short flags;
    /**协议版本*/
	private String protocolVer = "1.00";
	
	/**客户端证书 bytes */
	private byte[] certificateBytes;
	/**客户的 私钥*/
	private PrivateKey privateKey;
	
	/**用户名 */
	private String userName;
	/**用户密码 */
	private String userPassword;
	
	/**订阅的 pkg list */
	private byte[] subTypes;
	
	private int mode;
	
	//m2
	private UsbKeyContainer m2Container;
	//key
	private UsbKeyContainer rsaContainer;
	
	private byte[] extraData;
	
	public CertConfig(String jksCerPswd)
	{
		this.certPassword = jksCerPswd;
	};
	
	/**
	 * Lombok lets this constructor throw checked exceptions without declaring them. Every failure
	 * below surfaces as a LoggedException with a step-specific message.
	 */
	@SneakyThrows
	public CertConfig(String jksCerFile, String jksCerPswd)
	{
		
		// A null path fails before the password is stored or anything is loaded.
		if(jksCerFile==null){
			throw new LoggedException("cert is null！");
		}else {
			this.certPassword = jksCerPswd;
		}
		
		KeyStore keyStore;
		try
		{
			// Each step is wrapped separately, so the message shows whether loading, key
			// extraction or certificate reading failed.
			keyStore = CryptoUtils.loadKeyStore(jksCerFile, jksCerPswd);
		} catch (Exception ex)
		{
			throw new LoggedException("KeyStore error!", ex);
		}
		
		try
		{
			this.privateKey = CryptoUtils.loadPrivateKey(keyStore, jksCerPswd);
		} catch (Exception ex)
		{
			throw new LoggedException("GetCertfrom KeyStore error!", ex);
		}
		 
		Certificate cert;
		try
		{
			cert = CryptoUtils.firstCertificate(keyStore);
			this.certificateBytes = cert.getEncoded();
		} catch (Exception ex)
		{
			throw new LoggedException("certificate error!", ex);
		}
		
		// The cast is outside any try block, so a certificate that is not X.509 fails with an
		// unwrapped ClassCastException.
		X509Certificate x509Cert = (X509Certificate)cert;
		//验证证书有效期
        Date expireTime = x509Cert.getNotAfter();
        // Expiry, including a missing end date, only logs a warning, and the object is still
        // built.
        if(expireTime==null || expireTime.before(new Date())) {
            //只对过期的证书给予警告
        	LogQ.warn("cert has expired："+expireTime);
        }
        
        //验证所属机构
        String certIssuerCn = x509Cert.getIssuerDN().getName();
        // The issuer check is a case-sensitive substring match on the full issuer name; an empty
        // or null name is rejected.
        if(certIssuerCn==null || "".equals(certIssuerCn) || !certIssuerCn.contains("CnSCA")) {
        	throw new LoggedException("cert issuer error："+certIssuerCn);
        }
	}
	
	public byte[] getCertificate()
	{
		return certificateBytes;
	}

	public PrivateKey getPrivateKey()
	{
		return privateKey;
	}

	public int getAppId()
	{
		return appId;
	}

	public void setAppId(int appId)
	{
		this.appId = appId;
	}

	public Short getFlags()
	{
		return flags;
	}

	public void setFlags(Short flags)
	{
		this.flags = flags;
	}

	public String getProtocolVer()
	{
		return protocolVer;
	}

	public void setProtocolVer(String protocolVer)
	{
		this.protocolVer = protocolVer;
	}

	public String getAppVersion()
	{
		return appVersion;
	}

	public void setAppVersion(String appVersion)
	{
		this.appVersion = appVersion;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userId)
	{
		this.userName = userId;
	}

	public String getUserPassword()
	{
		return userPassword;
	}

	public void setUserPassword(String userPswd)
	{
		this.userPassword = userPswd;
	}

	public byte[] getSubTypes()
	{
		return subTypes;
	}

	public void setSubTypes(byte[] subTypes)
	{
		this.subTypes = subTypes;
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}

	public UsbKeyContainer getM2Container()
	{
		return m2Container;
	}

	public void setM2Container(UsbKeyContainer m2Container)
	{
		this.m2Container = m2Container;
	}

	public UsbKeyContainer getRsaContainer()
	{
		return rsaContainer;
	}

	public void setRsaContainer(UsbKeyContainer rsaContainer)
	{
		this.rsaContainer = rsaContainer;
	}

	@Override
	public String toString()
	{
		// The certificate bytes, private key and extra data are left out, and subTypes is printed
		// element by element.
		return "CertConfig [appID=" + appId + ", appVer=" + appVersion + ", cerPassword=" + (certPassword == null ? null : "***") + ", flags=" + flags + ", m2Container="
				+ m2Container + ", protocolVer=" + protocolVer + ", rsaContainer=" + rsaContainer + ", subTypes=" + Arrays.toString(subTypes)
				+ ", userName=" + userName + ", userPswd=" + (userPassword == null ? null : "***") + "]";
	}
	
}
