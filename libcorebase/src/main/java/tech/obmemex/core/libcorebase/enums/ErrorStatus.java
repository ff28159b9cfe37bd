/*
 * The statuses BaseError holds, with the same two names as ErrorCode.
 */
package tech.obmemex.core.libcorebase.enums;

public enum ErrorStatus {
    INTERNAL_SERVER_ERROR, UNPROCESSABLE_CONTENT
}
