/*
 * Contract for masking text, with a default form and a form that sets the mask and the visible
 * tail length.
 */
package tech.obmemex.core.libcoreservices.service;

import tech.obmemex.core.libcorebase.entity.UncodedError;

public interface ITextService {
    String textObfuscation(String text) throws UncodedError;

    String textObfuscation(String text, String replaceValue, int visibleLength) throws UncodedError;
}
