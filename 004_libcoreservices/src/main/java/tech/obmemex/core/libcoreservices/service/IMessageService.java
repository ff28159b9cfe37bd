package tech.obmemex.core.libcoreservices.service;

/**
 * The MessageService interface is used to resolve messages by key
 */
public interface IMessageService {

    /**
     * The function returns the message for the given key
     * @param key  the key of the message to get
     * @return  the message content
     */
    String getMessage(String key);
}
