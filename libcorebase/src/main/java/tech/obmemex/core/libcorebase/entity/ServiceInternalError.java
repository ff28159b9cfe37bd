/*
 * Concrete BaseError that carries a status, a message and an error code, all passed straight to
 * BaseError.
 */
package tech.obmemex.core.libcorebase.entity;

import tech.obmemex.core.libcorebase.enums.ErrorCode;
import tech.obmemex.core.libcorebase.enums.ErrorStatus;

public class ServiceInternalError extends BaseError {
    public ServiceInternalError(ErrorStatus status, String message, ErrorCode code) {
        super(status, message, code);
    }
}
