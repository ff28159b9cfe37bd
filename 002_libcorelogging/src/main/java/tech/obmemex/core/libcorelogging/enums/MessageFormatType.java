/*
 * Tags the object kinds that formatters handle; getObjectType maps any Throwable to THROWABLE and
 * everything else, null included, to GENETIC_OBJECT.
 */
package tech.obmemex.core.libcorelogging.enums;

import java.util.Optional;

public enum MessageFormatType {
    THROWABLE, GENETIC_OBJECT;

    public static MessageFormatType getObjectType(Object object) {

        return Optional.ofNullable(object)
                .filter(Throwable.class::isInstance)
                .map(obj -> MessageFormatType.THROWABLE)
                .orElse(MessageFormatType.GENETIC_OBJECT);
    }
}
