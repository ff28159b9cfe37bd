/*
 * Tests the gateway's RequestUtils. One case filters headers against an allow list regardless of
 * case. The other checks that write401 and write403 set their status, a JSON content type and the
 * body constant on a reactive response.
 */
package tech.obmemex.core.springcloudgateway.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.mock.http.server.reactive.MockServerHttpResponse;

import reactor.core.publisher.Mono;

class RequestUtilsTest {

    @Test
    void keepsOnlyTheAllowedHeadersWhateverTheirCase() {
        HttpHeaders headers = new HttpHeaders();
        headers.add("X-Trace-Id", "t-1");
        headers.add("x-other", "dropped");
        // The lower-case allowed name "x-trace-id" matches "X-Trace-Id". The kept key keeps its
        // original case, and "x-other" is dropped.
        assertEquals(List.of("X-Trace-Id"),
                List.copyOf(RequestUtils.getOnlyAllowedHeaders(headers, List.of("x-trace-id")).keySet()));
    }

    @Test
    void write401AndWrite403SendTheirStatusAndJsonBody() {
        assertWritten(RequestUtils::write401, 401, RequestUtils.ERROR_401);
        assertWritten(RequestUtils::write403, 403, RequestUtils.ERROR_403);
    }

    /**
     * block() waits for the write to finish so the status, headers and body can be read from the
     * mock response. getBodyAsString is blocked for the same reason.
     */
    private static void assertWritten(Function<ServerHttpResponse, Mono<Void>> write, int status, String body) {
        MockServerHttpResponse response = new MockServerHttpResponse();
        write.apply(response).block();
        assertEquals(status, response.getStatusCode().value());
        assertEquals(MediaType.APPLICATION_JSON, response.getHeaders().getContentType());
        assertEquals(body, response.getBodyAsString().block());
    }
}
