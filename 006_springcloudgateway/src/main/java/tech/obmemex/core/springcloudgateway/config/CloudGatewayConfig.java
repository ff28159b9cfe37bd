/*
 * Makes Spring scan the gateway package and its subpackages, so the annotated filter factories
 * there get registered.
 */
package tech.obmemex.core.springcloudgateway.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@ComponentScan(basePackages = "tech.obmemex.core.springcloudgateway")
@Configuration
public class CloudGatewayConfig {
}
