package tech.obmemex.core.libeventproducer.exception;

import java.util.List;

import tech.obmemex.core.libeventproducer.event.Event;

/**
 * Exception thrown when not all events are valid for avoid unnecessary processing.
 */

public class NoSupportedEventException extends RuntimeException {
    public NoSupportedEventException(Throwable cause) {
        super(cause);
    }

    public NoSupportedEventException(List<Class<? extends Event>> supportedEvents) {
        super("Only can use supportedEvents : " + supportedEvents);
    }
}
