/*
 * Formatter for the generic object type: it renders a value through its toString, and turns null
 * into an empty string rather than the text null.
 */
package tech.obmemex.core.libcorelogging.messageformat;

import java.util.Optional;

import org.springframework.stereotype.Component;

import tech.obmemex.core.libcorelogging.enums.MessageFormatType;

@Component
public class FormatGenericObject implements ObjectMessageFormatter {

    @Override
    public String objectToMessage(Object object) {
        return Optional.ofNullable(object)
                .map(Object::toString)
                .orElse("");
    }

    @Override
    public MessageFormatType getType() {
        return MessageFormatType.GENETIC_OBJECT;
    }
}
