/*
 * Alert categories a LoggedException can carry; every instance starts as APPLICATION.
 */
package com.rennetra.lddsidc.logger;

public enum LoggedException$AlertType {
	NETWORK,
	APPLICATION,
	HARDWARE,
	DATA,
	OTHER;
	
    public static LoggedException$AlertType[] copyValues() {
        return (LoggedException$AlertType[]) LoggedException$AlertType.values().clone();
    }

}
