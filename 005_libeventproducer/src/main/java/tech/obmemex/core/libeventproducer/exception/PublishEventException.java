package tech.obmemex.core.libeventproducer.exception;

/**
 * Exception produced by the event sending driver.
 *
 * <p>Mainly for PubSub driver</p>
 */

public class PublishEventException extends RuntimeException {
    public PublishEventException(Throwable cause) {
        super(cause);
    }
}
