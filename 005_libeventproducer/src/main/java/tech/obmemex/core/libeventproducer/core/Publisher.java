package tech.obmemex.core.libeventproducer.core;

import tech.obmemex.core.libeventproducer.event.Event;
import tech.obmemex.core.libeventproducer.handler.PublisherEventHandler;

/**
 * Contract to send events to driver of events GCP/AWS.
 *
 * <p>If any other type of event sender is going to come in the future, it would be necessary create the implementation of this interface.
 * </p>
 */

public interface Publisher extends EventSource {
    PublisherEventHandler buildHandler(Event event);
}
