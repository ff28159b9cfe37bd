/*
 * Checks the RestTemplate of the rest-template-poc profile. Calls to outside hosts go through an
 * HTTP proxy on this machine and carry a trace id, taken from the incoming request when there is
 * one and generated otherwise. The proxy's address reaches the context through dynamic properties.
 * One test drives the example endpoint through MockMvc. The other builds a minimal context around
 * RestConfiguration alone and points it at a fake proxy whose tunnel presents a certificate the
 * client must refuse.
 */
package tech.obmemex.core.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import org.apache.http.ssl.SSLContextBuilder;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.core.io.ClassPathResource;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;

import tech.obmemex.core.libcoreservices.config.RestConfiguration;

@SpringBootTest(properties = {"cert.name=client.p12", "cert.password=changeit",
        "example.downstream-url=http://downstream.test/hello"})
@AutoConfigureMockMvc
@ActiveProfiles("rest-template-poc")
class RestTemplatePocProfileTest {

    /** Stands in for the proxy: it gets the absolute URI of the target */
    static final Downstream proxy = new Downstream();

    @DynamicPropertySource
    static void proxy(DynamicPropertyRegistry registry) {
        registry.add("proxy.host", () -> "localhost");
        registry.add("proxy.port", () -> proxy.server.getAddress().getPort());
    }

    @Autowired
    MockMvc mvc;
    @Autowired
    RestTemplate restTemplate;

    @Test
    void outsideCallsGoThroughTheProxyWithATraceId() throws Exception {
        mvc.perform(get("/example/forward").header("x-trace-id", "t-10")).andExpect(content().string("pong"));
        // A request sent through an HTTP proxy carries the absolute URI in its request line, so
        // downstream.test never has to resolve.
        assertEquals("GET http://downstream.test/hello", proxy.requestLine);
        assertEquals("t-10", proxy.headers.getFirst("x-trace-id"));

        // Clears any request bound to the thread, so the next call runs as if outside a web
        // request and can't take t-10 from one.
        RequestContextHolder.resetRequestAttributes();
        assertEquals("pong", restTemplate.getForObject("http://downstream.test/other", String.class));
        assertEquals("GET http://downstream.test/other", proxy.requestLine);
        // The id must be 36 hex digits and hyphens, the length of a UUID in text form.
        assertThat(proxy.headers.getFirst("x-trace-id")).matches("[0-9a-f-]{36}");
    }

    @Test
    void outsideCallsRefuseAServerCertificateThatNoTrustStoreHolds() throws Exception {
        // Port 0 takes any free port; the backlog of 1 and the loopback address keep the fake
        // proxy to this single local client.
        try (ServerSocket tunnel = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The fake proxy runs in the background because the call below blocks until the
            // handshake ends; any failure there is swallowed inside the method.
            CompletableFuture.runAsync(() -> serveSelfSignedTls(tunnel));
            // The proxy.port value routes the https call into the tunnel, and RestTemplate wraps
            // the failed handshake in ResourceAccessException, whose cause the test checks.
            new ApplicationContextRunner().withUserConfiguration(RestConfiguration.class)
                    .withInitializer(context -> context.getEnvironment().setActiveProfiles("rest-template-poc"))
                    .withPropertyValues("cert.name=client.p12", "proxy.port=" + tunnel.getLocalPort())
                    .run(context -> assertThat(assertThrows(ResourceAccessException.class, () -> context
                            .getBean(RestTemplate.class).getForObject("https://client/hello", String.class)))
                            .hasCauseInstanceOf(SSLHandshakeException.class));
        }
    }

    /** Stands in for a proxy whose tunnel leads to a server with the self-signed certificate of client.p12 */
    private static void serveSelfSignedTls(ServerSocket tunnel) {
        try (Socket socket = tunnel.accept()) {
            BufferedReader head = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Skips the request head up to the blank line that ends it; if the client closes
            // first, readLine gives null and the NullPointerException lands in the catch.
            while (!head.readLine().isEmpty()) {
                // the CONNECT request and its headers
            }
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            // Key and certificate come from client.p12, with changeit as both store and key
            // password. The socket below layers TLS in server mode over the open connection, with
            // no bytes already consumed.
            SSLContext server = SSLContextBuilder.create().loadKeyMaterial(new ClassPathResource("client.p12").getURL(),
                    "changeit".toCharArray(), "changeit".toCharArray()).build();
            ((SSLSocket) server.getSocketFactory().createSocket(socket, null, true)).startHandshake();
        } catch (Exception refused) {
            // the client ended the handshake
        }
    }
}
