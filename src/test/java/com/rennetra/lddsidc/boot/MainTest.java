/*
 * Runs boot.Main as a child JVM on a conf file in a temp dir plus the absolute path of
 * conf/log4j2.xml, with its merged output gathered by a daemon reader thread. One test starts the
 * shipped conf on a free port, waits for the start line, then polls the status port with a raw
 * HTTP GET until the report holds cpu_average_usage and a running MonitorThread. The other expects
 * the child to exit by itself on a conf with no thread array, or with a user block lacking "name",
 * and expects the listener port never to answer.
 */
package com.rennetra.lddsidc.boot;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennetra.lddsidc.TestSupport;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** README's start command (boot.Main with a conf file and the shipped log4j2.xml), run as a process. */
class MainTest {
	@TempDir
	Path dir;

	/** Starts Main on the given conf; its output (stdout and stderr) is gathered into out. */
	private Process start(String conf, StringBuffer out) throws Exception {
		Path f = dir.resolve("conf.json");
		Files.writeString(f, conf);
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// Main is given two arguments, the conf path and the log configuration path, and runs on
		// this JVM's java binary and classpath.
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Main.class.getName(),
				f.toString(), Path.of("conf/log4j2.xml").toAbsolutePath().toString()).redirectErrorStream(true).start();
		// Draining the output keeps the child from stalling on a full pipe; StringBuffer is used
		// because the test thread reads it while this thread appends.
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				for (String line; (line = r.readLine()) != null;) {
					out.append(line).append('\n');
				}
			} catch (Exception e) {
				// the process ended
			}
		});
		reader.setDaemon(true);
		reader.start();
		return p;
	}

	/**
	 * Any failure, including a refused connection or the 2-second read timeout, yields "", so
	 * callers can poll until the page appears.
	 */
	private static String get(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(2000);
			OutputStream o = s.getOutputStream();
			o.write("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			o.flush();
			InputStream in = s.getInputStream();
			StringBuilder sb = new StringBuilder();
			byte[] b = new byte[8192];
			// Reading stops once the text holds "host" or the stream ends, so a status page that
			// contains "host" ends the read before the server closes the connection.
			for (int n; !sb.toString().contains("\"host\"") && (n = in.read(b)) > 0;) {
				sb.append(new String(b, 0, n, StandardCharsets.UTF_8));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	void shippedSettingsStartAndKeepBothWorkersRunning() throws Exception {
		// the shipped conf, on a free port instead of 8088 so that parallel runs don't clash
		int port = TestSupport.freePort();
		// The replace only works if the shipped conf spells the port exactly as "port":8088; the
		// next assert fails otherwise.
		String conf = Files.readString(Path.of("conf/conf.json")).replace("\"port\":8088", "\"port\":" + port);
		assertTrue(conf.contains("\"port\":" + port));
		StringBuffer out = new StringBuffer();
		Process p = start(conf, out);
		try {
			assertTrue(TestSupport.waitFor(() -> out.toString().contains("System start 4.0.3.20240731"), 10000), out::toString);
			// MonitorThread serves the status page, and its report holds HardwareResourceThread's figures
			assertTrue(TestSupport.waitFor(() -> get(port).contains("\"cpu_average_usage\""), 12000), out::toString);
			// The report is expected to carry MonitorThread's class string with status true in
			// exactly this JSON order.
			assertTrue(get(port).contains("\"class\":\"class com.rennetra.lddsidc.thread.MonitorThread\",\"status\":true"));
			assertTrue(p.isAlive(), out::toString);
		} finally {
			p.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
		}
	}

	@Test
	void noThreadArrayOrRejectedUserEndsTheStart() throws Exception {
		StringBuffer out = new StringBuffer();
		// A user block alone, with no thread array, should end the process within 10 seconds and
		// log the thread-array error.
		Process p = start("{\"user\":{\"name\":\"relay1\"}}", out);
		assertTrue(p.waitFor(10, TimeUnit.SECONDS), "still running without a thread array");
		assertTrue(TestSupport.waitFor(() -> out.toString().contains("getJSONArray thread error"), 2000), out::toString);

		// a user block without "name": the start stops before the status worker binds its port
		int port = TestSupport.freePort();
		StringBuffer out2 = new StringBuffer();
		// Here the user block lacks "name": the start line is still printed, but no thread is
		// created, so the HTTP listener on port never binds.
		Process p2 = start("// rejected user\n{\"user\":{\"ip\":\"127.0.0.1\"},\"thread\":[{\"class\":\"com.rennetra.lddsidc.thread.MonitorThread\","
				+ "\"messagePool\":{\"size\":10,\"bufferSize\":65536},\"listener\":[{\"port\":" + port + ",\"conversation\":\"HTTP\"}]}]}",
				out2);
		assertTrue(p2.waitFor(10, TimeUnit.SECONDS), "still running with a rejected user");
		assertTrue(out2.toString().contains("System start 4.0.3.20240731"), out2::toString);
		assertFalse(out2.toString().contains("create thread"), out2::toString);
		// An empty reply means the connection was refused or nothing was read.
		assertTrue(get(port).isEmpty());
	}
}
