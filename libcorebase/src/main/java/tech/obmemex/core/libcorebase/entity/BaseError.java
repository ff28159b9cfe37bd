package tech.obmemex.core.libcorebase.entity;

import lombok.Getter;

import tech.obmemex.core.libcorebase.enums.ErrorCode;
import tech.obmemex.core.libcorebase.enums.ErrorStatus;

/**
 * Base of the errors that the libraries raise: a status, a message and, when known, a code
 */
@Getter
public abstract class BaseError extends RuntimeException {
    private final ErrorStatus status;
    private final ErrorCode code;

    protected BaseError(ErrorStatus status, String message, ErrorCode code) {
        super(message);
        this.status = status;
        this.code = code;
    }
}
