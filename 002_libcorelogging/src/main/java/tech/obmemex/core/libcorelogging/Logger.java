/*
 * Logging contract: level methods taking a message plus arguments, and get and set of a context
 * object.
 */
package tech.obmemex.core.libcorelogging;

public interface Logger {
    void info(final String message, final Object... args);

    void warn(final String message, final Object... args);

    void error(final String message, final Object... args);

    void setContext(final LoggingContext loggingContext);

    LoggingContext getContext();

}
