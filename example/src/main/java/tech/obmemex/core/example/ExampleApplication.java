/*
 * Spring Boot entry point. Next to the component scan of @SpringBootApplication, it imports the
 * library configurations for web pagination, logging, security, common services, locale, the REST
 * client and the event producer. That gives ExampleController and the tests the beans they inject.
 */
package tech.obmemex.core.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

import tech.obmemex.core.libcorejpa.config.WebConfig;
import tech.obmemex.core.libcorelogging.config.LogConfiguration;
import tech.obmemex.core.libcoresecurity.config.SecurityConfig;
import tech.obmemex.core.libcoreservices.config.CommonServicesConfig;
import tech.obmemex.core.libcoreservices.config.LocaleConfig;
import tech.obmemex.core.libcoreservices.config.RestConfiguration;
import tech.obmemex.core.libeventproducer.configuration.EventProducerConfig;

/**
 * Example application that brings in the servlet libraries 001 to 005 as their users do
 */
@SpringBootApplication
@Import({WebConfig.class, LogConfiguration.class, SecurityConfig.class, CommonServicesConfig.class,
        LocaleConfig.class, RestConfiguration.class, EventProducerConfig.class})
public class ExampleApplication {

    // Starts the application with the command-line arguments passed through to Spring.
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
