package tech.obmemex.core.libeventproducer.factory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.core.ApiFuture;
import com.google.cloud.pubsub.v1.Publisher;
import com.google.protobuf.ByteString;
import com.google.pubsub.v1.PubsubMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import lombok.extern.log4j.Log4j2;

import tech.obmemex.core.libcorebase.config.BaseConfig;
import tech.obmemex.core.libeventproducer.event.PubSubEvent;
import tech.obmemex.core.libeventproducer.exception.PublishEventException;
import tech.obmemex.core.libeventproducer.handler.PubSubPublisherEventHandler;
import tech.obmemex.core.libeventproducer.handler.PublisherEventHandler;

/**
 * High order of order fo the {@link PublisherEventHandlerFactory} configured for using PubSub.
 *
 * <p>This kind of factory helps the programmers to maintain a good implementation of code. Only to put the message body</p>
 *
 * <p> The real core of the event message is that the programmer only must focus only in the event body. The rest that
 * is the sending logic for create a message to the PubSub, must be encapsulated on the {@link PubSubPublisherEventHandler}
 *
 * </p>
 *
 * A sample
 * <pre>
 * {@code
 *
 * //End to end implementation for sending an event to PubSub
 * public class UserCreatePublisherHandler extends PubSubFactory {
 *     private final String userId;
 *     private final String projectId;
 *     private final String topicId;
 *
 *     public UserCreatePublisherHandler(String userId, String projectId, String topicId) {
 *         this.userId = userId;
 *         this.projectId = projectId;
 *         this.topicId = topicId;
 *     }
 *
 *
 *
 *     @Override
 *     public EventSourceType getEventSourceType() {
 *         return GCP_PUBLISHER;
 *     }
 *
 *     @Override
 *     public Publisher getPublisher() {
 *         return Publisher.newBuilder(topicId).build();
 *     }
 *
 *     @Override
 *     public PubSubEvent event() {
 *         return PubSubEvent.builder()
 *                 .projectId(projectId)
 *                 .topicId(topicId)
 *                 .data(Map.of("user_id", userId))
 *                 .build();
 *     }
 *  }
 * }
 * </pre>
 */

@Log4j2
public abstract class PubSubFactory  implements PublisherEventHandlerFactory {

    private final ObjectMapper objectMapper = new BaseConfig().getObjectMapper();

    @Override
    public PublisherEventHandler buildHandler(){
        return PubSubPublisherEventHandler.eventBuilder()
                .publisher(getPublisher())
                .publishFunction(this::publishEvent)
                .build();
    }

    /**
     * Defines how your events will be published to the PubSub topic
     *
     * @return {@link Publisher} (Library method)
     */
    public abstract Publisher getPublisher();

    /**
     * Defines the body of the event where you must set what
     * need on the event listener system
     *
     * @return {@link PubSubEvent} (Library method).
     *
     * <p>This method must return your {@link PubSubEvent} extension class where the metadata is based the message.
     *
     * Remember, every event that you put on a queue, to other driver event kind you should to create or use this
     * like implementation of the {@link tech.obmemex.core.libeventproducer.event.Event} interface where the data is the body and the traceability
     * of the message is set on getEventId function</p>
     */
    public abstract PubSubEvent event();

    private String publishEvent(Publisher publisher){
        try {
            var message = toJson(event().getData());
            log.info("Starting message publishing to Pub/Sub, Body : {}", message);
            ByteString data = ByteString.copyFromUtf8(message);
            PubsubMessage pubsubMessage = PubsubMessage
                    .newBuilder()
                    .setData(data)
                    .putAllAttributes(buildAttributes(event().getAttributes()))
                    .build();

            long startTime = System.nanoTime();
            ApiFuture<String> result = publisher.publish(pubsubMessage);
            String messageId = result.get();
            long endTime = System.nanoTime();
            long duration = endTime - startTime;
            double milliseconds = (double) duration / 1000000L;
            log.info("Published in {} milliseconds", milliseconds);
            return messageId;
        } catch (InterruptedException e) {
            log.error("InterruptedException : {}", e);
            Thread.currentThread().interrupt();
            throw new PublishEventException(e);
        } catch (ExecutionException e) {
            log.error("ExecutionException : {}", e);
            throw new PublishEventException(e);
        } finally {
            publisher.shutdown();
        }
    }

    private Map<String, String> buildAttributes(Map<String,String> messageAttributes){
        Map<String,String> attributes = new HashMap<>();
        attributes.put("event-id", event().getEventId());
        if(Objects.nonNull(messageAttributes)){
            attributes.putAll(messageAttributes);
        }
        return attributes;
    }

    public String toJson(Object data){
        try {
            return objectMapper.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            log.error("Could not convert object to json, Error : {}", e.getMessage());
            throw new PublishEventException(e);
        }
    }
}
