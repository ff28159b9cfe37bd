/*
 * Builds the service's single Spring Security filter chain. The chain adds a fixed set of security
 * response headers, applies one CORS rule set to every request and turns off CSRF token checking.
 * It also registers a handler that answers firewall-rejected requests with a JSON 400, and an
 * AuthenticationManager that refuses all logins. The only input from configuration is the list of
 * extra headers that browsers may read from responses.
 */
package tech.obmemex.core.libcoresecurity.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.firewall.HttpStatusRequestRejectedHandler;
import org.springframework.security.web.header.HeaderWriter;
import org.springframework.security.web.header.writers.CrossOriginEmbedderPolicyHeaderWriter;
import org.springframework.security.web.header.writers.CrossOriginOpenerPolicyHeaderWriter;
import org.springframework.security.web.header.writers.CrossOriginResourcePolicyHeaderWriter;
import org.springframework.security.web.header.writers.ReferrerPolicyHeaderWriter;
import org.springframework.security.web.header.writers.StaticHeadersWriter;
import org.springframework.security.web.header.writers.XXssProtectionHeaderWriter;
import org.springframework.web.cors.CorsConfiguration;

import tech.obmemex.core.libcoresecurity.handler.CustomHttpStatusRequestRejectedHandler;

@Configuration
public class SecurityConfig {
  /**
   * Comma-separated extra header names to expose. The default is an empty string, which splits
   * into one blank token that getExposedHeaders drops.
   */
  @Value("${lib.core.security.custom.exposed.headers:}")
  private String customExposedHeaders;

  @Bean
  public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
    // Every writer below runs for each response that passes through this chain. The
    // StaticHeadersWriter entries always send the same fixed value.
    http.headers(headers -> headers
        .xssProtection(xss -> xss.headerValue(XXssProtectionHeaderWriter.HeaderValue.ENABLED_MODE_BLOCK))
        .referrerPolicy(referrerPolicy -> referrerPolicy.policy(ReferrerPolicyHeaderWriter.ReferrerPolicy.NO_REFERRER))
        .crossOriginResourcePolicy(
            crossOriginResourcePolicy -> crossOriginResourcePolicy.policy(
                CrossOriginResourcePolicyHeaderWriter.CrossOriginResourcePolicy.SAME_SITE))
        .contentSecurityPolicy(securityPolicy -> securityPolicy.policyDirectives(
            "default-src 'self'; form-action 'self'; object-src 'none'; frame-ancestors 'none'; upgrade-insecure-requests; block-all-mixed-content"))
        .crossOriginEmbedderPolicy(embedderPolicy -> embedderPolicy.policy(
            CrossOriginEmbedderPolicyHeaderWriter.CrossOriginEmbedderPolicy.REQUIRE_CORP))
        .crossOriginOpenerPolicy(openerPolicy -> openerPolicy.policy(
            CrossOriginOpenerPolicyHeaderWriter.CrossOriginOpenerPolicy.SAME_ORIGIN))
        .addHeaderWriter(getPermissionsPolicyHeaderWriter())
        .addHeaderWriter(getXPermittedCrossDomainPoliciesHeaderWriter())
        .addHeaderWriter(getXDownloadOptionsHeaderWriter())
        .addHeaderWriter(accessControlExposeHeaders())
        .addHeaderWriter(getClearSiteDataHeaderWriter()));

    // The lambda ignores the request and builds a new CorsConfiguration on each call, so every
    // path gets the same CORS rules.
    http.cors(cors -> cors.configurationSource(request -> buildCorsConfiguration()));
    // With CSRF disabled, state-changing requests such as POST and PUT are accepted without a CSRF
    // token.
    http.csrf(csrf -> csrf.disable());
    return http.build();
  }

  /**
   * Takes the application's ObjectMapper so the rejection body is serialized with the same mapper
   * settings as the rest of the service.
   */
  @Bean
  public HttpStatusRequestRejectedHandler customHttpStatusRequestRejectedHandler(ObjectMapper objectMapper) {
    return new CustomHttpStatusRequestRejectedHandler(objectMapper);
  }

  private static CorsConfiguration buildCorsConfiguration() {
    CorsConfiguration config = new CorsConfiguration();
    // The "*" entry matches any requesting origin. No credential setting is made here.
    config.setAllowedOrigins(List.of("*"));
    config.setAllowedMethods(List.of("OPTIONS", "GET", "POST", "PUT"));
    // Preflight requests that ask for any request header outside these three are refused by the
    // CORS check.
    config.setAllowedHeaders(List.of("Content-Type", "origin", "x-origin"));
    return config;
  }

  private HeaderWriter getPermissionsPolicyHeaderWriter() {
    return new StaticHeadersWriter("Permissions-Policy",
        "geolocation=(), microphone=(), camera=(), fullscreen=(), payment=()");
  }

  private HeaderWriter getXPermittedCrossDomainPoliciesHeaderWriter() {
    return new StaticHeadersWriter("X-Permitted-Cross-Domain-Policies", "none");
  }

  private HeaderWriter getXDownloadOptionsHeaderWriter() {
    return new StaticHeadersWriter("X-Download-Options", "noopen");
  }

  private HeaderWriter getClearSiteDataHeaderWriter() {
    // Clear-Site-Data needs each directive as a quoted string. The header value becomes "cache",
    // "cookies", "storage", "executionContexts".
    List<String> directives = List.of("\"cache\"", "\"cookies\"", "\"storage\"", "\"executionContexts\"");
    return new StaticHeadersWriter("Clear-Site-Data", String.join(", ", directives));
  }

  private HeaderWriter accessControlExposeHeaders() {
    return new StaticHeadersWriter("Access-Control-Expose-Headers", getExposedHeaders());
  }

  // Default exposed headers plus the configured comma-separated ones, whitespace stripped and blanks dropped
  private String getExposedHeaders() {
    // For example, the property " x-a, x b ,,x-c" gives count,x-trace-id,x-a,xb,x-c. Whitespace
    // inside a name is removed as well, and the empty token between the two commas is dropped.
    return Stream.concat(Stream.of("count", "x-trace-id"), Stream.of(customExposedHeaders.split(",")))
        .map(s -> s.replaceAll("\\s+", ""))
        .filter(s -> !s.isBlank())
        .collect(Collectors.joining(","));
  }

  // Rejects every authentication attempt so no default user login is available
  @Bean
  public AuthenticationManager disableUserAuthentication() {
    // The lambda implements authenticate by throwing, so it never returns an Authentication.
    return authentication -> {
      throw new AuthenticationServiceException("Authentication is disabled");
    };
  }
}
