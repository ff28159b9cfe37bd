package tech.obmemex.core.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;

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
        assertEquals("GET http://downstream.test/hello", proxy.requestLine);
        assertEquals("t-10", proxy.headers.getFirst("x-trace-id"));

        RequestContextHolder.resetRequestAttributes();
        assertEquals("pong", restTemplate.getForObject("http://downstream.test/other", String.class));
        assertEquals("GET http://downstream.test/other", proxy.requestLine);
        assertThat(proxy.headers.getFirst("x-trace-id")).matches("[0-9a-f-]{36}");
    }
}
