package tech.obmemex.core.libcoreservices.config;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import lombok.AccessLevel;
import lombok.Getter;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.BasicHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.routing.DefaultProxyRoutePlanner;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.socket.PlainConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.DefaultHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.ResourceUtils;
import org.springframework.web.client.RestTemplate;

/**
 * The type Rest configuration.
 * To allow configuration on resting templates
 */
@Configuration
public class RestConfiguration {
    @Value("${rest.template.connection.timeout:5000}")
    private int connectionTimeout;
    @Value("${rest.template.read.timeout:30000}")
    private int readTimeout;
    @Value("${proxy.host:127.0.0.1}")
    private String proxyHost;
    @Value("${proxy.port:8888}")
    private int proxyPort;
    @Value("${cert.password:changeit}")
    private String certPassword;
    @Value("${cert.name:api-baas.pfx}")
    private String nameCert;
    @Getter(value = AccessLevel.PRIVATE, lazy = true)
    private final HttpComponentsClientHttpRequestFactory timeoutRequestFactory =
            getComponentsClientHttpRequestFactory(connectionTimeout, readTimeout);
    @Getter(value = AccessLevel.PRIVATE, lazy = true)
    private final HttpComponentsClientHttpRequestFactory requestFactory =
            new HttpComponentsClientHttpRequestFactory(HttpClientBuilder.create().build());
    /**
     * Bean config to provide an injectable rest template with timeout
     * Note that always we request a new rest template from spring container, over one shared http client.
     *
     * @return the rest template: RestTemplate
     */
    @Bean
    @Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
    @ConditionalOnProperty(name = "rest.template.timeout.enabled", havingValue="true", matchIfMissing = true)
    public RestTemplate restTemplateWithTimeout(){
        return new RestTemplate(getTimeoutRequestFactory());
    }

    /**
     * Bean config to provide an injectable rest template without timeout
     * Note that always we request a new rest template from spring container, over one shared http client.
     *
     * @return the rest template
     */
    @Bean
    @Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
    @ConditionalOnProperty(name = "rest.template.timeout.enabled", havingValue="false")
    public RestTemplate restTemplateWithoutTimeout(){
        return new RestTemplate(getRequestFactory());
    }

    /**
     * Configuration that provides connection timeout to rest template
     * @param connectionTimeout | connection timeout in milliseconds
     * @param readTimeout | read timeout in milliseconds
     * @return {@link HttpComponentsClientHttpRequestFactory}
     */
    private static HttpComponentsClientHttpRequestFactory getComponentsClientHttpRequestFactory
    (int connectionTimeout, int readTimeout) {

        final CloseableHttpClient httpClient = HttpClients.custom()
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setConnectTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
                        .setResponseTimeout(readTimeout, TimeUnit.MILLISECONDS)
                        .build())
                .build();

        return new HttpComponentsClientHttpRequestFactory(httpClient);
    }

    /**
     * configuration to connect outside our private network.
     * Configured proxy and https
     * @return your rest template ready for outside connection
     */
    @Profile("rest-template-poc")
    @Bean
    @Primary
    public RestTemplate getRestTemplateLocal() throws IOException, UnrecoverableKeyException,
            CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

        // Configure HttpClientBuilder to trust only the server certificates that the JVM's trust store accepts
        final SSLContext sslContext = SSLContextBuilder.create()
                .loadKeyMaterial(
                        ResourceUtils.getFile("classpath:" + nameCert),
                        certPassword.toCharArray(),
                        certPassword.toCharArray())
                .loadTrustMaterial((KeyStore) null, null)
                .build();
        // Create new proxy address
        final HttpHost proxy = new HttpHost(proxyHost, proxyPort);
        // Configure HttpClientBuilder for https and a proxy
        final HttpClientBuilder clientBuilder = HttpClients.custom();

        final SSLConnectionSocketFactory factory = new SSLConnectionSocketFactory(sslContext, new DefaultHostnameVerifier());
        final Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("https", factory)
                .register("http", new PlainConnectionSocketFactory())
                .build();
        final BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(socketFactoryRegistry);
        clientBuilder.setConnectionManager(connectionManager);

        clientBuilder.setRoutePlanner(new DefaultProxyRoutePlanner(proxy));
        // Create new request factory
        final HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        requestFactory.setHttpClient(clientBuilder.build());

        return new RestTemplate(requestFactory);
    }
}
