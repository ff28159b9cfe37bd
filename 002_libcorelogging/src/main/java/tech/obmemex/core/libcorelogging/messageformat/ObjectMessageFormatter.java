/*
 * Contract for turning an object into log text, paired with the object type it handles.
 */
package tech.obmemex.core.libcorelogging.messageformat;

import tech.obmemex.core.libcorelogging.enums.MessageFormatType;

public interface ObjectMessageFormatter {

    String objectToMessage(Object object);

    MessageFormatType getType();
}
