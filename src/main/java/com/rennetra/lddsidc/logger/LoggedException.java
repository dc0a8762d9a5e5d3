/*
 * Carries a log message together with a level and an alert category, so LogQ can queue it and
 * write it out later. toString supplies the logged text. When a cause is present, the cause's
 * description and its stack frames are appended one per line; otherwise the text is the message
 * alone.
 */
package com.rennetra.lddsidc.logger;

public class LoggedException extends Exception {
    private static final long serialVersionUID = 1L;
    private LogQ.LogLevel level;
    /**
     * Stays APPLICATION for every constructor that takes no type.
     */
    private AlertType alertType = AlertType.APPLICATION;

    public static enum AlertType {
        NETWORK, APPLICATION, HARDWARE, DATA, OTHER
    }

    /**
     * Leaves level null; LogQ fills it through setLevel before queuing.
     */
    public LoggedException(String message) {
        super(message);
    }

    public LoggedException(String message, LogQ.LogLevel level) {
        super(message);
        this.level = level;
    }

    public LoggedException(String message, LogQ.LogLevel level, AlertType type) {
        super(message);
        this.level = level;
        this.alertType = type;
    }

    public LoggedException(String message, Throwable cause) {
        super(message, cause);
        // Defaults to DEBUG, unlike the message-only constructors.
        level = LogQ.LogLevel.DEBUG;
    }

    public LoggedException(String message, Throwable cause, LogQ.LogLevel level) {
        super(message, cause);
        this.level = level;
    }

    public LoggedException(String message, Throwable cause, LogQ.LogLevel level, AlertType type) {
        super(message, cause);
        this.level = level;
        this.alertType = type;
    }

    /**
     * Returns this so the call can be chained straight into queue.add.
     */
    public LoggedException setLevel(LogQ.LogLevel level) {
        this.level = level;
        return this;
    }

    public LogQ.LogLevel getLevel() {
        return level;
    }

    /**
     * Returns null when there is no cause, which is how toString decides whether to append
     * anything. Only the direct cause's frames are listed, not those of causes nested inside it.
     */
    private String getStack() {

        StringBuilder str = null;

        if (getCause() != null) {
            str = new StringBuilder();
            str.append("\n");
            str.append(getCause().toString());

            StackTraceElement[] elements = getCause().getStackTrace();
            for (int i = 0; i < elements.length; i++) {
                str.append("\n");
                str.append(elements[i]);
            }
        }

        if (str != null) return str.toString();
        else return null;

    }

    @Override
    public String toString() {
        String stack = getStack();
        if (stack != null) return getMessage() + stack;
        else return getMessage();
    }

    public AlertType getAlertType() {
        return alertType;
    }
}
