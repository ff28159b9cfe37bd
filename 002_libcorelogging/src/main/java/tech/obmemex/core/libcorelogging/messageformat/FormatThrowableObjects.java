/*
 * Formatter for the throwable type: it renders a Throwable as its full printed stack trace, and
 * turns null into an empty string.
 */
package tech.obmemex.core.libcorelogging.messageformat;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;

import org.springframework.stereotype.Component;

import tech.obmemex.core.libcorelogging.enums.MessageFormatType;

@Component
public class FormatThrowableObjects implements ObjectMessageFormatter {

    /**
     * Captures printStackTrace output in memory instead of on standard error, so the trace, causes
     * included, comes back as one string.
     */
    private static String stackTraceToString(Throwable obj) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        obj.printStackTrace(printWriter);
        return stringWriter.toString();
    }

    @Override
    public String objectToMessage(Object object) {
        // A non-null argument that is not a Throwable fails this cast with ClassCastException.
        return Optional.ofNullable(object)
                .map(Throwable.class::cast)
                .map(FormatThrowableObjects::stackTraceToString)
                .orElse("");
    }

    @Override
    public MessageFormatType getType() {
        return MessageFormatType.THROWABLE;
    }
}
