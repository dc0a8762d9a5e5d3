/*
 * Stand-in for the vendor class com.sseinfonet.ce.mktdt.app.VSSMktdtHandler (the vendor's VSS
 * market-data file writer, not available here). It has only the members RealTimeClientThread
 * calls. It keeps its parameters and appends each body it receives to the day's file named by the
 * parameter "path"; a <pattern> in the path (e.g. <yyyyMMdd>) is replaced by today's date in that
 * pattern. startDay opens the day's file for appending, closeDay closes it.
 */
package com.sseinfonet.ce.mktdt.app;

import com.sseinfonet.ce.config.PipeParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VSSMktdtHandler {
	private static final Pattern DATE_PATTERN = Pattern.compile("<([^<>]+)>");
	private PipeParams params;
	private OutputStream out;

	public VSSMktdtHandler() {
	}

	public void init(PipeParams params, Object context) throws Exception {
		if (params.getParameter("path") == null)
			throw new IllegalArgumentException("VSSMktdtHandler needs the parameter path");
		this.params = params;
	}

	public void start() {
	}

	/** The day's file: the "path" parameter with each <pattern> replaced by today's date. */
	private String getDayFile() {
		Matcher m = DATE_PATTERN.matcher(params.getParameter("path"));
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(LocalDate.now().format(DateTimeFormatter.ofPattern(m.group(1)))));
		m.appendTail(sb);
		return sb.toString();
	}

	public synchronized void startDay() {
		if (out != null)
			return;
		try {
			File file = new File(getDayFile());
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			out = new FileOutputStream(file, true);
		} catch (IOException e) {
			System.err.println("VSSMktdtHandler startDay error: " + e);
		}
	}

	public synchronized void dateReceived(byte[] body) {
		if (out == null)
			startDay();
		if (out == null)
			return;
		try {
			out.write(body);
			out.flush();
		} catch (IOException e) {
			System.err.println("VSSMktdtHandler write error: " + e);
		}
	}

	public synchronized void closeDay() {
		if (out == null)
			return;
		try {
			out.close();
		} catch (IOException e) {
			System.err.println("VSSMktdtHandler closeDay error: " + e);
		}
		out = null;
	}
}
