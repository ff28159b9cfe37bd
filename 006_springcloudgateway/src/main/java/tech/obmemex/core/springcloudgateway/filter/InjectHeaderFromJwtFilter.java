/*
 * Gateway filter factory that copies one field from the JWT payload in the Authorization header
 * into a new request header. apply reads the field through getFieldFromJwt. When a value is found,
 * addRequestHeader forwards a mutated request that carries it under the configured header name.
 * Otherwise the original exchange continues unchanged. Config supplies both names.
 */
package tech.obmemex.core.springcloudgateway.filter;

import java.util.Optional;

import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import tech.obmemex.core.libcoresecurity.utils.JwtUtils;

@Component
@Log4j2
public class InjectHeaderFromJwtFilter extends AbstractGatewayFilterFactory<InjectHeaderFromJwtFilter.Config> {
    public InjectHeaderFromJwtFilter() {
        super(Config.class);
    }

    @Override
    public GatewayFilter apply(Config config) {
        return (exchange, chain) -> {
            var request = exchange.getRequest();
            // A missing field leaves the request as it was rather than rejecting it, so any access
            // check must happen in another filter.
            return getFieldFromJwt(config, request)
                    .map(headerContent -> addRequestHeader(config, exchange, chain, headerContent, request))
                    .orElse(chain.filter(exchange));
        };
    }

    /**
     * Passes the raw first Authorization value, which is null when the header is absent, to
     * JwtUtils along with the payload field name.
     */
    private static Optional<String> getFieldFromJwt(Config config, ServerHttpRequest request) {
        return JwtUtils.getFieldFromPayload(
                request.getHeaders().getFirst(HttpHeaders.AUTHORIZATION),
                config.payloadProperty
        );
    }

    private static Mono<Void> addRequestHeader(
            Config config,
            ServerWebExchange exchange,
            GatewayFilterChain chain,
            String headerContent,
            ServerHttpRequest request
    ) {
        log.info("add {} header to request",config.headerNameTarget);
        return chain.filter(
                exchange.mutate().request(
                        request.mutate().header(config.headerNameTarget, headerContent).build()
                ).build()
        );
    }

    /**
     * Lombok generates setters for both fields, which the gateway uses to bind the route's filter
     * arguments. payloadProperty names the JWT field to read and headerNameTarget the header to
     * add.
     */
    @Setter
    public static class Config {
        private String payloadProperty;
        private String headerNameTarget;
    }
}
