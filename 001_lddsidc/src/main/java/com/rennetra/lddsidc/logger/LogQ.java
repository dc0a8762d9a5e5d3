/*
 * Buffers log entries in a static concurrent queue so callers only enqueue, and the actual log4j
 * write happens later when someone drains it with pollNext or flush. Debug and info entries are
 * dropped at enqueue time unless log4j has that level enabled, while warn and error entries are
 * queued unconditionally. Each item is a LoggedException carrying its level, and draining
 * dispatches on that level.
 */
package com.rennetra.lddsidc.logger;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

public class LogQ {
	
	/**
	 * Raw-typed queue shared by all threads; items are cast back to LoggedException in pollNext.
	 */
	private static final ConcurrentLinkedQueue queue = new ConcurrentLinkedQueue();
	private static final Logger logger = Logger.getLogger(LogQ.class);
	
	public static boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}
	
	public static void debug(String message) {
		if ( logger.isDebugEnabled() ) {
			LogQ.queue.add(new LoggedException(message, LogQ$LogLevel.DEBUG));
		}
	}
	
	public static void debugException(LoggedException ex) {
		if ( logger.isDebugEnabled() ) {
			// withLevel mutates and returns the same object, so the caller's exception is
			// relabelled too.
			LogQ.queue.add(ex.withLevel(LogQ$LogLevel.DEBUG));
		}
	}

	public static void info(String message) {
		if ( logger.isInfoEnabled() ) {
			LogQ.queue.add(new LoggedException(message, LogQ$LogLevel.INFO));
		}
	}
	
	public static void infoException(LoggedException ex) {
		if ( logger.isInfoEnabled() ) {
			LogQ.queue.add(ex.withLevel(LogQ$LogLevel.INFO));
		}
	}
	
	public static void warn(String message) {
		LogQ.queue.add(new LoggedException(message, LogQ$LogLevel.WARN));
	}
	
	public static void warnException(LoggedException ex) {
		LogQ.queue.add(ex.withLevel(LogQ$LogLevel.WARN));
	}
	
	public static void error(String message) {
		LogQ.queue.add(new LoggedException(message, LogQ$LogLevel.ERROR));
	}
	
	public static void errorException(LoggedException ex) {
		LogQ.queue.add(ex.withLevel(LogQ$LogLevel.ERROR));
	}
	
	public static LoggedException pollNext() {
		LoggedException message = (LoggedException)LogQ.queue.poll();
		if ( message != null ) {
			switch ( message.getLevel() ) {
			case DEBUG:
				logger.debug(message);
				break;
			case INFO:
				logger.info(message);
				break;
			case WARN:
				logger.warn(message);
				break;
			case ERROR:
				logger.error(message);
				break;
			}
		}
		
		return message;
	}

	public static void flush() {
		while ( LogQ.pollNext() != null );
	}
	
}
