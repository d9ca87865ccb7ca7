/*
 * An unchecked exception carrying a numeric code and a severity; the two-argument constructor
 * makes it FATAL.
 */
package de.monks.libs.common;

/**
 * An error with a numeric code and a severity.
 */
public class RuntimeError extends RuntimeException {

    public enum Severity {
        RECOVERABLE, FATAL
    }

    public final int code;
    public final Severity severity;

    public RuntimeError(int code, String message) {
        this(code, message, Severity.FATAL);
    }

    public RuntimeError(int code, String message, Severity severity) {
        super(message);
        this.code = code;
        this.severity = severity;
    }
}
