/*
 * Stands in for both upstreams of a rebuild. A FileListThread worker gets a file list from one
 * fake socket, and a RebuildClientThread worker fetches the listed file from a fake rebuild server
 * running on its own thread. The user's token allows category 1 only, so only one of the two
 * listed files is requested. The test checks the written file, the stored day key, the refusal of
 * a ".." name, and that a list encrypted with that key is then accepted.
 */
package com.rennetra.lddsidc.thread.vss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennetra.lddsidc.TestSupport;
import com.rennetra.lddsidc.auth.AuthManager;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.routing.files.FileInfo;
import com.rennetra.lddsidc.routing.files.NewFileManager;
import com.rennetra.lddsidc.utils.CompressionUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;


import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RebuildClientThreadTest {
	@TempDir
	Path dir;

	/**
	 * Minted by the test and read by the server thread when it answers the worker's 100001 auth
	 * request.
	 */
	private byte[] token;
	/**
	 * Filled by the server thread and read by the test thread, hence copy-on-write; it holds one
	 * "type:category:channel:begin" entry per file request.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();


	/** One 2001 file part: method, ver, code[64], name[64], totalEntry, totalPart, part, lastBlock, length, data. */
	static byte[] part(int category, String code, int totalEntry, int totalPart, int part, byte[] data, boolean compress) {
		// 8 bytes for method and ver, 128 for the two 64-byte names, and 20 for the five ints
		// after them.
		ByteBuffer b = ByteBuffer.allocate(8 + 128 + 20 + data.length);
		b.putInt(4).putInt(1);
		// The code is space-padded to 64 characters and also used as the name; an ASCII code gives
		// exactly 64 bytes.
		b.put(String.format("%-64s", code).getBytes(StandardCharsets.UTF_8));
		b.put(String.format("%-64s", code).getBytes(StandardCharsets.UTF_8));
		// lastBlock is always 1 here.
		b.putInt(totalEntry).putInt(totalPart).putInt(part).putInt(1).putInt(data.length).put(data);
		// Compression covers the whole body, part header included, and the flag at header offset
		// 32 tells the reader so.
		byte[] body = compress ? CompressionUtils.compress(b.array(), 0, b.capacity()) : b.array();
		byte[] f = TestSupport.frame(2001, category, part, body);
		if (compress) {
			ByteBuffer.wrap(f).putInt(32, 1);
		}
		return f;
	}

	private void serveRebuild(ServerSocket server, byte[] content, byte[] key) {
		// Serves one connection at a time until the test closes the server socket; after that,
		// accept throws and the loop ends. Any other failure drops only that connection.
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				InputStream in = s.getInputStream();
				OutputStream out = s.getOutputStream();
				byte[] req = TestSupport.readFrame(in);
				FrameHeader h = TestSupport.header(req);
				// continue leaves the try block, so the auth connection closes after its single
				// reply, whose body is an int 0 followed by the token.
				if (h.getMsgType() == 100001) { // the worker's own auth session
					out.write(TestSupport.frame(100001, 1, 0, ByteBuffer.allocate(4 + token.length).putInt(0).put(token).array()));
					continue;
				}
				// The request body after the 40-byte header starts with the four ints method,
				// channel, begin and end.
				ByteBuffer body = ByteBuffer.wrap(req, 40, req.length - 40);
				int method = body.getInt(), channel = body.getInt(), begin = body.getInt(), end = body.getInt();
				requests.add(h.getMsgType() + ":" + h.getCategory() + ":" + channel + ":" + begin);
				// The key file is sent as its own entry ahead of the data parts.
				out.write(part(h.getCategory(), "day.key", 0, 1, 1, TestSupport.keyFile(key, 1L), false));
				// content is 200 lines of 18 bytes, 3600 bytes in all, so each compressed part
				// carries 1800 bytes.
				int half = content.length / 2;
				out.write(part(h.getCategory(), "f" + channel + ".txt", 1, 2, 1, java.util.Arrays.copyOf(content, half), true));
				out.write(part(h.getCategory(), "f" + channel + ".txt", 1, 2, 2, java.util.Arrays.copyOfRange(content, half, content.length), true));
				// This name climbs out of the target directory; the test expects nothing to be
				// written for it.
				out.write(part(h.getCategory(), "../escaped.txt", 1, 1, 1, content, false));
				// The 1201 reply echoes the request's four ints and adds 3 as the fifth; the rest
				// of the 44 bytes stay zero.
				ByteBuffer done = ByteBuffer.allocate(44).putInt(method).putInt(channel).putInt(begin).putInt(end).putInt(3);
				out.write(TestSupport.frame(1201, h.getCategory(), 0, done.array()));
				out.flush();
				s.setSoTimeout(3000);
				// Blocks until the worker closes the session or 3 s pass, so the next accept waits
				// for a new session.
				in.read(); // until the worker closes the file session
			} catch (Exception e) {
				// server closed, or the worker dropped the session
			}
		}
	}

	@Test
	void listedFilesAreFetchedWrittenAndTheirKeysDecryptTheFeed() throws Exception {
		// user with a token for category 1 only, minted by the token authority's private key
		token = TestSupport.mintToken(TestSupport.makeKeys(dir), "user1", 1L, System.currentTimeMillis() + 3600_000L);
		AuthManager auth = AuthManager.getInstance();
		assertTrue(auth.configure(new JSONObject().put("name", "user1").put("password", "pw").put("cert", dir.resolve("user.cer").toString())));
		auth.authenticate(token); // as the auth session does with a 100001 reply
		assertNotNull(auth.getToken());

		byte[] content = "rebuild data line\n".repeat(200).getBytes(StandardCharsets.UTF_8);
		byte[] key = { 5, 6, 7, 8, 9 };
		try (ServerSocket upstream = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
				ServerSocket rebuild = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// A daemon thread, so a server still blocked in accept cannot keep the JVM alive.
			Thread server = new Thread(() -> serveRebuild(rebuild, content, key));
			server.setDaemon(true);
			server.start();
			TestSupport.startWorker("{\"class\":\"com.rennetra.lddsidc.thread.vss.FileListThread\",\"messagePool\":{\"size\":20,\"bufferSize\":65536},"
					+ "\"sub\":[{\"conversation\":\"LDDS\",\"master\":[{\"uri\":\"tcp://127.0.0.1:" + upstream.getLocalPort()
					+ "\",\"params\":{\"name\":\"user1\",\"category\":1}}]}]}");
			try (Socket s = upstream.accept()) {
				s.setSoTimeout(5000);
				TestSupport.readFrame(s.getInputStream());
				OutputStream out = s.getOutputStream();
				out.write(TestSupport.frame(100006, 0, 0, new byte[4]));
				// category 2 is not in the token: that file (first in the rotation) is dropped without a request
				out.write(TestSupport.frame(12001, 1, 1, ByteBuffer.allocate(28).putInt(2).putInt(2).putInt(200).putInt(930)
						.putInt(1).putInt(201).putInt(931).array()));
				out.flush();
				assertTrue(TestSupport.waitFor(() -> FileFound.twoPending(), 5000));
				// turn the rotation to the allowed file, so the worker's first pick is the other one
				while (NewFileManager.getInstance().nextFile().getChannel() != 201) {
				}

				String filePath = dir.resolve("data").toString() + "/<yyyyMMdd>/";
				// categoryList "1,2" lets the address serve both categories, so dropping channel
				// 200 comes only from the token check.
				TestSupport.startWorker("{\"class\":\"com.rennetra.lddsidc.thread.vss.RebuildClientThread\","
						+ "\"messagePool\":{\"size\":20,\"bufferSize\":1048576},\"address\":{\"master\":[{\"uri\":\"tcp://127.0.0.1:"
						+ rebuild.getLocalPort() + "\",\"categoryList\":\"1,2\"}]},\"filePath\":\"" + filePath + "\"}");
				Path day = dir.resolve("data").resolve(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
				assertTrue(TestSupport.waitFor(() -> Files.exists(day.resolve("f201.txt")), 5000), "file written");
				// Equal bytes mean the two compressed parts were decompressed and joined in part
				// order.
				assertArrayEquals(content, Files.readAllBytes(day.resolve("f201.txt")));
				assertTrue(Files.exists(day.resolve("day.key")));
				// Had ".." been followed from the day directory, the file would have landed
				// directly in data.
				assertFalse(Files.exists(dir.resolve("data").resolve("escaped.txt")), "a name with .. is refused");
				// The day.key part set the key that AuthManager now returns for category 1.
				assertArrayEquals(key, auth.getKey(1));
				// One request only, for category 1, channel 201, begin 931; channel 200 produced
				// none.
				assertEquals(List.of("1201:1:201:931"), requests);

				// an encrypted file list (body XOR the day's key) now gets through the subscription
				byte[] listBody = ByteBuffer.allocate(16).putInt(1).putInt(1).putInt(203).putInt(1000).array();
				// Each byte is XORed with the key byte at i mod 5; the leading zero byte, for one,
				// goes out as 5.
				for (int i = 0; i < listBody.length; i++) {
					listBody[i] ^= key[i % key.length];
				}
				byte[] enc = TestSupport.frame(12001, 1, 2, listBody);
				// Flag 4 at offset 32 marks the body as encrypted, where 1 marks it as compressed.
				ByteBuffer.wrap(enc).putInt(32, 4);
				out.write(enc);
				out.flush();
				// once the fetched file (status 3) is done, only the decrypted list's file is pending: the dropped one is gone too
				assertTrue(TestSupport.waitFor(() -> {
					FileInfo a = NewFileManager.getInstance().nextFile();
					FileInfo b = NewFileManager.getInstance().nextFile();
					return a != null && a.getChannel() == 203 && a.getBeginTime() == 1000 && b.getChannel() == 203;
				}, 5000), "decrypted file list registered, fetched and dropped files gone");
			}
		}
	}

	static class FileFound {
		/**
		 * Takes two turns of the shared rotation, so calling it also moves the rotation; two
		 * different channels mean both listed files are pending.
		 */
		static boolean twoPending() {
			FileInfo a = NewFileManager.getInstance().nextFile();
			FileInfo b = NewFileManager.getInstance().nextFile();
			return a != null && b != null && a.getChannel() != b.getChannel();
		}
	}
}
