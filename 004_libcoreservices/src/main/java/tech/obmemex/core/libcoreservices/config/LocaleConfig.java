package tech.obmemex.core.libcoreservices.config;

import lombok.NoArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.LocaleResolver;

import tech.obmemex.core.libcoreservices.resolver.LocaleContextResolver;

/**
 * Bean config to set the proper contextual language of each request
 */
@Configuration
@NoArgsConstructor
public class LocaleConfig {
    /**
     * Bean configuration that resolves the locale of incoming requests.
     *
     * @return the locale resolver
     */
    @Bean
    public LocaleResolver localeResolver() {
        return new LocaleContextResolver();
    }
}
