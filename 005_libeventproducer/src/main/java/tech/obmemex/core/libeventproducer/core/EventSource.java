package tech.obmemex.core.libeventproducer.core;

import tech.obmemex.core.libeventproducer.enums.EventSourceType;

/**
 * Contract of what must be present in each event handling factory.
 *
 * <p>In this interface, all the handled event factories must share the same characteristics and behaviors</p>
 */

public interface EventSource {
    EventSourceType getEventSourceType();
}
