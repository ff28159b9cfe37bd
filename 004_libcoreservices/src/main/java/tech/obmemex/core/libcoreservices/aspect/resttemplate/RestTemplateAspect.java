package tech.obmemex.core.libcoreservices.aspect.resttemplate;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

import tech.obmemex.core.libcorelogging.Logger;
import tech.obmemex.core.libcorelogging.SingletonLogger;
import tech.obmemex.core.libcoreservices.util.AopUtils;

/**
 * This RestTemplateAspect define a spring aop aspect to inject trace id through @{@link RestTemplate} client http
 * request using client http request interceptor. And prints out the http headers before send request when enabled
 */
@Aspect
@Component
@RequiredArgsConstructor
public class RestTemplateAspect {

    private final SingletonLogger singletonLogger;
    private final Logger logger;

    private final RestTemplate restTemplate;

    @Value("${lib.core.services.show-headers-after-send-request:false}")
    private boolean enableLogHeader;

    /**
     * Before rest template call.
     * Ask if request context exists
     * @param joinPoint the join point
     */
    @Before("execution(* org.springframework.web.client.RestTemplate.*(..))")
    public void beforeRestTemplateCall(JoinPoint joinPoint){

        AopUtils.getRequestContext().ifPresentOrElse( request->
                executeWithLoggingContext(), this::executeWithOutLoggingContext);
    }

    /**
     * Execute with logging context.
     * Inject the trace id of the current logging context to the http request headers
     */
    private void executeWithLoggingContext(){
        String traceId = logger.getContext().getTraceId();
        this.logger.info("Injecting request traceability, to traceId: {0}" , traceId);
        restTemplate.getInterceptors().add((request, body, execution) -> {
            printHeader(request);
            request.getHeaders().add("x-trace-id", traceId);
            return execution.execute(request, body);
        });
    }

    /**
     * Execute with out logging context.
     * Inject random trace id to the http request headers if No request context exists
     */
    private void executeWithOutLoggingContext(){
        singletonLogger.info("Injecting request traceability");
        restTemplate.getInterceptors().add((request, body, execution) -> {
            printHeader(request);
            request.getHeaders().add("x-trace-id", UUID.randomUUID().toString());
            return execution.execute(request, body);
        });
    }
    /**
     * After rest template call.
     */
    @After("execution(* org.springframework.web.client.RestTemplate.*(..))")
    public void afterRestTemplateCall(){
        restTemplate.getInterceptors().clear();
    }

    /**
     * Prints the http header.
     *
     * @param request the HttpRequest
     */
    private void printHeader(HttpRequest request){
        if(enableLogHeader){
            logger.info("[{0}] {1} , headers :{2}", request.getMethod(), request.getURI(), request.getHeaders());
        }
    }
}
