package tech.obmemex.core.libcoreservices.resolver;

import org.springframework.web.servlet.i18n.AcceptHeaderLocaleResolver;

/**
 * Resolves the locale of each request from its Accept-Language header
 */
public class LocaleContextResolver extends AcceptHeaderLocaleResolver {
}
