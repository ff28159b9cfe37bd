/*
 * Gateway filter factory that cuts each incoming request down to a whitelist of headers before
 * passing it on. Config merges the route's configured header names with three default names.
 * RequestUtils then matches that list against the request headers, ignoring case. The kept headers
 * replace all original ones on a mutated request, which continues down the chain.
 */
package tech.obmemex.core.springcloudgateway.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;

import tech.obmemex.core.springcloudgateway.utils.RequestUtils;

@Component
@Log4j2
public class IncludeHeadersFilter extends AbstractGatewayFilterFactory<IncludeHeadersFilter.Config> {
    private static final List<String> DEFAULT_HEADERS_TO_KEEP = List.of("x-trace-id", "Content-Type", "User-Agent");

    public IncludeHeadersFilter() {
        super(Config.class);
    }

    @Override
    public GatewayFilter apply(Config config) {
        return (exchange, chain) -> {
            ServerHttpRequest request = exchange.getRequest();
            // only header names are logged, values may carry credentials
            log.info("ORIGINAL REQUEST HEADERS : {}", request.getHeaders().keySet());

            ServerHttpRequest.Builder requestBuilder = request.mutate();
            // Names are compared without regard to case, so a configured "content-type" keeps a
            // "Content-Type" header.
            HttpHeaders filteredHeaders = RequestUtils.getOnlyAllowedHeaders(request.getHeaders(), config.customWhiteListOrDefault());

            requestBuilder.headers((httpHeaders) -> {
                // Clearing first makes the filtered set the only headers; putAll alone would leave
                // every original header in place.
                httpHeaders.clear();
                httpHeaders.putAll(filteredHeaders);
            });
            log.info("FILTERED REQUEST HEADERS : {}", filteredHeaders.keySet());
            return chain.filter(exchange.mutate().request(requestBuilder.build()).build());
        };
    }

    public static class Config {
        @Setter
        private List<String> headerNames;

        /**
         * A null or empty list gives only the defaults. Otherwise the custom names come first, so
         * [X-Tenant] becomes [X-Tenant, x-trace-id, Content-Type, User-Agent]. A name that appears
         * twice does no harm, since matching only checks whether the list contains it.
         */
        public List<String> customWhiteListOrDefault() {
            if (Objects.nonNull(headerNames) && !headerNames.isEmpty()) {
                List<String> whiteList = new ArrayList<>(headerNames);
                whiteList.addAll(DEFAULT_HEADERS_TO_KEEP);
                return whiteList;
            } else {
                return DEFAULT_HEADERS_TO_KEEP;
            }
        }
    }
}
