/*
 * Tests TextService masking. Every character except the last few is replaced: by "X" with 4 kept
 * by default, or by a given replacement and count. Invalid input raises UncodedError with status
 * INTERNAL_SERVER_ERROR. Its message is looked up through MessageService.
 */
package tech.obmemex.core.libcoreservices.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.ResourceBundleMessageSource;

import tech.obmemex.core.libcorebase.entity.UncodedError;
import tech.obmemex.core.libcorebase.enums.ErrorStatus;
import tech.obmemex.core.libcorelogging.LogBackLogger;

class TextServiceTest {

    private final TextService textService;

    /**
     * A real ResourceBundleMessageSource with basename "messages" is used. The expected error text
     * is what that classpath bundle gives for the current LocaleContextHolder locale.
     */
    TextServiceTest() {
        ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
        messageSource.setBasename("messages");
        textService = new TextService(new MessageService(messageSource), new LogBackLogger("tech.obmemex"));
    }

    @Test
    void replacesAllButTheLastCharacters() {
        // Ten characters with 4 kept give 6 "X"s followed by "7890". Six characters with 2 kept
        // give 4 "*" followed by "ef".
        assertEquals("XXXXXX7890", textService.textObfuscation("1234567890"));
        assertEquals("****ef", textService.textObfuscation("abcdef", "*", 2));
    }

    @Test
    void nullOrTooShortTextOrNullReplacementGivesUncodedErrorWithItsMessage() {
        // "1234" has only as many characters as the default keeps (4), so it counts as too short,
        // just as null text and a null replacement fail.
        for (Runnable call : new Runnable[] {
                () -> textService.textObfuscation("1234"),
                () -> textService.textObfuscation(null),
                () -> textService.textObfuscation("1234567890", null, 4)}) {
            UncodedError error = assertThrows(UncodedError.class, call::run);
            assertEquals(ErrorStatus.INTERNAL_SERVER_ERROR, error.getStatus());
            assertEquals("Error interno del servidor", error.getMessage());
        }
    }
}
