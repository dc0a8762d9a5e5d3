/*
 * Decouples producing log entries from writing them. The static level methods wrap a message as a
 * LoggedException tagged with a level and append it to a shared lock-free queue. Nothing reaches
 * Log4j until flush or flushAll drains it. Debug and info entries are filtered against the
 * logger's enabled levels when queued, while warn and error are always queued.
 */
package com.rennetra.lddsidc.logger;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogQ {
    /**
     * The queue is unbounded and shared by all threads, so entries accumulate and memory grows
     * until something drains it.
     */
    private static final ConcurrentLinkedQueue queue = new ConcurrentLinkedQueue();
    private static final Logger logger = LogManager.getLogger(LogQ.class);

    public static enum LogLevel {
        DEBUG, INFO, WARN, ERROR
    }

    public static boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public static void debug(String message) {
        if (logger.isDebugEnabled()) {
            queue.add(new LoggedException(message, LogLevel.DEBUG));
        }
    }

    public static void debug(LoggedException ex) {
        if (logger.isDebugEnabled()) {
            // Overwrites the exception's own level before queuing, so any level given at
            // construction is replaced.
            queue.add(ex.setLevel(LogLevel.DEBUG));
        }
    }

    public static void info(String message) {
        if (logger.isInfoEnabled()) {
            queue.add(new LoggedException(message, LogLevel.INFO));
        }
    }

    public static void info(LoggedException ex) {
        if (logger.isInfoEnabled()) {
            queue.add(ex.setLevel(LogLevel.INFO));
        }
    }

    public static void warn(String message) {
        queue.add(new LoggedException(message, LogLevel.WARN));
    }

    public static void warn(LoggedException ex) {
        queue.add(ex.setLevel(LogLevel.WARN));
    }

    public static void error(String message) {
        queue.add(new LoggedException(message, LogLevel.ERROR));
    }

    public static void error(LoggedException ex) {
        queue.add(ex.setLevel(LogLevel.ERROR));
    }

    /**
     * Removes at most one entry, logs it at its stored level and returns it, or returns null when
     * the queue is empty. Every queuing method sets a level, so the switch always matches a case.
     */
    public static LoggedException flush() {
        LoggedException e = (LoggedException) queue.poll();
        if (e != null) { // log out
            switch (e.getLevel()) {
                case DEBUG:
                    logger.debug(e);
                    break;
                case INFO:
                    logger.info(e);
                    break;
                case WARN:
                    logger.warn(e);
                    break;
                case ERROR:
                    logger.error(e);
            }
        }
        return e;
    }

    public static void flushAll() {
        // Loops until poll returns null, so entries added concurrently during the drain are also
        // written.
        while (flush() != null) {}
    }
}
