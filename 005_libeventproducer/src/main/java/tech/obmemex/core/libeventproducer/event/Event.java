package tech.obmemex.core.libeventproducer.event;

/**
 * Contract to send events to driver of events GCP/AWS.
 *
 * <p>Must be every single event that we put on a queue or topic like structure to send to other app. In GCP PubSub is a topic.
 *  Going to be handled by a {@code PublisherEventHandlerFactory} and the publishing to PubSub is done by the {@code PubSubPublisherEventHandler}
 * </p>
 *
 *
 * <p>If any other type of event is going to come in the future, it would be necessary to create the implementation of this interface.
 * </p>
 */

public interface Event {
    /**
     * Get the topic of the event, is going to be the topic id where the event will be get it by other  MS on GCP
     *
     * @return {@link String}
     */
    String getEventId();

    /**
     * Get the body of the event, is going to be the message that will be sent to the other service on the event listener to be consumed
     *
     * @return {@link Object}
     */
    Object getData();
}
