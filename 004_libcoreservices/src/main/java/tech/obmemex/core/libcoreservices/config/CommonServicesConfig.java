/*
 * Registers the library's shared service beans and, through component scanning, picks up the
 * aspect and util packages. Lombok builds a constructor over the final fields, so Spring injects
 * them before any bean method runs. The secret manager and text services both call the message
 * service's bean method, which in a proxied configuration class returns the one container-managed
 * instance rather than a new one.
 */
package tech.obmemex.core.libcoreservices.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.RequiredArgsConstructor;

import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

import tech.obmemex.core.libcorelogging.Logger;
import tech.obmemex.core.libcorelogging.SingletonLogger;
import tech.obmemex.core.libcoreservices.service.IJsonNodeService;
import tech.obmemex.core.libcoreservices.service.IMessageService;
import tech.obmemex.core.libcoreservices.service.ISecretManagerService;
import tech.obmemex.core.libcoreservices.service.ITextService;
import tech.obmemex.core.libcoreservices.service.impl.JsonNodeService;
import tech.obmemex.core.libcoreservices.service.impl.MessageService;
import tech.obmemex.core.libcoreservices.service.impl.SecretManagerService;
import tech.obmemex.core.libcoreservices.service.impl.TextService;

/**
 * Defines the common service beans and scans the aspect and util packages
 */
@Configuration
@RequiredArgsConstructor
@ComponentScan(basePackages = {"tech.obmemex.core.libcoreservices.aspect", "tech.obmemex.core.libcoreservices.util"})
public class CommonServicesConfig {
    // Passed to the text service, while the secret manager gets the singleton logger instead.
    private final Logger logger;
    private final SingletonLogger singletonLogger;
    private final MessageSource messageSource;

    private final ObjectMapper objectMapper;

    @Bean
    ISecretManagerService getSecretManagerService(){
        return new SecretManagerService(singletonLogger, getMessageService());
    }

    @Bean
    IMessageService getMessageService(){
        return new MessageService(messageSource);
    }

    @Bean
    IJsonNodeService getJsonNodeService(){
        // Reuses the injected ObjectMapper, so JSON node handling follows the context's mapper
        // configuration.
        return new JsonNodeService(objectMapper);
    }

    @Bean
    ITextService getTextService(){
        return new TextService(getMessageService(), logger);
    }
}
