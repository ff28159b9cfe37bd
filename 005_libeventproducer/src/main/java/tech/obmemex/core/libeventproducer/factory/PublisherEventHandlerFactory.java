package tech.obmemex.core.libeventproducer.factory;

import tech.obmemex.core.libeventproducer.core.EventSource;
import tech.obmemex.core.libeventproducer.handler.PublisherEventHandler;

/**
 * Contract to send events to driver of events GCP.
 *
 * <p>In this interface, all the factories of handling events must share the same characteristics and behaviors.</p>
 *
 * <p>A sample implementation could look like:</p>
 *
 * <pre>
 * {@code
 * //Where Persona is a domain entity
 * public PublisherEventHandlerFactory personaDeletedOnPeopleService(Persona persona){
 *      return PersonaDeletedEvent.builder()
 *              .message(persona)
 *              .build();
 * }
 *
 * @Getter
 * @Setter
 * @Builder
 * public class PersonaDeletedEvent extends PubSubFactory {
 *     private String projectId;
 *     private String topicId;
 *     private Persona message;
 *
 *     @Override
 *     public EventSourceType getEventSourceType() {
 *         return EventSourceType.GCP_PUBLISHER;
 *     }
 *
 *     @Override
 *     public Publisher getPublisher() {
 *         return Publisher.newBuilder(this.topicId).build();
 *     }
 *
 *     @Override
 *     public PubSubEvent event() {
 *         return PubSubEvent.builder()
 *                 .projectId(projectId)
 *                 .topicId(topicId)
 *                 .data(this.message)
 *                 .build();
 *  }
 * }
 *}
 * </pre>
 */

public interface PublisherEventHandlerFactory extends EventSource {
    PublisherEventHandler buildHandler();
}
