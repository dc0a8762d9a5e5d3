/*
 * Stand-in pipe for the vendor's com.sseinfonet.ce pipes (the vendor's market-data bus, not
 * available here), so the PIPE session type runs without the bus. It reads framed packets from the
 * local file named by the pipe property "file": each packet is a 4-byte big-endian body length, a
 * 4-byte big-endian message type, then the body. open opens the file, read returns one packet per
 * call (header[0] = length, header[2] = message type) and header[0] = 0 at the end of the file,
 * close closes it.
 */
package com.sseinfonet.ce;

import com.sse.idc.common.ApplicationContext;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class FilePipe implements IPipe {
	public static final int OPEN_ERROR = 40001;
	public static final int NOT_OPEN = 40002;
	public static final int READ_ERROR = 40003;
	public static final int TOO_LONG = 40004;

	private final Properties props = new Properties();
	private DataInputStream in;
	private String lastError = "";

	public void setProperty(String key, String value) {
		props.setProperty(key, value);
	}

	public void init(ApplicationContext context, Properties properties) throws Exception {
		props.putAll(properties);
		if (props.getProperty("file") == null) {
			throw new IllegalArgumentException("pipe property \"file\" is missing");
		}
	}

	public int open() {
		close();
		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(props.getProperty("file"))));
			return 0;
		} catch (IOException e) {
			lastError = e.toString();
			return OPEN_ERROR;
		}
	}

	public int close() {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				// nothing left to read from it anyway
			}
			in = null;
		}
		return 0;
	}

	public int read(int[] header, byte[] buf) {
		header[0] = 0;
		if (in == null) {
			return NOT_OPEN;
		}
		try {
			int length;
			try {
				length = in.readInt();
			} catch (EOFException e) {
				return 0; // end of the file: nothing more to read
			}
			int type = in.readInt();
			if (length < 0 || length > buf.length) {
				lastError = "packet length " + length;
				close();
				return TOO_LONG;
			}
			in.readFully(buf, 0, length);
			header[0] = length;
			header[2] = type;
			return 0;
		} catch (IOException e) {
			lastError = e.toString();
			close();
			return READ_ERROR;
		}
	}

	public String getErrorText(int code) {
		switch (code) {
		case 0:
			return "ok";
		case OPEN_ERROR:
			return "cannot open pipe file: " + lastError;
		case NOT_OPEN:
			return "pipe not open";
		case READ_ERROR:
			return "pipe file read error: " + lastError;
		case TOO_LONG:
			return "bad packet in pipe file: " + lastError;
		default:
			return "unknown code " + code;
		}
	}
}
