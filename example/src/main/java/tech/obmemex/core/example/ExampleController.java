/*
 * REST endpoints under /example, each using one library bean. They echo the resolved Pageable,
 * forward a GET through HttpUtils, publish the posted map as a Pub/Sub event through
 * IEventService, and read a named secret through ISecretManagerService. The downstream URL,
 * project id and topic id come from example.* properties.
 */
package tech.obmemex.core.example;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import tech.obmemex.core.libcoreservices.service.ISecretManagerService;
import tech.obmemex.core.libcoreservices.util.HttpUtils;
import tech.obmemex.core.libeventproducer.event.PubSubEvent;
import tech.obmemex.core.libeventproducer.service.IEventService;

@RestController
@RequestMapping("/example")
@RequiredArgsConstructor
public class ExampleController {

    private final HttpUtils httpUtils;
    private final IEventService eventService;
    private final ISecretManagerService secretManagerService;

    @Value("${example.downstream-url}")
    private String downstreamUrl;
    @Value("${example.project-id}")
    private String projectId;
    @Value("${example.topic-id}")
    private String topicId;

    @GetMapping("/items")
    public ResponseEntity<Map<String, Object>> items(Pageable pageable) {
        return ResponseEntity.ok(Map.of(
                "offset", pageable.getPageNumber(),
                "limit", pageable.getPageSize(),
                "sort", pageable.getSort().toString()));
    }

    @GetMapping("/forward")
    public ResponseEntity<String> forward() {
        // Only empty headers are passed, yet the test shows the request's trace id still reaching
        // the downstream server. "Forward" is the label HttpUtils uses in its log line, and the
        // callback takes the response body.
        return ResponseEntity.ok(httpUtils.makeGetHttpRequest(downstreamUrl, new HttpHeaders(), "Forward",
                ResponseEntity::getBody));
    }

    @PostMapping("/events")
    public ResponseEntity<String> publish(@RequestBody Map<String, Object> data) {
        // The reference keeps whatever the last callback handed over. It is read right after
        // publishEvent returns, so the reply reflects only callbacks run by then; if none ran it
        // stays null.
        AtomicReference<Object> outcome = new AtomicReference<>();
        eventService.buildPublisherHandler(PubSubEvent.builder().projectId(projectId).topicId(topicId).data(data).build())
                .onSuccess(outcome::set)
                .onError(outcome::set)
                .publishEvent();
        // A String outcome is taken as the message id and sent with 200. Anything else, an error
        // object or null, becomes a 500 whose body is String.valueOf of it, e.g. "null".
        return outcome.get() instanceof String messageId ? ResponseEntity.ok(messageId)
                : ResponseEntity.internalServerError().body(String.valueOf(outcome.get()));
    }

    @GetMapping("/secrets/{name}")
    public ResponseEntity<String> secret(@PathVariable String name) {
        // Looks the secret up by the path name within the configured project id.
        return ResponseEntity.ok(secretManagerService.getSecret(name, projectId));
    }
}
