package tech.obmemex.core.libeventproducer.event;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.SuperBuilder;

/**
 * Event handler implementation as the body, resource, of sending events
 * for the publisher of GCP.
 *
 * <p> Remember, every single event that you put on a queue, to other driver event kind you should to create, or use this
 * like implementation of the {@link Event} interface.
 * </p>
 *
 * <p>If you are sending an event of a different type or driver PubSub, you must implement a new class extending this {@link PubSubEvent} where the data of consistency is maintained
 *  for publishing the message, and optionally you can adapt the necessary event attributes to meet the need to send a PubSub event for another MS on the another side
 * </p>
 */

@Getter
@SuperBuilder
public class PubSubEvent implements Event {
    @NonNull
    private String projectId;

    @NonNull
    private String topicId;
    private String traceId;
    private Object data;
    private Map<String, String> attributes;
    @Builder.Default
    private int maxAttempts = 3;
    private LocalDateTime date;

    @Override
    public String getEventId(){
        return topicId;
    }

    @Override
    public Object getData(){
        return data;
    }

    public void setDate(LocalDateTime datetime) {
        this.date = datetime;
    }
}
