/*
 * Checks the EzEI binary handshake between EzeiClient, running as the sub of a downstream worker,
 * and an EzeiBinSession listener on an upstream relay. m201() builds EzEI frames whose bodies are
 * deflated and then XORed with KEY. These frames travel inside LDDS frames from the test upstream
 * through both workers. The client must decrypt, inflate, reorder and re-emit them as plain LDDS
 * records, which assertRecord checks. The second test shows that worker creation returns null when
 * the client cannot load a usable key or certificate.
 */
package com.rennetra.lddsidc.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.rennetra.lddsidc.TestSupport;
import com.rennetra.lddsidc.boot.Main;
import com.rennetra.lddsidc.protocol.FrameHeader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.Deflater;

import javax.security.auth.x500.X500Principal;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** EZEIBIN: EzeiClient (downstream worker's sub) does the EzEI handshake with an EzeiBinSession listener. */
class EzeiBinSessionTest {
	/**
	 * Repeating XOR key, shared by m201() and the key file the client reads.
	 */
	static final byte[] KEY = { 0x5a, 0x13, 0x77, (byte) 0xc4, 0x21 };

	/**
	 * JUnit supplies a fresh temporary directory per test for keystores and the key file.
	 */
	@TempDir
	Path dir;

	/** A PKCS12 keystore (password "secret") with one RSA key and a self-signed certificate whose issuer is dname. */
	@SuppressWarnings("deprecation")
	String keystore(String name, String dname) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		// The deprecated Bouncy Castle V1 generator is why the method suppresses deprecation
		// warnings.
		org.bouncycastle.x509.X509V1CertificateGenerator gen = new org.bouncycastle.x509.X509V1CertificateGenerator();
		gen.setSerialNumber(BigInteger.ONE);
		gen.setIssuerDN(new X500Principal(dname));
		gen.setSubjectDN(new X500Principal(dname));
		// Validity runs from one minute ago to 86 400 000 ms (24 h) ahead, so the certificate is
		// valid now even with slight clock drift.
		gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(kp.getPublic());
		gen.setSignatureAlgorithm("SHA256withRSA");
		X509Certificate cert = gen.generate(kp.getPrivate());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Loading with nulls creates an empty keystore to fill.
		ks.load(null, null);
		// The key entry uses the same password as the store, the value clientParams passes as
		// cerpassword.
		ks.setKeyEntry("ezei", kp.getPrivate(), "secret".toCharArray(), new Certificate[] { cert });
		Path path = dir.resolve(name);
		try (OutputStream out = Files.newOutputStream(path)) {
			ks.store(out, "secret".toCharArray());
		}
		return path.toString();
	}

	/** The key file EzeiClient reads (encryFile). */
	String keyFile() throws Exception {
		return Files.write(dir.resolve("key.bin"), TestSupport.keyFile(KEY)).toString();
	}

	/** An EzEI M201 frame: body compressed, then XOR-encrypted with KEY (flags 8|4), sequence seq. */
	static byte[] m201(long seq, byte[] body) {
		Deflater d = new Deflater();
		d.setInput(body);
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[256];
		// Deflate runs in chunks of up to 256 bytes until the stream is finished, collecting the
		// compressed body.
		while (!d.finished()) {
			z.write(buf, 0, d.deflate(buf));
		}
		byte[] enc = z.toByteArray();
		for (int i = 0; i < enc.length; i++) {
			// Byte i is XORed with KEY[i % 5], so the key repeats across the body.
			enc[i] ^= KEY[i % KEY.length];
		}
		ByteBuffer b = ByteBuffer.allocate(30 + enc.length + 4);
		// 30-byte header: 4-byte total length (capacity, checksum included), 4-byte marker, 8-byte
		// time, 8-byte sequence, 4-byte int, 2-byte flags 12.
		b.putInt(b.capacity()).put("M201".getBytes()).putLong(20240101093000000L).putLong(seq).putInt(7)
				.putShort((short) 12).put(enc);
		int sum = 0;
		for (int i = 0; i < b.position(); i++) {
			// Signed byte sum masked to its low 8 bits, as in the other U/EzEI frame builders.
			sum += b.get(i);
		}
		return b.putInt(sum & 0xff).array();
	}

	static byte[] inLdds(int seq, byte[] ezei) {
		// Category 41 matches the upstream relay's categoryList, so these frames pass its LDDS
		// sub.
		return TestSupport.frame(4101, 41, seq, ezei);
	}

	String clientParams(String mode, String store, String password) throws Exception {
		// securityType maps these records to category 42 and message type 4201, the values
		// assertRecord expects on the way out.
		return "{\"heartbeatInt\":3,\"waitQueue\":5,\"encryFile\":\"" + keyFile() + "\","
				+ "\"securityType\":[{\"type\":\"1\",\"category\":42,\"messageType\":4201}],"
				+ "\"cerpassword\":\"" + password + "\",\"encyptMode\":\"" + mode + "\",\"certFilePath\":\"" + store
				+ "\",\"appID\":7,\"username\":\"user1\",\"userPswd\":\"pw\",\"subMethod\":2,\"subTypes\":\"1\"}";
	}

	static void assertRecord(byte[] f, int seq, byte[] body) {
		FrameHeader h = TestSupport.header(f);
		assertEquals(4201, h.getMsgType());
		assertEquals(42, h.getCategory());
		assertEquals(seq, h.getSequence());
		// wrap() with an offset only sets position; absolute getters still index from the array
		// start, so 40 addresses the EzEI header.
		ByteBuffer ezei = ByteBuffer.wrap(f, 40, f.length - 40);
		// The EzEI length must now describe the plain body, not the compressed one.
		assertEquals(30 + body.length + 4, ezei.getInt(40));
		assertEquals(0, ezei.getShort(40 + 28) & 12); // neither encrypted nor compressed any more
		assertArrayEquals(body, Arrays.copyOfRange(f, 40 + 30, f.length - 4));
	}

	@Test
	void ezeiClientCompletesTheHandshakeAndGetsFramesReorderedInflatedAndDecrypted() throws Exception {
		String store = keystore("client.p12", "CN=ezei client, O=CnSCA, C=CN");
		try (TestSupport.LddsUpstream up = new TestSupport.LddsUpstream()) {
			int ezeiPort = TestSupport.freePort();
			int lddsPort = TestSupport.freePort();
			// Chain: upstream, then worker 1's LDDS sub, then its EZEIBIN listener, then worker
			// 2's EZEIBIN client sub, and finally its LDDS listener, where the test client
			// subscribes to category 42.
			TestSupport.startWorker(TestSupport.relayWorker("", up.port(), "LDDS", "{\"name\":\"a\",\"categoryList\":\"41\"}",
					ezeiPort, "EZEIBIN", "{\"heartbeatInt\":3,\"categoryList\":\"41\"}"));
			TestSupport.startWorker(TestSupport.relayWorker("", ezeiPort, "EZEIBIN", clientParams("fileKey", store, "secret"),
					lddsPort, "LDDS", "{\"heartbeatInt\":3}"));
			byte[] b10 = { 1, 'f', 'i', 'r', 's', 't' };
			byte[] b11 = { 1, 'e', 'l', 'e', 'v', 'e', 'n' };
			byte[] b12 = { 1, 't', 'w', 'e', 'l', 'v', 'e' };
			byte[] b13 = { 1, 't', 'h', 'i', 'r', 't', 'e', 'e', 'n' };
			try (Socket client = TestSupport.subscribeLdds(lddsPort, 42)) {
				InputStream in = client.getInputStream();
				byte[] f10 = TestSupport.primeChain(up, inLdds(10, m201(10, b10)), client);
				// primeChain may send the first frame more than once, so its sequence is taken
				// from the frame rather than fixed.
				assertRecord(f10, TestSupport.header(f10).getSequence(), b10);
				// frames reach the client from its first message on, while its logon (a few ms later) restarts the
				// reordering from the next frame; let the handshake end, then 11 is that next frame
				Thread.sleep(300);
				// 13 comes before 12: the client holds it until 12 is there
				up.send(inLdds(11, m201(11, b11)), inLdds(13, m201(13, b13)), inLdds(12, m201(12, b12)));
				// Copies of f10 are skipped. The next three must be numbered consecutively and
				// carry bodies 11, 12 and 13, which proves 13 was held back until 12 arrived.
				byte[] f11 = TestSupport.readFrameSkipping(in, f10);
				int seq = TestSupport.header(f11).getSequence();
				assertRecord(f11, seq, b11);
				assertRecord(TestSupport.readFrameSkipping(in, f10), seq + 1, b12);
				assertRecord(TestSupport.readFrameSkipping(in, f10), seq + 2, b13);
			}
		}
	}

	@Test
	void clientWithoutAUsableKeyIsRefused() throws Exception {
		String good = keystore("client.p12", "CN=ezei client, O=CnSCA, C=CN");
		// This keystore differs from the good one only in the organisation named in its issuer.
		String otherIssuer = keystore("other.p12", "CN=ezei client, O=Elsewhere, C=CN");
		// The port only fills the config; each createThread call is expected to return null.
		int port = TestSupport.freePort();
		// usbKey mode: no USB key is present
		assertNull(Main.createThread(new JSONObject(TestSupport.relayWorker("", port, "EZEIBIN",
				clientParams("usbKey", good, "secret"), TestSupport.freePort(), "LDDS", "{}"))));
		// wrong keystore password
		assertNull(Main.createThread(new JSONObject(TestSupport.relayWorker("", port, "EZEIBIN",
				clientParams("fileKey", good, "wrong"), TestSupport.freePort(), "LDDS", "{}"))));
		// a certificate whose issuer does not name CnSCA
		assertNull(Main.createThread(new JSONObject(TestSupport.relayWorker("", port, "EZEIBIN",
				clientParams("fileKey", otherIssuer, "secret"), TestSupport.freePort(), "LDDS", "{}"))));
	}
}
