/*
 * Defines a fluent contract for registering success, error and final callbacks before triggering
 * one event publish.
 */
package tech.obmemex.core.libeventproducer.handler;

import java.util.function.Consumer;

public interface IPublisherEventHandler {

    IPublisherEventHandler onSuccess(final Consumer<?> successConsumer);

    IPublisherEventHandler onError(final Consumer<Exception> errorConsumer);

    IPublisherEventHandler onFinal(final Consumer<?> finallyConsumer);

    void publishEvent();


}
