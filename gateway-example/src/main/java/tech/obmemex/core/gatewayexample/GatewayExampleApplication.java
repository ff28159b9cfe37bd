/*
 * Starts a Spring Boot application whose context, besides auto-configuration and the scan of this
 * package, takes in the beans of CloudGatewayConfig through the import.
 */
package tech.obmemex.core.gatewayexample;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

import tech.obmemex.core.springcloudgateway.config.CloudGatewayConfig;

/**
 * Example gateway that brings in the route filters of 006
 */
@SpringBootApplication
@Import(CloudGatewayConfig.class)
public class GatewayExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(GatewayExampleApplication.class, args);
    }
}
