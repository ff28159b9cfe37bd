package tech.obmemex.core.libeventproducer.event;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.SuperBuilder;

/**
 * Event handler implementation as the body, resource of sending events
 * for the publisher of the EventHandler-Platform model.
 *
 * <p>With this model you can make a functional call for publish an event.</p>
 *
 * <p> Remember, every event that you put on a queue, to other driver event kind you should to create or use this
 * like implementation of the {@link Event} interface.
 * </p>
 *
 *  <p>You could be set on the body the data that you need to send on the event, if you are sending an event of a different variant,
 *  you must implement a new class preferably extending this {@link PubSubEvent} where the data of consistency is maintained for
 *  publishing the message to PubSub
 *  </p>
 */

@Getter
@SuperBuilder
public class EventHandlerPlatform extends PubSubEvent {
    @NonNull
    private String event;
    private Object metadata;
    private int delayInSecond;
    private int maxRetry;

    @Override
    public String getEventId(){
        return event;
    }

    @Override
    public Object getData(){
        Map<String, Object> data = new HashMap<>(Map.of(
                "event", event,
                "currentGuid", getEventId(),
                "date", this.getDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")),
                "delayInSecond", delayInSecond,
                "maxRetry", maxRetry
        ));
        // metadata may be null, which Map.of refuses
        data.put("metadata", metadata);
        return data;
    }

    public LocalDateTime getDate() {
        return Optional.ofNullable( super.getDate() )
                .orElse( LocalDateTime.now() );
    }
}
