package tech.obmemex.core.libeventproducer.configuration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import tech.obmemex.core.libcorebase.config.BaseConfig;
import tech.obmemex.core.libcorelogging.config.LogConfiguration;

/**
 * Primary configuration class for the libevent-producer library and provide all necessary configuration to use this library.
 *
 * <p>Simply, put on your main entrypoint or main configuration file (example App.class, config package) the annotation</p>
 * {@code @Import(EventProducerConfig.class)}
 * whit this action you will avoid declaring beans manually and other auxiliary configuration necessary for the library.
 */

@Configuration
@Import({BaseConfig.class, LogConfiguration.class})
@ComponentScan(basePackages = "tech.obmemex.core.libeventproducer")
public class EventProducerConfig {}
