/*
 * Logback layout that turns each logging event into one line of JSON built from a LoggingContext:
 * level, current time, formatted message with any stack trace appended, and logger name, written
 * by one static Jackson mapper. A message whose raw text already contains the LoggingContext class
 * name is returned unchanged instead.
 */
package tech.obmemex.core.libcorelogging.layout;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.LayoutBase;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.util.MinimalPrettyPrinter;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.time.LocalDateTime;
import java.util.Objects;

import tech.obmemex.core.libcorelogging.LoggingContext;

public class LoggingLayout extends LayoutBase<ILoggingEvent> {

    private static final String LOGGING_CONTEXT_SIGNATURE = LoggingContext.class.getSimpleName();
    public static final ObjectMapper objectMapper = getObjectMapper();

    @Override
    public String doLayout(ILoggingEvent event) {
        String message = event.getMessage();
        // This checks the raw message, not the formatted one, and a match is returned without an
        // added newline.
        if (message.contains(LOGGING_CONTEXT_SIGNATURE)) {
            return message;
        }
        return formatMessage(event);
    }

    private String formatMessage(final ILoggingEvent event) {

        // The timestamp is taken when the layout runs, not from the event; a throwable's trace
        // follows the message on a new line.
        LoggingContext context = LoggingContext.builder()
                .severity(event.getLevel().toString())
                .timestamp(LocalDateTime.now())
                .message(event.getFormattedMessage() + (Objects.isNull(event.getThrowableProxy()) ? ""
                        : "\n" + ThrowableProxyUtil.asString(event.getThrowableProxy())))
                .className(event.getLoggerName())
                .build();

        try {
            // INDENT_OUTPUT with a MinimalPrettyPrinter keeps the JSON on one line, so this
            // newline ends each record.
            return objectMapper.writeValueAsString(context) + "\n";
        } catch (JsonProcessingException e) {
            // If serialization fails, the plain message text is emitted instead, without a
            // trailing newline.
            return context.getMessage();
        }
    }

    private static ObjectMapper getObjectMapper() {
        // JavaTimeModule lets the LocalDateTime timestamp serialize.
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .registerModule(new JavaTimeModule())
                .enable(SerializationFeature.INDENT_OUTPUT)
                .setDefaultPrettyPrinter(new MinimalPrettyPrinter());
    }

}
