/*
 * Severity levels that LogQ uses to choose which log4j method writes a queued entry.
 */
package com.rennetra.lddsidc.logger;

public enum LogQ$LogLevel {
	DEBUG,
	INFO,
	WARN,
	ERROR;
	
    public static LogQ$LogLevel[] copyValues() {
        return (LogQ$LogLevel[]) LogQ$LogLevel.values().clone();
    }

}
