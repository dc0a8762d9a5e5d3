package com.rennetra.lddsidc.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennetra.lddsidc.boot.Main;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A ZBX pub (StatusClientSession) on MonitorThread: each status push reaches a test trapper as a ZBXD agent message. */
class StatusClientSessionTest {

	@Test
	void sendsEachStatusAsAnAgentMessageAndClosesOnTheReply(@TempDir Path dir) throws Exception {
		try (ServerSocket trapper = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			trapper.setSoTimeout(5000);
			// the whole program: status reports need the "user" block (host key) and Main's worker list
			Path conf = dir.resolve("conf.json");
			Files.writeString(conf, "{\"user\":{\"name\":\"relay1\"},\"thread\":[{\"class\":\"com.rennetra.lddsidc.thread.MonitorThread\","
					+ "\"interval\":1,\"messagePool\":{\"size\":50,\"bufferSize\":65536},"
					+ "\"pub\":[{\"conversation\":\"ZBX\",\"intervalTime\":500,\"master\":[{\"uri\":\"tcp://127.0.0.1:"
					+ trapper.getLocalPort() + "\",\"params\":{}}]}]}]}");
			Thread main = new Thread(() -> Main.main(new String[] { conf.toString(), "conf/log4j2.xml" }));
			main.setDaemon(true);
			main.start();
			// two pushes, each on a fresh connection: the reply to the first ends its link
			for (int i = 0; i < 2; i++) {
				try (Socket s = trapper.accept()) {
					s.setSoTimeout(3000);
					DataInputStream in = new DataInputStream(s.getInputStream());
					byte[] head = new byte[13];
					in.readFully(head);
					assertEquals("ZBXD\u0001", new String(head, 0, 5, StandardCharsets.US_ASCII));
					byte[] body = new byte[(int) ByteBuffer.wrap(head, 5, 8).order(ByteOrder.LITTLE_ENDIAN).getLong()];
					in.readFully(body);
					JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
					assertEquals("agent data", req.getString("request"));
					JSONArray data = req.getJSONArray("data");
					assertTrue(data.length() > 1);
					String host = data.getJSONObject(0).getString("host");
					assertTrue(host.contains("relay1"), host);
					assertTrue(data.toList().stream().anyMatch(d -> "messagePool".equals(((java.util.Map<?, ?>) d).get("key"))));
					byte[] reply = "{\"response\":\"success\",\"info\":\"processed\"}".getBytes(StandardCharsets.US_ASCII);
					ByteBuffer r = ByteBuffer.allocate(13 + reply.length).order(ByteOrder.LITTLE_ENDIAN);
					r.put(head, 0, 5).putLong(reply.length).put(reply);
					s.getOutputStream().write(r.array());
					assertEquals(-1, in.read(), "the session closes after the trapper's reply");
				}
			}
		}
	}
}
