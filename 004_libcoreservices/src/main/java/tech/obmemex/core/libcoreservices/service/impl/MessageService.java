package tech.obmemex.core.libcoreservices.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

import tech.obmemex.core.libcoreservices.service.IMessageService;

/**
 * Resolves the messages by key in the locale of the current request
 */
@RequiredArgsConstructor
public class MessageService implements IMessageService {

    private final MessageSource messageSource;

    @Override
    public String getMessage(String key) {
        return messageSource.getMessage(key, null, LocaleContextHolder.getLocale());
    }
}
