package tech.obmemex.core.libeventproducer.service;

import tech.obmemex.core.libeventproducer.event.Event;
import tech.obmemex.core.libeventproducer.handler.PublisherEventHandler;

public interface IEventService {

    PublisherEventHandler buildPublisherHandler(Event event);
}
