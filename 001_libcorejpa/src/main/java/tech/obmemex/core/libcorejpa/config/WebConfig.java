/*
 * Registers a custom Pageable argument resolver with Spring MVC, so controller methods get paging
 * built from offset, limit and sort request parameters, and scans the helper package for
 * components.
 */
package tech.obmemex.core.libcorejpa.config;

import java.util.List;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import tech.obmemex.core.libcorejpa.pagination.PageableArgumentResolver;

@Configuration

@ComponentScan(basePackages = "tech.obmemex.core.libcorejpa.helper")
public class WebConfig implements WebMvcConfigurer{

    @Override
    public void addArgumentResolvers(
            List<HandlerMethodArgumentResolver> resolvers) {
        resolvers.add(new PageableArgumentResolver());
    }
}
