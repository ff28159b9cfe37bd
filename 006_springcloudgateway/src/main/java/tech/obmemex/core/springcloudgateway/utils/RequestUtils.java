/*
 * Static helpers for gateway filters. One narrows a header map to a whitelist, ignoring case; the
 * others end a response with a fixed JSON error body. write401 and write403 set the status and
 * hand off to writeResponse. writeResponse sets a JSON content type and writes the body as one
 * UTF-8 buffer.
 */
package tech.obmemex.core.springcloudgateway.utils;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpResponse;

import reactor.core.publisher.Mono;

public class RequestUtils {

    public static final String ERROR_401 =  """
            {
                "status": 401,
                "message": "No Autorizado"
            }
            """;

    public static final String ERROR_403 =  """
            {
                "status": 403,
                "code": 40300,
                "entityTypeName": "ServiceAccess",
                "message": "Acceso Denegado"
            }
            """;

    private RequestUtils() {
    }

    /**
     * Returns a new HttpHeaders and leaves the original untouched. Each kept header's full value
     * list is copied under its original-case name, and an empty whitelist gives empty headers.
     */
    public static HttpHeaders getOnlyAllowedHeaders(HttpHeaders originalHeaders, List<String> headersToKeep) {
        HttpHeaders filteredHeaders = new HttpHeaders();
        List<String> lowerCaseHeaders = headersToKeep.stream().map(String::toLowerCase).toList();

        originalHeaders.entrySet().stream()
                .filter(entry -> lowerCaseHeaders.contains(entry.getKey().toLowerCase()))
                .forEach(entry -> filteredHeaders.addAll(entry.getKey(), entry.getValue()));

        return filteredHeaders;
    }

    public static Mono<Void> write401(ServerHttpResponse response) {
        response.setStatusCode(HttpStatus.UNAUTHORIZED);
        return writeResponse(response, ERROR_401);
    }

    public static Mono<Void> write403(ServerHttpResponse response) {
        response.setStatusCode(HttpStatus.FORBIDDEN);
        return writeResponse(response, ERROR_403);
    }

    /**
     * The content type is set before writeWith, because once the body write commits the response
     * its headers can no longer change.
     */
    public static Mono<Void> writeResponse(ServerHttpResponse response, String body){
        response.getHeaders().setContentType(MediaType.APPLICATION_JSON);
        return response.writeWith(
                Mono.just(response.bufferFactory()
                        .wrap(body.getBytes(StandardCharsets.UTF_8)))
        );
    }
}
