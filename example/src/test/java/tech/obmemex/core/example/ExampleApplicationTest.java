/*
 * End-to-end test of ExampleApplication, driven through MockMvc, with real outbound HTTP calls to
 * a Downstream server. It covers security headers and CORS, firewall rejections, how the trace id
 * is chosen and forwarded, connection reuse, the outbound connection timeout, request and response
 * logging, and messages in the request's locale. Console output is captured so log lines can be
 * searched. The test properties turn on header and request logging, add an exposed header and set
 * a 1000 ms connection timeout.
 */
package tech.obmemex.core.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.ResourceAccessException;

import tech.obmemex.core.libcorelogging.Logger;
import tech.obmemex.core.libcorelogging.LoggingContext;
import tech.obmemex.core.libcoreservices.service.IMessageService;
import tech.obmemex.core.libcoreservices.util.HttpUtils;

/**
 * The expected exposed headers "count,x-trace-id,x-total" show that the trailing empty entry in
 * "x-total, " is dropped and the custom header comes after the defaults. With fallback to the
 * system locale off, the locale test doesn't depend on the JVM's locale.
 */
@SpringBootTest(properties = {
        "lib.core.security.custom.exposed.headers=x-total, ",
        "lib.core.services.show-headers-after-send-request=true",
        "lib.core.services.http.utils.show-request-before-send=true",
        "spring.messages.fallback-to-system-locale=false",
        "rest.template.connection.timeout=1000"})
@AutoConfigureMockMvc
@Import(ExampleApplicationTest.MessageController.class)
@ExtendWith(OutputCaptureExtension.class)
class ExampleApplicationTest {

    // The field is static and built at class load, so its URL exists before the
    // @DynamicPropertySource method runs. All tests share it, so its fields hold whatever request
    // came last.
    static final Downstream downstream = new Downstream();

    @DynamicPropertySource
    static void downstreamUrl(DynamicPropertyRegistry registry) {
        // The supplier is called when the property is read, giving the downstream server's actual
        // port with path /hello.
        registry.add("example.downstream-url", () -> downstream.url("/hello"));
    }

    /** Answers a message in the request's locale */
    @RestController
    static class MessageController {
        @Autowired
        IMessageService messageService;

        /**
         * Resolves the key through IMessageService, so the reply follows the request's
         * Accept-Language.
         */
        @GetMapping("/test/message")
        ResponseEntity<String> message() {
            return ResponseEntity.ok(messageService.getMessage("common.error.internal"));
        }

        /**
         * Echoes the posted JSON list so the request logging can be checked for a List-typed body.
         */
        @PostMapping("/test/echo")
        List<String> echo(@RequestParam(required = false) String note, @RequestBody List<String> body) {
            return body;
        }
    }

    @Autowired
    MockMvc mvc;
    @Autowired
    HttpUtils httpUtils;
    @Autowired
    Logger logger;

    @Test
    void securityHeadersAndCorsPreflight() throws Exception {
        // Offset, limit and sort come back as resolved, and the response carries the security
        // headers checked below.
        var response = mvc.perform(get("/example/items").queryParam("offset", "1").queryParam("limit", "5")
                        .queryParam("sort", "name,asc"))
                .andExpect(status().isOk())
                .andExpect(content().json("{\"offset\":1,\"limit\":5,\"sort\":\"name: ASC\"}"))
                .andReturn().getResponse();
        // Each header must match exactly. Its name is passed as the failure message, so the order
        // Map.of iterates in doesn't matter.
        Map.of("X-XSS-Protection", "1; mode=block",
                "Referrer-Policy", "no-referrer",
                "Cross-Origin-Resource-Policy", "same-site",
                "Cross-Origin-Embedder-Policy", "require-corp",
                "Cross-Origin-Opener-Policy", "same-origin",
                "X-Permitted-Cross-Domain-Policies", "none",
                "X-Download-Options", "noopen",
                "Access-Control-Expose-Headers", "count,x-trace-id,x-total",
                "Clear-Site-Data", "\"cache\", \"cookies\", \"storage\", \"executionContexts\"")
                .forEach((name, value) -> assertEquals(value, response.getHeader(name), name));
        assertThat(response.getHeader("Content-Security-Policy")).startsWith("default-src 'self'");
        assertThat(response.getHeader("Permissions-Policy")).contains("camera=()");

        // A preflight from any origin asking for PUT is allowed with "*" and the listed methods.
        // One asking for DELETE is refused with 403.
        mvc.perform(options("/example/items").header("Origin", "http://any.test")
                        .header("Access-Control-Request-Method", "PUT")
                        .header("Access-Control-Request-Headers", "x-origin"))
                .andExpect(status().isOk())
                .andExpect(header().string("Access-Control-Allow-Origin", "*"))
                .andExpect(header().string("Access-Control-Allow-Methods", "OPTIONS,GET,POST,PUT"));
        mvc.perform(options("/example/items").header("Origin", "http://any.test")
                        .header("Access-Control-Request-Method", "DELETE"))
                .andExpect(status().isForbidden());
    }

    @Test
    void firewallRejectionAnswers400WithJson() throws Exception {
        // Both the "..;" segment and the doubled slash are rejected as 400. The strict flag (true)
        // requires the JSON body to hold exactly the code and message fields.
        for (String path : new String[] {"/example/..;/items", "/example//items"}) {
            mvc.perform(get(URI.create(path)))
                    .andExpect(status().isBadRequest())
                    .andExpect(content().json("{\"code\":400,\"message\":\"Parametros de entrada ilegales\"}", true));
        }
    }

    @Test
    void traceIdComesFromXTraceIdThenCfRayElseIsNew() throws Exception {
        // x-trace-id wins over cf-ray; cf-ray alone is used when x-trace-id is absent; with
        // neither, a new 36-character value of hex digits and dashes is generated.
        mvc.perform(get("/example/items").header("x-trace-id", "t-1").header("cf-ray", "ray-1"))
                .andExpect(header().string("x-trace-id", "t-1"));
        mvc.perform(get("/example/items").header("cf-ray", "ray-1"))
                .andExpect(header().string("x-trace-id", "ray-1"));
        String generated = mvc.perform(get("/example/items")).andReturn().getResponse().getHeader("x-trace-id");
        assertThat(generated).matches("[0-9a-f-]{36}");
    }

    @Test
    void forwardSendsTheRequestTraceIdDownstreamAndLogsItsHeaders(CapturedOutput output) throws Exception {
        // The controller passes empty headers, yet the downstream server receives t-9. The "[GET]
        // url , headers :" line appears because header logging after sending is turned on.
        mvc.perform(get("/example/forward").header("x-trace-id", "t-9"))
                .andExpect(status().isOk())
                .andExpect(content().string("pong"));
        assertEquals("GET /hello", downstream.requestLine);
        assertEquals("t-9", downstream.headers.getFirst("x-trace-id"));
        assertThat(output).contains("[GET] " + downstream.url("/hello") + " , headers :");

        // A second forward arriving from the same client port shows that the outbound connection
        // was kept open and reused.
        int clientPort = downstream.clientPort;
        mvc.perform(get("/example/forward")).andExpect(content().string("pong"));
        assertEquals(clientPort, downstream.clientPort);
    }

    @Test
    void outboundCallsStopConnectingAfterTheConnectionTimeout() throws Exception {
        // The server socket never accepts, and its backlog is 1. Connections are queued with a 200
        // ms timeout until one times out, after which a new connect to it stalls.
        try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            List<Socket> queued = new ArrayList<>();
            try {
                while (true) {
                    queued.add(new Socket());
                    queued.get(queued.size() - 1).connect(full.getLocalSocketAddress(), 200);
                }
            } catch (SocketTimeoutException backlogFull) {
                // No MockMvc request is running here, so a trace id is put on the logger context
                // directly before calling HttpUtils.
                logger.setContext(LoggingContext.builder().traceId("t-12").build());
                long start = System.nanoTime();
                assertThrows(ResourceAccessException.class, () -> httpUtils.makeGetHttpRequest(
                        "http://127.0.0.1:" + full.getLocalPort() + "/", new HttpHeaders(), "Stuck", ResponseEntity::getBody));
                // With the 1000 ms connection timeout, the call must fail with
                // ResourceAccessException well within 10 seconds, instead of waiting on the
                // stalled connect.
                assertThat(Duration.ofNanos(System.nanoTime() - start)).isLessThan(Duration.ofSeconds(10));
            }
            // The queued client sockets are closed here; try-with-resources then closes the server
            // socket.
            for (Socket socket : queued) {
                socket.close();
            }
        }
    }

    @Test
    void plainResultsPassAndBodiesOfAnyDeclaredTypeAreLogged(CapturedOutput output) throws Exception {
        mvc.perform(post("/test/echo").contentType(MediaType.APPLICATION_JSON).content("[\"a\"]"))
                .andExpect(status().isOk())
                .andExpect(content().json("[\"a\"]"));
        // The body is logged as escaped JSON inside the JSON log line, which is why the quotes
        // appear as \\\" in the expected text.
        assertThat(output).contains("[POST] ulr: /test/echo, body: [\\\"a\\\"]");
    }

    @Test
    void httpUtilsSendsBodyLogsRequestAndResponseAndAppliesTheCallback(CapturedOutput output) {
        // This call also runs outside a MockMvc request, so the trace id is set on the logger
        // context first.
        logger.setContext(LoggingContext.builder().traceId("t-11").build());
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/json");
        // The map is sent as the JSON body {"name":...} with the given headers. The callback turns
        // the response into its status code, 200 from the downstream server.
        Integer status = httpUtils.makeHttpRequestWithBody(Map.of("name", "Ana"), downstream.url("/items"),
                HttpMethod.POST, headers, "Create", response -> response.getStatusCode().value());
        assertEquals(200, status);
        assertEquals("POST /items", downstream.requestLine);
        assertEquals("{\"name\":\"Ana\"}", downstream.body);
        // The log line starts with the "Create" label, then the method, URL and escaped body, and
        // a later line holds the downstream "pong" reply.
        assertThat(output).contains("Create - [POST] " + downstream.url("/items") + " {\\\"name\\\":\\\"Ana\\\"}")
                .contains("response body :pong");
    }

    @Test
    void messagesFollowTheRequestLocale() throws Exception {
        // Accept-Language "en" and "es" select different bundle texts for the same key.
        mvc.perform(get("/test/message").header("Accept-Language", "en"))
                .andExpect(content().string("Internal server error"));
        mvc.perform(get("/test/message").header("Accept-Language", "es"))
                .andExpect(content().string("Error interno del servidor"));
    }
}
