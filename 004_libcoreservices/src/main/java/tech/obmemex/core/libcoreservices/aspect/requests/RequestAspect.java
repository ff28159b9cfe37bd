package tech.obmemex.core.libcoreservices.aspect.requests;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

import tech.obmemex.core.libcorelogging.Logger;
import tech.obmemex.core.libcorelogging.LoggingContext;
import tech.obmemex.core.libcoreservices.util.AopUtils;
import tech.obmemex.core.libcoreservices.util.HeadersType;

/**
 * Defines Aspect for our REST Api application
 */
@Aspect
@Component
@RequiredArgsConstructor
public class RequestAspect {
    public static final String USER_AGENT = "user-agent";
    /**
     * Trace id headers list options values.
     */
    private static final List<String> traceIdHeaders = HeadersType.TRACE_ID_HEADERS_OPTIONS;

    private final Logger logger;
    private final ObjectMapper objectMapper;
    /**
     * Provide context logging
     */
    @Around("@annotation(org.springframework.web.bind.annotation.RequestMapping) || " +
            "@annotation(org.springframework.web.bind.annotation.GetMapping) || " +
            "@annotation(org.springframework.web.bind.annotation.PostMapping) || " +
            "@annotation(org.springframework.web.bind.annotation.PutMapping) || " +
            "@annotation(org.springframework.web.bind.annotation.PatchMapping) || " +
            "@annotation(org.springframework.web.bind.annotation.DeleteMapping)")
    public Object aroundRequest(ProceedingJoinPoint joinPoint) throws Throwable {
        setLoggingContext(joinPoint);
        final Object result = joinPoint.proceed();
        if (!(result instanceof ResponseEntity<?> response)) {
            return result;
        }
        return ResponseEntity.status(response.getStatusCode())
                .headers(response.getHeaders())
                .header("x-trace-id", logger.getContext().getTraceId())
                .body(response.getBody());
    }
    private void setLoggingContext(ProceedingJoinPoint pjp) {

        getRequestContext().ifPresent( request -> {
            logger.setContext(LoggingContext.builder()
                    .traceId(getRequestTransactionId(request))
                    .userAgent(request.getHeader(USER_AGENT)).build());

            final Object body = getRequestBody(pjp).orElse("");
            logger.info("[Request]: " + requestLog(request, body));
        });
    }

    /**
     * Gets request context.
     *
     * @return {@link Optional} - the request context or empty optional
     */
    private Optional<HttpServletRequest> getRequestContext(){
        return AopUtils.getRequestContext();
    }

    /**
     * Gets request trace id.
     *
     * @param request the request
     * @return the request transaction id, or the generated random uuid if is null
     */
    private String getRequestTransactionId(HttpServletRequest request){
        return traceIdHeaders.stream().filter(headerName -> Objects.nonNull(request.getHeader(headerName)))
                .findFirst().map(request::getHeader).orElseGet(() -> UUID.randomUUID().toString());
    }
    /**
     * Gets request body.
     *
     * @param joinPoint the aspect JoinPoint(aop) to capture and return the request body, wether is not null
     * @return the optional request body
     */
    private Optional<Object> getRequestBody(JoinPoint joinPoint){
        return AopUtils.getRequestBody(joinPoint);
    }

    /**
     * To json string.
     *
     * @param data the data
     * @return the string
     */
    private String toJson(Object data){
        try {
            return objectMapper.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            return data.toString();
        }
    }

    /**
     * Request log string.
     *
     * @param request the request
     * @param body    the body
     * @return the request body formatted
     */
    private String requestLog(HttpServletRequest request, Object body) {
        return String.format("[%s] ulr: %s, body: %s", request.getMethod(), request.getRequestURI(), toJson(body));
    }
}
