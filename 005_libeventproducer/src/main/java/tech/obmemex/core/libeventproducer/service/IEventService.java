/*
 * A contract for building a PublisherEventHandler from an Event, with an overload that also takes
 * string key-value message attributes.
 */
package tech.obmemex.core.libeventproducer.service;

import java.util.Map;

import tech.obmemex.core.libeventproducer.event.Event;
import tech.obmemex.core.libeventproducer.handler.PublisherEventHandler;

public interface IEventService {

    PublisherEventHandler buildPublisherHandler(Event event);

    PublisherEventHandler buildPublisherHandler(Event event, Map<String, String> messageAttributes);
}
