/*
 * Starts the gateway on a random port in front of a small JDK HTTP server and checks which headers
 * the route passes on. The backend is created and started in the static initializer, so its port
 * exists before the Spring context reads backend.uri. It keeps only the headers of the latest
 * request, in a volatile field that the test thread reads. Each test sends requests through
 * WebTestClient and then inspects those headers.
 */
package tech.obmemex.core.gatewayexample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class GatewayExampleApplicationTest {

    /** The backend behind the route: keeps the headers of the last request */
    static final HttpServer backend;
    static volatile Headers received;

    static {
        try {
            // Port 0 picks a free port; an IOException can't leave a static initializer, so it is
            // wrapped unchecked.
            backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        backend.createContext("/", exchange -> {
            received = exchange.getRequestHeaders();
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        backend.start();
    }

    @DynamicPropertySource
    static void backendUri(DynamicPropertyRegistry registry) {
        registry.add("backend.uri", () -> "http://127.0.0.1:" + backend.getAddress().getPort());
    }

    @AfterAll
    static void stopBackend() {
        backend.stop(0);
    }

    @Autowired
    WebTestClient client;

    @Test
    void onlyAllowedHeadersAndTheJwtClaimReachTheBackend() {
        // The sub claim user-42 is the value the backend should then see as x-user-id.
        String jwt = JWT.create().withClaim("sub", "user-42").sign(Algorithm.HMAC256("key"));
        client.get().uri("/orders").header("Authorization", "Bearer " + jwt).header("x-trace-id", "t-1")
                .header("User-Agent", "tests").header("x-other", "dropped")
                .exchange().expectStatus().isOk();
        // Headers.getFirst matches names regardless of case, so these checks hold whatever case
        // the gateway forwards.
        assertEquals("t-1", received.getFirst("x-trace-id"));
        assertEquals("tests", received.getFirst("User-Agent"));
        assertEquals("user-42", received.getFirst("x-user-id"));
        assertNull(received.getFirst("x-other"));
        assertNull(received.getFirst("Authorization"));
    }

    @Test
    void withoutAUsableTokenTheRequestPassesWithoutTheHeader() {
        // null sends no Authorization header at all, while the other value is a bearer token that
        // is not a JWT.
        for (String authorization : new String[] {null, "Bearer not-a-jwt"}) {
            client.get().uri("/orders").headers(headers -> {
                if (authorization != null) {
                    headers.set("Authorization", authorization);
                }
            }).header("x-trace-id", "t-2").exchange().expectStatus().isOk();
            assertEquals("t-2", received.getFirst("x-trace-id"));
            assertNull(received.getFirst("x-user-id"));
        }
    }
}
