/*
 * Specializes the default handler to a Google Cloud Pub/Sub Publisher whose publish function
 * yields a String.
 */
package tech.obmemex.core.libeventproducer.handler;

import com.google.cloud.pubsub.v1.Publisher;

import java.util.function.Consumer;
import java.util.function.Function;

import lombok.Builder;

public class PubSubPublisherEventHandler extends DefaultPublisherEventHandler<Publisher, String> implements PublisherEventHandler {

    /**
     * eventBuilder() avoids a clash with the superclass's generated static builder(), whose return
     * type differs; the five values pass unchanged to the superclass constructor.
     */
    @Builder(builderClassName = "PubSubPublisherEventHandlerBuilder", buildMethodName = "build", builderMethodName = "eventBuilder")
    public PubSubPublisherEventHandler(
            Consumer<String> onSuccess,
            Consumer<Exception> onError,
            Consumer<Publisher> whenFinallyThen,
            Function<Publisher, String> publishFunction,
            Publisher publisher
    ) {
        super(onSuccess, onError, whenFinallyThen, publishFunction, publisher);
    }
}
