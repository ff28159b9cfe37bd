/*
 * BaseError with only a status and a message; its code is always null.
 */
package tech.obmemex.core.libcorebase.entity;

import tech.obmemex.core.libcorebase.enums.ErrorStatus;

public class UncodedError extends BaseError {
    public UncodedError(ErrorStatus status, String message) {
        super(status, message, null);
    }
}
