/*
 * Maps the untyped PublisherEventHandler callbacks onto typed setters through unchecked casts, so
 * implementers only supply the typed P and R methods.
 */
package tech.obmemex.core.libeventproducer.handler;

import java.util.function.Consumer;

public interface PublisherEventHandlerTemplate<P, R> extends PublisherEventHandler {

  @Override
  default PublisherEventHandler onSuccess(Consumer<?> onSuccess) {
    return this.handleOnSuccess(this.adaptConsumerR(onSuccess));
  }

  @Override
  default PublisherEventHandler onError(Consumer<Exception> errorHandler) {
    return this.handlerOnError(errorHandler);
  }

  @Override
  default PublisherEventHandler onFinal(Consumer<?> onFinal) {
    return this.handleOnFinal(this.adaptConsumerP(onFinal));
  }

  /**
   * The cast is unchecked, so a consumer of the wrong type fails only when it is invoked. In
   * DefaultPublisherEventHandler, such a failure in the success consumer is caught and passed to
   * onError.
   */
  default Consumer<R> adaptConsumerR(Consumer<?> consumer) {
    return (Consumer<R>) consumer;
  }

  default Consumer<P> adaptConsumerP(Consumer<?> consumer) {
    return (Consumer<P>) consumer;
  }

  DefaultPublisherEventHandler<P,R> publisher(P publisher);

  DefaultPublisherEventHandler<P, R> handleOnSuccess(Consumer<R> onSuccess);
  DefaultPublisherEventHandler<P, R> handlerOnError(Consumer<Exception> errorHandler);
  DefaultPublisherEventHandler<P, R> handleOnFinal(Consumer<P> onFinal);
}
