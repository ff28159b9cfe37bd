/*
 * Turns each info, warn or error call into one JSON line and passes it to an SLF4J logger at the
 * matching level. Arguments are first rendered to text by a formatter chosen by argument type,
 * then substituted into the message with MessageFormat, and the result is prefixed with the level
 * and logger name. If a context has been set, that same object is stamped with time, level,
 * message and calling frame and then serialized; otherwise a fresh context holding only time,
 * level and message is serialized.
 */
package tech.obmemex.core.libcorelogging;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.val;

import org.apache.logging.log4j.Level;
import org.slf4j.LoggerFactory;

import tech.obmemex.core.libcorelogging.enums.MessageFormatType;
import tech.obmemex.core.libcorelogging.layout.LoggingLayout;
import tech.obmemex.core.libcorelogging.messageformat.FormatGenericObject;
import tech.obmemex.core.libcorelogging.messageformat.FormatThrowableObjects;
import tech.obmemex.core.libcorelogging.messageformat.ObjectMessageFormatter;

/**
 * The generated constructor takes only packageStartsWith, because every other final field is
 * initialized inline.
 */
@RequiredArgsConstructor
public class LogBackLogger implements Logger {
    private static final String INFO = Level.INFO.toString();
    private static final String WARN = Level.WARN.toString();
    private static final String ERROR = Level.ERROR.toString();
    private final String packageStartsWith;
    private static final ObjectMapper objectMapper = LoggingLayout.objectMapper;
    private final Map<MessageFormatType, ObjectMessageFormatter> objectMessageFormatters =
            Map.of(MessageFormatType.THROWABLE, new FormatThrowableObjects(),
                    MessageFormatType.GENETIC_OBJECT, new FormatGenericObject());
    private final org.slf4j.Logger log = LoggerFactory.getLogger(LogBackLogger.class);
    /**
     * Shared by all calls and null until setContext is called, in which case buildMessage builds a
     * throwaway context per call.
     */
    private LoggingContext loggingContext;

    @Override
    public void info(final String message, final Object... args) {
        String msg = formatMessage(message, INFO, args);
        log.info(msg);
    }

    @Override
    public void warn(final String message, final Object... args) {
        String msg = formatMessage(message, WARN, args);
        log.warn(msg);
    }

    @Override
    public void error(final String message, final Object... args) {
        String msg = formatMessage(message, ERROR, args);
        log.error(msg);

    }

    @Override
    public LoggingContext getContext() {
        return loggingContext;
    }

    @Override
    public void setContext(final LoggingContext loggingContext) {
        this.loggingContext = loggingContext;
    }

    private String formatMessage(final String message, final String level, final Object[] args) {
        return buildMessage(level, formatArgs(String.valueOf(message), args));
    }

    /**
     * Arguments are rendered by their formatters before MessageFormat sees them, so "{0} saved"
     * with one argument becomes that argument's text followed by " saved". With no arguments the
     * message is returned untouched, so braces and single quotes in it stay literal.
     */
    private String formatArgs(final String message, final Object... args) {
        val formattedMessage = Arrays.stream(args)
                .map(obj -> getObjectMessageFormatter(obj).objectToMessage(obj)).toArray();
        return formattedMessage.length > 0 ? MessageFormat.format(message, formattedMessage) :
                message;
    }

    private ObjectMessageFormatter getObjectMessageFormatter(final Object obj) {
        return objectMessageFormatters.get(MessageFormatType.getObjectType(obj));
    }

    private String buildMessage(final String level, final String message) {
        // For info("saved") this yields "[INFO] tech.obmemex.core.libcorelogging.LogBackLogger
        // saved", since the SLF4J logger is named after this class.
        String messageTemplate = String.format("[%s] %s %s", level, log.getName(), message);

        if (Objects.isNull(loggingContext)) {
            return toJson(LoggingContext.builder()
                    .severity(level)
                    .timestamp(LocalDateTime.now())
                    .message(messageTemplate)
                    .build());
        } else {
            // The set context is changed in place, so its earlier timestamp, severity, message and
            // caller fields are overwritten on every call and seen by anyone holding that object.
            loggingContext.setTimestamp(LocalDateTime.now());
            loggingContext.setSeverity(level);
            loggingContext.setMessage(messageTemplate);
            setContextCallerInfo();

            return toJson(loggingContext);
        }
    }

    private String toJson(final LoggingContext context) {
        try {
            // The trailing newline is part of the returned text; if serialization fails, only the
            // plain message template is emitted.
            return objectMapper.writeValueAsString(context) + "\n";
        } catch (final JsonProcessingException e) {
            return context.getMessage() + "\n";
        }
    }

    private void setContextCallerInfo() {
        // Walks the stack from the innermost frame, skips frames whose class name contains this
        // class's simple name (which also covers its nested and lambda classes), and takes the
        // first frame under packageStartsWith as the caller. If none matches, the caller fields
        // keep their previous values.
        Arrays.stream(Thread.currentThread().getStackTrace())
                .filter(element -> !element.getClassName().contains(this.getClass().getSimpleName()))
                .filter(element -> element.getClassName().startsWith(packageStartsWith))
                .findFirst().ifPresent(element -> {
                    loggingContext.setClassName(element.getClassName());
                    loggingContext.setMethodName(element.getMethodName());
                    loggingContext.setLineNumber(element.getLineNumber());
                });
    }
}
