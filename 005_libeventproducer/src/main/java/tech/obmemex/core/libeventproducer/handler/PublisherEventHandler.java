/*
 * An untyped contract for registering success, error and final callbacks and then triggering the
 * publish, with chainable setters.
 */
package tech.obmemex.core.libeventproducer.handler;

import java.util.function.Consumer;

public interface PublisherEventHandler {

  PublisherEventHandler onSuccess(Consumer<?> onSuccess);

  PublisherEventHandler onError(Consumer<Exception> errorHandler);

  PublisherEventHandler onFinal(Consumer<?> onFinal);

  void publishEvent();
}
