package tech.obmemex.core.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.gax.rpc.NotFoundException;
import com.google.cloud.pubsub.v1.Publisher;
import com.google.pubsub.v1.TopicName;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import tech.obmemex.core.libcoreservices.service.ISecretManagerService;
import tech.obmemex.core.libeventproducer.enums.EventSourceType;
import tech.obmemex.core.libeventproducer.event.EventHandlerPlatform;
import tech.obmemex.core.libeventproducer.event.PubSubEvent;
import tech.obmemex.core.libeventproducer.exception.PublishEventException;
import tech.obmemex.core.libeventproducer.factory.PubSubFactory;
import tech.obmemex.core.libeventproducer.service.IEventService;
import tech.obmemex.core.stubs.GoogleCloudStub;

@SpringBootTest
class GoogleCloudJobsTest {

    static GoogleCloudStub stub;

    @Autowired
    ISecretManagerService secretManagerService;
    @Autowired
    IEventService eventService;

    @BeforeAll
    static void startStub() throws Exception {
        // The stub binds the fixed local ports 8089 and 443, so only one such stub can run at a
        // time on the machine.
        stub = new GoogleCloudStub(Map.of("db-password", "s3cret")).start();
    }

    @AfterAll
    static void stopStub() throws Exception {
        stub.stop();
    }

    private static GoogleCloudStub.Published lastPublished() {
        // The stub appends in publish order, so the last element is the newest message; with
        // nothing published yet, get(-1) throws IndexOutOfBoundsException.
        return stub.published().get(stub.published().size() - 1);
    }

    private static JsonNode lastData() throws IOException {
        // Parses the newest payload as UTF-8 JSON; the tests read a data and a date field from it,
        // so the event service is expected to wrap the event data in an envelope.
        return new ObjectMapper().readTree(lastPublished().message().getData().toStringUtf8());
    }

    @Test
    void readsTheLatestSecretVersionAndFailsForAnUnknownOne() {
        assertEquals("s3cret", secretManagerService.getSecret("db-password", "example-project"));
        // The stub answers NOT_FOUND for an unknown secret id, which reaches the caller as gax's
        // NotFoundException.
        assertThrows(NotFoundException.class, () -> secretManagerService.getSecret("unknown", "example-project"));
    }

    @Test
    void publishesTheEventWithItsAttributesAndReportsTheOutcome() throws Exception {
        AtomicReference<Object> messageId = new AtomicReference<>();
        // onSuccess receives the message id the stub returned, and the first check compares it
        // with the one the stub recorded.
        eventService.buildPublisherHandler(PubSubEvent.builder().projectId("example-project").topicId("orders")
                        .data(Map.of("orderId", 7)).build(), Map.of("kind", "order"))
                .onSuccess(messageId::set).publishEvent();
        assertEquals(lastPublished().messageId(), messageId.get());
        assertEquals("projects/example-project/topics/orders", lastPublished().topic());
        // Besides the extra kind attribute, the service is expected to add a source service, a
        // user agent and a trace id, which here equals the topic id.
        assertEquals(Map.of("x-source-service", "example", "user-agent", "example/1.0", "trace-id", "orders",
                "kind", "order"), lastPublished().message().getAttributesMap());
        assertEquals(7, lastData().get("data").get("orderId").asInt());
        assertThat(lastData().get("date").asText()).isNotEmpty();

        // With the stub stopped, no server listens on 443, so the publish below must end in
        // onError.
        stub.stop();
        try {
            AtomicReference<Exception> failure = new AtomicReference<>();
            AtomicReference<Object> publisher = new AtomicReference<>();
            eventService.buildPublisherHandler(PubSubEvent.builder().projectId("example-project").topicId("orders")
                    .maxAttempts(1).build()).onSuccess(messageId::set).onError(failure::set).onFinal(publisher::set)
                    .publishEvent();
            assertThat(failure.get()).isInstanceOf(PublishEventException.class);
            // onFinal is expected to receive the Publisher after shutdown has begun;
            // awaitTermination returns true only if that shutdown finishes within the five
            // seconds.
            assertTrue(((Publisher) publisher.get()).awaitTermination(5, TimeUnit.SECONDS));
        } finally {
            // The restart sits in finally so the other tests still find the stub even when an
            // assertion above fails.
            stub.start();
        }
    }

    @Test
    void factorySubclassPublishesItsEventDataWithTheEventId() throws Exception {
        // An anonymous subclass supplies the source type, its own Publisher and the event, and
        // buildHandler publishes with these.
        PubSubFactory factory = new PubSubFactory() {
            @Override
            public EventSourceType getEventSourceType() {
                return EventSourceType.GCP_PUBLISHER;
            }

            @Override
            public Publisher getPublisher() {
                try {
                    // A new client Publisher is built on each call; the builder's IOException is
                    // rethrown unchecked because the overridden method declares none.
                    return Publisher.newBuilder(TopicName.of("example-project", "users")).build();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public PubSubEvent event() {
                return PubSubEvent.builder().projectId("example-project").topicId("users")
                        .data(Map.of("user_id", "u-1")).attributes(Map.of("origin", "test")).build();
            }
        };
        AtomicReference<Object> messageId = new AtomicReference<>();
        factory.buildHandler().onSuccess(messageId::set).publishEvent();
        assertEquals(lastPublished().messageId(), messageId.get());
        // Unlike the IEventService path, the factory sends the event data as the whole payload,
        // with no envelope and no date.
        assertEquals("{\"user_id\":\"u-1\"}", lastPublished().message().getData().toStringUtf8());
        // The expected attributes are the event's own plus event-id, which holds the topic id, and
        // none of the headers the event service adds.
        assertEquals(Map.of("event-id", "users", "origin", "test"), lastPublished().message().getAttributesMap());
    }

    @Test
    void platformEventsCarryTheirDataWithAndWithoutMetadata() throws Exception {
        // Runs once without metadata and once with a map, and each pass reads the message it has
        // just published.
        for (Object metadata : new Object[] {null, Map.of("source", "web")}) {
            eventService.buildPublisherHandler(EventHandlerPlatform.builder().projectId("example-project")
                    .topicId("platform").event("order-created").delayInSecond(5).maxRetry(2).metadata(metadata)
                    .build()).publishEvent();
            JsonNode data = lastData().get("data");
            assertEquals("order-created", data.get("event").asText());
            assertEquals("order-created", data.get("currentGuid").asText());
            // The date must have second precision, with no fraction and no zone.
            assertThat(data.get("date").asText()).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d");
            assertEquals(5, data.get("delayInSecond").asInt());
            assertEquals(2, data.get("maxRetry").asInt());
            // The comparison uses Jackson's tree form, so the map must come back with the same
            // keys and values.
            assertEquals(new ObjectMapper().valueToTree(metadata), data.get("metadata"));
            // The trace-id attribute is expected to equal the event name here, not the topic id.
            assertEquals("order-created", lastPublished().message().getAttributesMap().get("trace-id"));
        }
    }
}
