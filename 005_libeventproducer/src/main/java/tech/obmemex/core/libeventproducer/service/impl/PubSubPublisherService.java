/*
 * Publishes events to Google Cloud Pub/Sub as JSON messages through handlers built per event.
 * buildPublisherHandler casts the event to PubSubEvent, fills in a missing date, serializes it,
 * and creates a Publisher for the event's project and topic with retry settings derived from its
 * max attempts. The returned handler holds a deferred call to publishEvent, which blocks on the
 * publish future and shuts the publisher down. Message attributes combine the configured service
 * name and user agent, the event id as trace id, and any caller-supplied entries.
 */
package tech.obmemex.core.libeventproducer.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.core.ApiFuture;
import com.google.api.gax.retrying.RetrySettings;
import com.google.cloud.pubsub.v1.Publisher;
import com.google.protobuf.ByteString;
import com.google.pubsub.v1.PubsubMessage;
import com.google.pubsub.v1.TopicName;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.threeten.bp.Duration;

import tech.obmemex.core.libcorelogging.Logger;
import tech.obmemex.core.libeventproducer.event.Event;
import tech.obmemex.core.libeventproducer.event.PubSubEvent;
import tech.obmemex.core.libeventproducer.exception.PublishEventException;
import tech.obmemex.core.libeventproducer.handler.PubSubPublisherEventHandler;
import tech.obmemex.core.libeventproducer.handler.PublisherEventHandler;
import tech.obmemex.core.libeventproducer.service.IEventService;

@Service
@RequiredArgsConstructor
public class PubSubPublisherService implements IEventService {
    private final ObjectMapper objectMapper;
    private final Logger logger;
    @Value("${app.name}")
    private String sourceService;
    @Value("${pubsub.user.agent}")
    private String userAgent;

    @Override
    public PublisherEventHandler buildPublisherHandler(Event event, Map<String, String> messageAttributes) {
        // Any event that is not a PubSubEvent fails here with a ClassCastException.
        var pubSubEvent = (PubSubEvent) event;
        // Runs before serialization so the JSON body always carries a date, defaulting to the
        // current local time.
        checkEventTimestamp(pubSubEvent);
        String eventMessage = toJson(event);
        logger.info("Starting message publishing to Pub/Sub, Body : {0}", eventMessage);
        try {
            final var retrySettings = retrySettings(pubSubEvent.getMaxAttempts());
            // Nothing is sent yet; the publish function runs only when the handler invokes it.
            return PubSubPublisherEventHandler.eventBuilder()
                    .publisher(getPublisher(pubSubEvent, retrySettings))
                    .publishFunction(
                            publisher -> publishEvent(
                                    publisher,
                                    eventMessage,
                                    pubSubEvent,
                                    messageAttributes))
                    .whenFinallyThen(this::awaitTermination)
                    .build();
        } catch (IOException e) {
            logger.error("Error trying to post message with traceId: {0}. Error: {1}",
                    pubSubEvent.getEventId(), e.getMessage());
            // A failure to create the Publisher is not thrown here; the handler's publish function
            // throws it as a PublishEventException instead, so callers see it through the same
            // path as a publish failure.
            return PubSubPublisherEventHandler.eventBuilder()
                    .publishFunction(publisher -> {
                        throw new PublishEventException(e);
                    })
                    .build();
        }
    }

    private void checkEventTimestamp(PubSubEvent pubSubEvent) {
        if (Objects.isNull(pubSubEvent.getDate()))
            pubSubEvent.setDate(LocalDateTime.now());
    }

    @Override
    public PublisherEventHandler buildPublisherHandler(Event event) {
        // Uses an empty attribute map, so only the default attributes are attached.
        return buildPublisherHandler(event, Collections.emptyMap());
    }

    private void awaitTermination(Publisher publisher) {
        logger.info("Success publish");
    }

    /**
     * Blocks until Pub/Sub returns the message id, then returns it.
     */
    public String publishEvent(Publisher publisher,
                               final String message,
                               final PubSubEvent event,
                               final Map<String, String> messageAttributes) {
        try {


            ByteString data = ByteString.copyFromUtf8(message);
            PubsubMessage pubsubMessage =
                    PubsubMessage.newBuilder()
                            .setData(data)
                            .putAllAttributes(buildAttributes(event.getEventId(),messageAttributes))
                            .build();
            long startTime = System.nanoTime();
            ApiFuture<String> result = publisher.publish(pubsubMessage);
            // Blocking get turns asynchronous failures into ExecutionException.
            String messageId = result.get();
            long endTime = System.nanoTime();
            long duration = (endTime - startTime);  //divide by 1000000 to get milliseconds.
            // Converts nanoseconds to fractional milliseconds, e.g. 2,500,000 ns becomes 2.5.
            double milliseconds = duration / 1000000.0;
            logger.info("Published in {0} milliseconds", milliseconds);
            return messageId;
        } catch (InterruptedException e) {
            logger.error("InterruptedException : {0}", e);
            // Restores the interrupt flag so code further up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new PublishEventException(e);
        } catch (ExecutionException e) {
            logger.error("ExecutionException : {0}", e);
            throw new PublishEventException(e);
        } finally {
            // Runs on success and failure alike, so a Publisher serves a single publishEvent call.
            publisher.shutdown();
        }
    }

    public Map<String, String> buildAttributes(final String eventId,
                                               final Map<String, String> messageAttributes) {
        final var attributes = new HashMap<String, String>();
        if (Objects.nonNull(sourceService))
            attributes.put("x-source-service", sourceService);
        if (Objects.nonNull(userAgent))
            attributes.put("user-agent", userAgent);
        // Caller attributes are added after the defaults, so a caller key such as trace-id
        // replaces the default value.
        attributes.put("trace-id", eventId);
        if (Objects.nonNull(messageAttributes))
            attributes.putAll(messageAttributes);
        return attributes;
    }

    /**
     * Retry delays double from 100 ms (100, 200, 400 ms and so on), capped at 60 s. With a
     * multiplier of 1.0, each RPC timeout stays at 1 s. Every attempt must fit within 60 s in
     * total.
     */
    private RetrySettings retrySettings(int maxAttempts) {
        Duration initialRetryDelay = Duration.ofMillis(100);
        double retryDelayMultiplier = 2.0;
        Duration maxRetryDelay = Duration.ofSeconds(60);
        Duration initialRpcTimeout = Duration.ofSeconds(1);
        double rpcTimeoutMultiplier = 1.0;
        Duration maxRpcTimeout = Duration.ofSeconds(60);
        Duration totalTimeout = Duration.ofSeconds(60);
        return RetrySettings.newBuilder()
                .setInitialRetryDelay(initialRetryDelay)
                .setMaxAttempts(maxAttempts + 1)
                .setInitialRpcTimeout(initialRpcTimeout)
                .setMaxRpcTimeout(maxRpcTimeout)
                .setRpcTimeoutMultiplier(rpcTimeoutMultiplier)
                .setRetryDelayMultiplier(retryDelayMultiplier)
                .setMaxRetryDelay(maxRetryDelay)
                .setTotalTimeout(totalTimeout)
                .build();
    }

    /**
     * Serialization errors are logged and rethrown as PublishEventException, so
     * buildPublisherHandler fails before any handler is built.
     */
    String toJson(Object data) {
        try {
            return objectMapper.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            logger.error("Could not convert object to json, Error : {0}", e.getMessage());
            throw new PublishEventException(e);
        }
    }

    /**
     * Throws IOException if the Publisher cannot be created. buildPublisherHandler handles this by
     * building a failing handler.
     */
    private Publisher getPublisher(PubSubEvent config, RetrySettings retrySettings) throws IOException {
        return Publisher
                .newBuilder(TopicName.of(config.getProjectId(), config.getTopicId()))
                .setRetrySettings(retrySettings)
                .build();
    }


}
