/*
 * Masks text by replacing every character except the last visibleLength with a replacement string;
 * the single-argument form uses "X" and keeps 4. Input is checked first: the text must be non-null
 * and strictly longer than visibleLength, and the replacement must be non-null. Otherwise the call
 * throws UncodedError with a message resolved through IMessageService.
 */
package tech.obmemex.core.libcoreservices.service.impl;

import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import tech.obmemex.core.libcorebase.entity.UncodedError;
import tech.obmemex.core.libcorebase.enums.ErrorStatus;
import tech.obmemex.core.libcorelogging.Logger;
import tech.obmemex.core.libcoreservices.service.IMessageService;
import tech.obmemex.core.libcoreservices.service.ITextService;

@Service
@RequiredArgsConstructor
public class TextService implements ITextService {

    private static final String DEFAULT_CHARACTER = "X";
    private static final int DEFAULT_VISIBLE_LENGTH = 4;
    private static final String DEFAULT_MESSAGE_ERROR = "common.error.internal";

    private final IMessageService messageService;
    private final Logger logger;

    @Override
    public String textObfuscation(String text) throws UncodedError {
        return textObfuscation(text, DEFAULT_CHARACTER, DEFAULT_VISIBLE_LENGTH);
    }

    @Override
    public String textObfuscation(String text, String replaceValue, int visibleLength) throws UncodedError {
        // The Optional from inputValidation only gates the work; its Boolean value is ignored, and
        // an empty Optional leads to the throw.
        return this.inputValidation( text, replaceValue, visibleLength)
                .map(isValid -> replaceTextOperation(text, replaceValue, visibleLength))
                .orElseThrow(() -> new UncodedError(
                        ErrorStatus.INTERNAL_SERVER_ERROR,
                        messageService.getMessage(DEFAULT_MESSAGE_ERROR)
                ));
    }

    Optional<Boolean> inputValidation(String text, String replaceValue, int visibleLength) {
        // Strictly longer: "1234" with visibleLength 4 fails validation instead of producing an
        // unmasked result.
        var validText = Objects.nonNull(text) && text.length() > visibleLength;
        var validReplaceValue = Objects.nonNull(replaceValue);
        var validationPassed = (validText && validReplaceValue);
        if (!validationPassed) {
            logger.error("Input data is incorrect");
            return Optional.empty();
        }
        return Optional.of(true);
    }

    private String replaceTextOperation(String text, String replaceValue, int visibleLength) {
        int textVisibleLength = text.length() - visibleLength;
        String regex = ".";
        // Trace: "1234567890" with "X" and 4 gives prefix length 6, so the result is "XXXXXX7890".
        // quoteReplacement makes "$" or "\" in replaceValue literal. "." does not match line
        // terminators, so newlines in the prefix stay, and an empty replaceValue removes the
        // prefix.
        return text.substring(0, textVisibleLength).replaceAll(regex, Matcher.quoteReplacement(replaceValue)) + text.substring(textVisibleLength);
    }
}
