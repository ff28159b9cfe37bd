/*
 * Spring configuration that builds the library's two logger beans from one shared package prefix,
 * and scans the messageformat package so every ObjectMessageFormatter component found there is
 * injected as a list into the singleton logger.
 */
package tech.obmemex.core.libcorelogging.config;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;

import tech.obmemex.core.libcorelogging.LogBackLogger;
import tech.obmemex.core.libcorelogging.Logger;
import tech.obmemex.core.libcorelogging.SingletonLogBackLogger;
import tech.obmemex.core.libcorelogging.SingletonLogger;
import tech.obmemex.core.libcorelogging.messageformat.ObjectMessageFormatter;

@Configuration
@ComponentScan(basePackages = "tech.obmemex.core.libcorelogging.messageformat")
public class LogConfiguration {

    /**
     * Prefix handed to both loggers; it falls back to tech.obmemex when the property is not set.
     */
    @Value("${lib.core.logging.filter-package-start-with:tech.obmemex}")
    private String packageStartsWith;

    /**
     * A new logger per HTTP request, injected through a class-based proxy so singleton beans can
     * hold it and still reach the current request's instance.
     */
    @Bean
    @Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
    Logger getLogger() {
        return new LogBackLogger(packageStartsWith);
    }

    @Bean
    public SingletonLogger singletonLogger(List<ObjectMessageFormatter> objectFormater) {
        return new SingletonLogBackLogger(objectFormater, packageStartsWith);
    }
}
