/*
 * Runs one publish action against a held publisher and routes the outcome to optional callbacks.
 * publishEvent applies publishFunction to the publisher, passes the result to onSuccess and any
 * caught Exception to onError. It then hands the publisher to the final callback. Each setter
 * returns this so calls chain, and callbacks must be set before publishEvent runs.
 */
package tech.obmemex.core.libeventproducer.handler;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.Builder;

@Builder
public class DefaultPublisherEventHandler<P, R>
    implements PublisherEventHandlerTemplate<P, R> {

  private Consumer<R> onSuccess;
  private Consumer<Exception> onError;
  private Consumer<P> whenFinallyThen;
  private Function<P, R> publishFunction;
  private P publisher;

  @Override
  public DefaultPublisherEventHandler<P, R> publisher(P publisher) {
    this.publisher = publisher;
    return this;
  }

  @Override
  public DefaultPublisherEventHandler<P, R> handleOnSuccess(Consumer<R> onSuccess) {
    this.onSuccess = onSuccess;
    return this;
  }

  @Override
  public DefaultPublisherEventHandler<P, R> handlerOnError(Consumer<Exception> errorHandler) {
    this.onError = errorHandler;
    return this;
  }

  @Override
  public DefaultPublisherEventHandler<P, R> handleOnFinal(Consumer<P> onFinal) {
    this.whenFinallyThen = onFinal;
    return this;
  }

  @Override
  public void publishEvent() {
    try {
      R publishResult = this.publishFunction.apply(this.publisher);
      // An exception thrown by onSuccess itself is caught below, so onError can run after a
      // success callback has started.
      Optional.ofNullable(this.onSuccess).ifPresent(success -> success.accept(publishResult));
    } catch (Exception e) {
      Optional.ofNullable(this.onError).ifPresent(error -> error.accept(e));
    } finally {
      // The final callback is skipped when the publisher is null, even if the callback is set.
      Optional.ofNullable(this.publisher).ifPresent(this::executeFinalOperation);
    }
  }

  private void executeFinalOperation(P publisher) {
    Optional.ofNullable(this.whenFinallyThen).ifPresent(finallyThen -> finallyThen.accept(publisher));
  }
}
