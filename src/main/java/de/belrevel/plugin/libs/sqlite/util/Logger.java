/*
 * Narrow logging contract: a trace-level check, trace and info messages with two parameters, a
 * plain warning, and error calls that carry a throwable plus zero, one or two parameters.
 */
package de.belrevel.plugin.libs.sqlite.util;

/**
 * Simplified internal logger.
 */
public interface Logger {
    boolean isTraceEnabled();

    void trace(final String message, final Object parameter1, final Object parameter2);

    void info(final String message, final Object parameter1, final Object parameter2);

    void warn(final String message);

    void error(final String message, final Throwable throwable);

    void error(final String message, final Object parameter, final Throwable throwable);

    void error(final String message, final Object parameter1, final Object parameter2, final Throwable throwable);
}
