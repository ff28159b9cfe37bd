/*
 * Tests the JSON logging. LogBackLogger and the Spring-built SingletonLogger each write a message
 * as one JSON line through logback; the tests capture it with a ListAppender attached to the
 * logger named after the writing class. The cases check severity, messages built from indexed {0}
 * placeholders, context fields such as trace id, user agent and caller position, a throwable
 * rendered as its stack trace, and whole events from two threads sharing one context. The last
 * case checks how the console appender's LoggingLayout handles events from other loggers.
 */
package tech.obmemex.core.libcorelogging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;
import ch.qos.logback.core.read.ListAppender;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import tech.obmemex.core.libcorelogging.config.LogConfiguration;
import tech.obmemex.core.libcorelogging.layout.LoggingLayout;

class LoggerTest {

    /**
     * Only the newest event is read, so events that earlier tests or other appenders left on the
     * same logger don't change the result.
     */
    private static JsonNode lastLine(Class<?> loggerClass, Runnable logging) throws Exception {
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(loggerClass)).addAppender(appender);
        logging.run();
        String line = appender.list.get(appender.list.size() - 1).getFormattedMessage();
        // The line must end in a newline and contain no other, so each event is exactly one JSON
        // object on one line.
        assertTrue(line.endsWith("\n") && line.indexOf('\n') == line.length() - 1, line);
        return new ObjectMapper().readTree(line);
    }

    @Test
    void requestLoggerWritesOneJsonObjectWithArguments() throws Exception {
        LogBackLogger logger = new LogBackLogger("tech.obmemex");
        // Indexed placeholders are filled in order. The message gets a "[WARN] " prefix and the
        // logging class name. Without a context there is no traceId field.
        JsonNode json = lastLine(LogBackLogger.class, () -> logger.warn("user {0} has {1} items", "ana", 3));
        assertEquals("WARN", json.get("severity").asText());
        assertEquals("[WARN] " + LogBackLogger.class.getName() + " user ana has 3 items", json.get("message").asText());
        assertTrue(json.hasNonNull("timestamp"));
        assertFalse(json.has("traceId"));
    }

    @Test
    void contextAddsTraceUserAgentAndFirstCallerUnderThePackage() throws Exception {
        LogBackLogger logger = new LogBackLogger("tech.obmemex");
        // The context has to be set before the call it should annotate. The caller fields then
        // name this test class and the lambda inside this test, not the logger's own frames.
        logger.setContext(LoggingContext.builder().traceId("t-1").userAgent("curl").build());
        JsonNode json = lastLine(LogBackLogger.class, () -> logger.info("hello"));
        assertEquals("t-1", json.get("traceId").asText());
        assertEquals("curl", json.get("userAgent").asText());
        assertEquals(LoggerTest.class.getName(), json.get("className").asText());
        assertTrue(json.get("methodName").asText().startsWith("lambda$contextAdds"));
        assertTrue(json.get("lineNumber").asInt() > 0);
    }

    @Test
    void singletonLoggerGathersFormattersAndLogsAThrowableAsItsStackTrace() throws Exception {
        // The context holds only LogConfiguration, and that is enough to supply the
        // SingletonLogger bean. Try-with-resources closes the context after the test.
        try (var context = new AnnotationConfigApplicationContext(LogConfiguration.class)) {
            SingletonLogger logger = context.getBean(SingletonLogger.class);
            // The singleton writes through the logger named after SingletonLogBackLogger, so the
            // appender is attached there rather than to the interface's logger.
            JsonNode json = lastLine(SingletonLogBackLogger.class,
                    () -> logger.error("failed: {0}", new IllegalStateException("boom")));
            String message = json.get("message").asText();
            assertTrue(message.startsWith("[ERROR] " + SingletonLogBackLogger.class.getName()
                    + " failed: java.lang.IllegalStateException: boom"), message);
            assertTrue(message.contains("\tat " + LoggerTest.class.getName()), message);
        }
    }

    @Test
    void singletonLoggerWithAContextKeepsEachLineOfConcurrentThreadsWhole() throws Exception {
        try (var context = new AnnotationConfigApplicationContext(LogConfiguration.class)) {
            SingletonLogger logger = context.getBean(SingletonLogger.class);
            // One context is shared by both threads below.
            logger.setContext(LoggingContext.builder().traceId("t-2").build());
            ListAppender<ILoggingEvent> appender = new ListAppender<>();
            appender.start();
            var log = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(SingletonLogBackLogger.class);
            log.addAppender(appender);
            // Turning additivity off keeps the 1000 events from also going to the root logger's
            // appenders. Only the list appender sees them.
            log.setAdditive(false);
            // A second thread logs 500 warnings while the main thread logs 500 infos. join() waits
            // until all of them are in the list before counting.
            Thread warning = new Thread(() -> IntStream.range(0, 500).forEach(i -> logger.warn("warned")));
            warning.start();
            IntStream.range(0, 500).forEach(i -> logger.info("informed"));
            warning.join();
            // Each thread's 500 calls must show up as exactly 500 events that carry its word.
            assertEquals(500, appender.list.stream().filter(event -> event.getFormattedMessage().contains("warned")).count());
            assertEquals(500, appender.list.stream().filter(event -> event.getFormattedMessage().contains("informed")).count());
        }
    }

    @Test
    void consoleLaysOtherEventsOutAsJsonAndPassesLoggingContextThrough() throws Exception {
        // The layout is reached through the root logger's "CONSOLE" appender. The casts need the
        // logback configuration to give that appender a LayoutWrappingEncoder wrapping
        // LoggingLayout.
        var root = ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        var encoder = (LayoutWrappingEncoder<ILoggingEvent>) ((OutputStreamAppender<ILoggingEvent>) root.getAppender("CONSOLE")).getEncoder();
        LoggingLayout layout = (LoggingLayout) encoder.getLayout();

        // An event logged through the root logger gets no "[LEVEL] class" prefix. Its className is
        // the logger name, and it is still marked with the "LoggingContext" signature.
        LoggingEvent event = new LoggingEvent("x", root, Level.WARN, "disk almost full", null, null);
        JsonNode json = new ObjectMapper().readTree(layout.doLayout(event));
        assertEquals("WARN", json.get("severity").asText());
        assertEquals("disk almost full", json.get("message").asText());
        assertEquals(org.slf4j.Logger.ROOT_LOGGER_NAME, json.get("className").asText());
        assertEquals("LoggingContext", json.get("signature").asText());

        // A message that is already a JSON line carrying the "LoggingContext" signature comes out
        // character for character as it went in.
        String contextLine = "{\"message\":\"kept\",\"signature\":\"LoggingContext\"}\n";
        assertEquals(contextLine, layout.doLayout(new LoggingEvent("x", root, Level.INFO, contextLine, null, null)));

        // Here the {} placeholder is filled from the argument array. The throwable follows on a
        // new line with its stack trace.
        String message = new ObjectMapper().readTree(layout.doLayout(new LoggingEvent("x", root, Level.ERROR,
                "user {} failed", new IllegalStateException("boom"), new Object[] {"ana"}))).get("message").asText();
        assertTrue(message.startsWith("user ana failed\njava.lang.IllegalStateException: boom"), message);
        assertTrue(message.contains("\tat " + LoggerTest.class.getName()), message);
    }
}
