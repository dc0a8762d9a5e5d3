/*
 * Boots the whole application through Main.main, using a conf file with a user block, a
 * MonitorThread, a HardwareResourceThread and a RealtimeThread relay, plus a log4j2 config that
 * writes to a temp file. The test stands in for the peer of the monitor's LDDS pub by accepting
 * its connection. It decodes the pub's status frames into JSON with nextStatus and flattens their
 * item arrays with items. It then logs through LogQ and expects alert frames for the warning and
 * the error, checks the log file, and fetches the status page over a raw HTTP request. The server
 * socket is listening before Main starts, because the pub connects out to it.
 */
package com.rennetra.lddsidc.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennetra.lddsidc.TestSupport;
import com.rennetra.lddsidc.TestSupport.LddsUpstream;
import com.rennetra.lddsidc.boot.Main;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.protocol.FrameHeader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MonitorThread as Main.main starts it from a conf file with a "user" block, next to HardwareResourceThread and a
 * RealtimeThread: status frames to its pub, alerts from logged warnings and errors, the log file, the HTML page.
 */
class MonitorThreadTest {
	/**
	 * Holds the page template, the log4j2 config, the log file it writes and the conf file, all
	 * removed after the test.
	 */
	@TempDir
	Path dir;

	/** The JSON text of the next 100004 frame on the pub socket (inflated when the compressed flag is set). */
	static JSONObject nextStatus(InputStream in) throws IOException {
		// Frames of any other type on the pub socket are passed over; only the first 100004 frame
		// is decoded.
		while (true) {
			byte[] f = TestSupport.readFrame(in);
			FrameHeader h = TestSupport.header(f);
			if (h.getMsgType() != 100004) {
				continue;
			}
			// Every status frame, alerts included, is expected on category 1.
			assertEquals(1, h.getCategory());
			// The JSON starts after the fixed 40-byte frame header.
			InputStream body = new ByteArrayInputStream(f, 40, f.length - 40);
			if (h.isCompressed()) {
				body = new InflaterInputStream(body);
			}
			return new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** item[] as key -> value. */
	static Map<String, Object> items(JSONObject status) {
		// Keys become map keys, so a key that appears twice keeps only its later value.
		Map<String, Object> m = new HashMap<>();
		JSONArray items = status.getJSONArray("item");
		for (int i = 0; i < items.length(); i++) {
			m.put(items.getJSONObject(i).getString("key"), items.getJSONObject(i).get("value"));
		}
		return m;
	}

	/**
	 * Sends a bare HTTP/1.1 GET over a plain socket, with a five-second read timeout so a silent
	 * server fails the test.
	 */
	static String get(int port) throws IOException {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(5000);
			OutputStream o = s.getOutputStream();
			o.write("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			StringBuilder sb = new StringBuilder();
			byte[] b = new byte[65536];
			// Reading stops once the text so far holds </html> or the stream ends, because the
			// server may keep the connection open after the page.
			for (int n; !sb.toString().contains("</html>") && (n = s.getInputStream().read(b)) > 0;) {
				sb.append(new String(b, 0, n, StandardCharsets.UTF_8));
			}
			return sb.toString();
		}
	}

	@Test
	void publishesStatusAndAlertsToItsPubAndServesTheStatusPage() throws Exception {
		Path html = dir.resolve("status.html");
		// The final check of the page expects this placeholder line to come back as a var
		// moniterStatus assignment holding the status JSON.
		Files.writeString(html, "<html><head><title>relay status</title><script>\n<!--##insert status json here##-->\n</script></head></html>\n");
		Path logFile = dir.resolve("app.log");
		Path log4j = dir.resolve("log4j2.xml");
		// LogQ's logger writes at info into the file with additivity off, so its lines are not
		// also written through the root logger; immediateFlush lets the polling below see each
		// line as soon as it is logged.
		Files.writeString(log4j, "<Configuration status=\"WARN\"><Appenders><File name=\"f\" fileName=\"" + logFile
				+ "\" immediateFlush=\"true\"><PatternLayout pattern=\"%-5p %m%n\"/></File></Appenders><Loggers>"
				+ "<Logger name=\"com.rennetra.lddsidc.logger.LogQ\" level=\"info\" additivity=\"false\"><AppenderRef ref=\"f\"/></Logger>"
				+ "<Root level=\"warn\"><AppenderRef ref=\"f\"/></Root></Loggers></Configuration>");
		int httpPort = TestSupport.freePort();
		// The pub peer listens on loopback at an OS-chosen port with a backlog of five; accept
		// gives up after ten seconds.
		try (LddsUpstream up = new LddsUpstream(); ServerSocket pubPeer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			pubPeer.setSoTimeout(10000);
			// interval 1 and a large message pool let status frames arrive quickly; the HTTP
			// listener serves the page and the pub connects out to pubPeer.
			String monitor = "{\"class\":\"com.rennetra.lddsidc.thread.MonitorThread\",\"messagePool\":{\"size\":50,\"bufferSize\":1048576},"
					+ "\"interval\":1,\"html\":\"" + html + "\","
					+ "\"listener\":[{\"host\":\"127.0.0.1\",\"port\":" + httpPort + ",\"conversation\":\"HTTP\"}],"
					+ "\"pub\":[{\"conversation\":\"LDDS\",\"master\":[{\"uri\":\"tcp://127.0.0.1:" + pubPeer.getLocalPort()
					+ "\",\"params\":{\"heartbeatInt\":30}}]}]}";
			String hardware = "{\"class\":\"com.rennetra.lddsidc.thread.monitor.HardwareResourceThread\",\"systemWindows\":false,\"interval\":200}";
			String relay = TestSupport.relayWorker("", up.port(), "LDDS", "{\"name\":\"mon1\",\"categoryList\":\"1,2\"}",
					TestSupport.freePort(), "LDDS", "{\"heartbeatInt\":30}");
			Path conf = dir.resolve("conf.json");
			// The leading comment line in the conf checks that Main drops whole-line comments
			// before parsing the JSON.
			Files.writeString(conf, "// whole-line comments are dropped\n{\"user\":{\"name\":\"mon1\",\"ip\":\"127.0.0.1\"},\n\"thread\":["
					+ monitor + ",\n" + hardware + ",\n" + relay + "]}");
			// A daemon thread is used so that a Main that never returns cannot keep the test JVM
			// alive.
			Thread main = new Thread(() -> Main.main(new String[] { conf.toString(), log4j.toString() }));
			main.setDaemon(true);
			main.start();

			// The accept returning is the first sign that Main built the monitor and its pub
			// connected.
			Socket pub = pubPeer.accept();
			pub.setSoTimeout(5000);
			// every worker's items, gathered through Main's threads
			JSONObject status = nextStatus(pub.getInputStream());
			// The host field is the user block's name mon1 with a host_ prefix.
			assertEquals("host_mon1", status.getString("host"));
			Map<String, Object> items = items(status);
			for (String key : new String[] { "cpu_average_usage", "memory_usage", "disk_max_usage", "sub", "pub", "listener", "ip_address" }) {
				assertTrue(items.containsKey(key), key + " missing from " + status);
			}
			// the NIO workers report their thread (HardwareResourceThread only its figures)
			assertEquals("[class com.rennetra.lddsidc.thread.MonitorThread, class com.rennetra.lddsidc.thread.routing.RealtimeThread]",
					((JSONArray) items.get("thread")).toList().stream().map(t -> ((Map<?, ?>) t).get("class")).toList().toString());
			assertEquals(2, ((JSONArray) items.get("messagePool")).length()); // MonitorThread's and RealtimeThread's
			// The two listeners are the monitor's HTTP one and the relay's LDDS one.
			assertEquals(2, ((JSONArray) items.get("listener")).length());
			// The first sub entry reports the relay's upstream uri as its ip.
			assertEquals("tcp://127.0.0.1:" + up.port(), ((JSONArray) items.get("sub")).getJSONObject(0).getString("ip"));

			// WARN and ERROR entries become alert frames (level 1 and 2); INFO does not
			LogQ.info("b3 info line");
			LogQ.warn("b3 warning line");
			LogQ.error("b3 error line");
			Map<String, Integer> alerts = new HashMap<>();
			// Status frames are read until alerts for both b3 lines have arrived; alert frames
			// carry host Exception_Host, and the pub's five-second read timeout fails the test if
			// one never comes.
			while (alerts.size() < 2) {
				JSONObject s = nextStatus(pub.getInputStream());
				if (s.getString("host").equals("Exception_Host")) {
					JSONObject v = s.getJSONArray("item").getJSONObject(0).getJSONObject("value");
					assertEquals("alert_key", s.getJSONArray("item").getJSONObject(0).getString("key"));
					assertEquals("host_mon1", v.getString("hostName"));
					assertEquals("127.0.0.1", v.getString("ipaddress"));
					if (v.getString("alertInfo").startsWith("b3 ")) {
						alerts.put(v.getString("alertInfo"), v.getInt("alertLevel"));
					}
				}
			}
			// Map equality also shows that the info line raised no alert: warning gives level 1
			// and error level 2.
			assertEquals(Map.of("b3 warning line", 1, "b3 error line", 2), alerts);
			// all three were drained into the log4j2 file
			assertTrue(TestSupport.waitFor(() -> {
				try {
					String log = Files.readString(logFile);
					return log.contains("INFO  b3 info line") && log.contains("WARN  b3 warning line") && log.contains("ERROR b3 error line");
				} catch (IOException e) {
					return false;
				}
			}, 5000));

			String page = get(httpPort);
			assertTrue(page.startsWith("HTTP/1.1 200 OK"), page);
			assertTrue(page.contains("<title>relay status</title>"), page);
			int at = page.indexOf("var moniterStatus = ");
			assertTrue(at > 0, page);
			// The JSON is cut between the marker and the next ";\r\n", so the served assignment
			// line is expected to end with CRLF.
			String json = page.substring(at + "var moniterStatus = ".length(), page.indexOf(";\r\n", at));
			assertEquals("host_mon1", new JSONObject(json).getString("host"));
		}
	}
}
