/*
 * Exception used as a log entry, pairing a message, an optional cause and a mutable level, and
 * rendering itself with the cause's stack trace.
 */
package com.rennetra.lddsidc.logger;

public class LoggedException extends Exception {

	private LogQ$LogLevel level;
	private LoggedException$AlertType alertType = LoggedException$AlertType.APPLICATION;
	
	/**
	 * Leaves level null, unlike the other constructors.
	 */
	public LoggedException(String message) {
		super(message);
	}
	
	public LoggedException(String message, LogQ$LogLevel level) {
		super(message);
		this.level = level;
	}
	
	/**
	 * Entries with a cause start at DEBUG until withLevel changes them.
	 */
	public LoggedException(String message, Throwable cause) {
		super(message, cause);
		this.level = LogQ$LogLevel.DEBUG;
	}
	
	public LoggedException withLevel(LogQ$LogLevel level) {
		this.level = level;
		return this;
	}
	
	public LogQ$LogLevel getLevel() {
		return this.level;
	}
	
	private String buildCauseText() {
		StringBuilder cause = null;
		if ( this.getCause() != null ){
			cause = new StringBuilder();
			cause.append("\n");
			cause.append(this.getCause().toString());
			StackTraceElement[] stackTrace = this.getCause().
					getStackTrace();
			for ( int i=0; i<stackTrace.length; i++ ) {
				cause.append("\n");
				cause.append(stackTrace[i]);
			}
		}
		
		// Null without a cause, so toString prints only the message; otherwise it prints the
		// message, a newline, the cause, then one line per frame.
		if ( cause != null ) return cause.toString();
		return null;
	}
	
	@Override
	public String toString() {
		String cause = this.buildCauseText();
		if ( cause != null ) return this.getMessage() + cause;
		return this.getMessage();
	}
	
	public LoggedException$AlertType getAlertType() {
		return this.alertType;
	}
}
